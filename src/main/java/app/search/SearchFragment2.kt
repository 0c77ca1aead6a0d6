/*
 * Shows a searchable list of routes: each text change runs a route query on the IO scope, and
 * swapCursor moves to the main thread to swap the shared cursor, refresh the adapter and close the
 * old cursor. RouteAdapter reads rows from that shared cursor by position. Tapping a row looks up
 * the route, shows its line on the map, centres the map on it and opens a RouteFragment on the
 * back stack. mapObjects must be assigned before onCreateView, which queries at once. onDestroy
 * cancels the scope before closing the cursor, so a query result that arrives later is closed
 * instead of stored.
 */
package app.search

import android.content.Context
import android.database.Cursor
import android.graphics.PointF
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchFragment2: Fragment() {

    /**
     * Set in onCreateView by casting the host activity, so this fragment only works inside
     * MainActivity.
     */
    private lateinit var mainActivity: MainActivity

    private lateinit var listView: RecyclerView

    private lateinit var searchEditText: EditText

    /**
     * The adapter's single data source, replaced only on the main thread in swapCursor; while it
     * is null the list has zero rows.
     */
    private var cursor: Cursor? = null

    /**
     * Reset to null on every text change.
     */
    var point: PointF? = null

    lateinit var mapObjects: MapObjectList

    /**
     * Cancelled in onDestroy; swapCursor checks its isActive flag to tell whether the fragment is
     * still alive.
     */
    val scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.IO)


    /**
     * Shows the soft keyboard only when focus is gained; losing focus does nothing.
     */
    private fun onSearchFocusChange(view: View, b: Boolean) {
        if (b) {
            val imm: InputMethodManager =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * NonCancellable lets the block run even if the launching coroutine is cancelled during the
     * thread switch, so the new cursor is either stored or closed.
     */
    private suspend fun swapCursor(newCursor: Cursor?) {
        withContext(Dispatchers.Main + NonCancellable) {
            if (scope.isActive) {
                // The new cursor is stored before the old one is closed, so the adapter never
                // holds a closed cursor.
                val old = cursor
                cursor = newCursor
                listView.adapter!!.notifyDataSetChanged()
                old?.close()
            } else {
                // Once the scope is cancelled, onDestroy has already closed the current cursor, so
                // a late result is closed here rather than stored.
                newCursor?.close()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mainActivity = activity as MainActivity
        val view = inflater.inflate(R.layout.fragment_dialog_routes, container, false)

        val llm = LinearLayoutManager(mainActivity)
        llm.setOrientation(LinearLayoutManager.VERTICAL)

        listView = view.findViewById(R.id.routeListView)
        listView.adapter = RouteAdapter()
        listView.layoutManager = llm
        // Integer division runs first: a height of 1000 gives 1000/3 = 333, then 333*2 = 666.
        listView.minimumHeight = mainActivity.mapView.height/3*2

        scope.launch {
            // The empty search text fills the list before the user types anything.
            // The query runs on the IO scope, but the adapter may only be notified on the main
            // thread.
            swapCursor(mapObjects.searchRoutes("", 0))
        }

        view.findViewById<TextInputLayout>(R.id.textInputLayout).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.titleTextView).setText(R.string.route_search_lines)
        view.findViewById<TextInputLayout>(R.id.textInputLayout).hint = ""
        searchEditText = view.findViewById(R.id.editText)
        searchEditText.setOnFocusChangeListener { view, wasFocused -> onSearchFocusChange(view, wasFocused) }
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                point = null
                scope.launch {
                    // The previous result cursor is closed on the main thread once it is replaced,
                    // so each search releases the cursor of the one before.
                    swapCursor(mapObjects.searchRoutes(s.toString(), 0))
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        // Gaining focus triggers onSearchFocusChange, which opens the keyboard.
        searchEditText.requestFocus()

        return view
    }



    override fun onDestroy() {
        super.onDestroy()
        // Cancelling first makes any pending swapCursor see an inactive scope and close its own
        // cursor.
        scope.cancel()
        cursor?.close()
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)

    }


    inner class RouteAdapter : RecyclerView.Adapter<RouteAdapter.RouteViewHolder>() {

        inner class RouteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.iconImageView)
            val title: TextView = itemView.findViewById(R.id.t1TextView)
            val subtitle: TextView = itemView.findViewById(R.id.t2TextView)
        }

        /**
         * Column 0 of the row under the tapped view is the route id used to look up the route.
         */
        private fun onItemClick(view: View) {
            mainActivity.prepareDetailView()

            val position = listView.getChildAdapterPosition(view)
            val cur = cursor!!
            cur.moveToPosition(position)
            val routeId = cur.getInt(0)
            val route = mapObjects.getRoute(routeId)!!

            // The route's line type is made visible before the map is centred, so the route can be
            // seen on the map.
            mapObjects.setLineShown(route.lineType.type, true)
            mapObjects.applyVisibility()
            mainActivity.mapView.center = route.coor

            val routeFragment = RouteFragment()
            routeFragment.routeObject = route
            val fm = mainActivity.getSupportFragmentManager()
            val ft = fm.beginTransaction()

            ft.replace(R.id.fragmentContainer, routeFragment)
            ft.setReorderingAllowed(true)
            // Adding to the back stack lets the back button return from the route detail to this
            // list.
            ft.addToBackStack("RouteDetail")
            ft.commit()

        }



        /**
         * Column 1 is the title, and the subtitle joins columns 4, 2 and 3. Column 5 is a
         * one-based index into linkTypes, so a value of 1 picks linkTypes[0].
         */
        fun bindItem(vh: RouteViewHolder, position: Int) {
            // Without a cursor the holder is left as it is.
            val cur = cursor?: return
            cur.moveToPosition(position)
            val n = cur.getString(1)
            val n2 = cur.getString(4)
            val a = cur.getString(2)
            val b = cur.getString(3)
            val linkType = cur.getInt(5)
            val linkTypeBitmap = mapObjects.linkTypes[linkType-1].icon

            vh.title.text = n
            vh.subtitle.text = "$n2 $a - $b"
            // When column 3 is empty, only column 4 is shown, without the " - " separator.
            if (b == "") vh.subtitle.text = n2.toString()
            vh.icon.setImageBitmap(linkTypeBitmap)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.route_list_item, parent, false)
            itemView.setOnClickListener { v -> onItemClick(v) }
            return RouteViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return cursor?.count?: 0
        }

        override fun onBindViewHolder(holder: RouteViewHolder, position: Int) {
            bindItem(holder, position)
        }
    }
}
