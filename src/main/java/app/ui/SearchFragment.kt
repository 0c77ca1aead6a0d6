/*
 * Shows a search box over a result list and moves the map to whatever row the user taps. Each text
 * change is first checked by handleSearchInput for a typed coordinate pair, either UTM or
 * latitude/longitude. A match becomes a single result row. Any other text goes to
 * nameObjects.search on a background thread, and the resulting cursor is swapped in on the main
 * thread. The fragment fields cursor, targetPoint and locationText are shared with ResultAdapter,
 * and a non-null targetPoint takes precedence over the cursor. onDestroy shuts down the dispatcher
 * and closes the current cursor.
 */
package app.ui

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
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.R
import com.ralsaria.mapslibrary.logWarning
import com.google.android.material.textfield.TextInputLayout

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchFragment : Fragment() {
    private lateinit var mainActivity: MapActivity
    private lateinit var listView: RecyclerView
    private lateinit var searchEditText: EditText

    /**
     * Assigned only inside main-thread blocks or in onDestroy; the adapter reads it for both the
     * row count and the row contents.
     */
    private var cursor: Cursor? = null
    /**
     * When non-null, the list shows one row with locationText instead of the cursor rows; x holds
     * longitude and y latitude, matching PointF(lon, lat) in onRowSelected.
     */
    var targetPoint: PointF? = null
    var locationText: String? = null
    /**
     * A dispatcher backed by one background thread, so database searches never run in parallel
     * with each other; onDestroy closes it.
     */
    val scope = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    /**
     * arcSec is the absolute value in arc seconds (f * 3600), e.g. 47.5 gives 171000. Format "0"
     * yields "47 30.000" (degrees and decimal minutes), "1" yields "47.500000", and "2" yields "47
     * 30 0.00" (degrees, minutes, seconds). The sign is dropped, and String.format uses the
     * default locale's decimal separator.
     */
    private fun formatCoordinate(f: Float) : String {
        val coordinateFormat = mainActivity.prefs.getString(requireContext().getString(R.string.pref_coordinate_format), "1")

        var arcSec = f.toDouble() / 100 * 36 * 10000.0
        if (arcSec< 0) arcSec = -arcSec
        return when (coordinateFormat) {
            "0" -> String.format("%d %02.3f", (arcSec/3600).toInt(), (arcSec-(arcSec/3600).toInt()*3600)/60.0)
            "1" -> String.format("%6f", (arcSec/3600.0))
            "2" -> String.format("%d %02d %2.2f", (arcSec/3600).toInt(), ((arcSec-(arcSec/3600).toInt()*3600)/60.0).toInt(), (arcSec-(arcSec/3600).toInt()*3600)-(((arcSec-(arcSec/3600).toInt()*3600)/60).toInt()*60))
            else -> "?"
        }
    }

    /**
     * Requests the soft keyboard whenever the search field gains focus, including the requestFocus
     * at the end of onCreateView.
     */
    private fun onSearchFocusChanged(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            val imm = (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The host activity must be a MapActivity; the cast throws otherwise.
        mainActivity = activity as MapActivity
        val view: View = inflater.inflate(R.layout.fragment_search, container, false)

        // Create a linear layout manager for results
        val linearLayoutManager = LinearLayoutManager(mainActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        // Set up results view
        listView = view.findViewById(R.id.result_list)
        val resultAdapter = ResultAdapter()
        listView.adapter = resultAdapter
        listView.layoutManager = linearLayoutManager
        // Integer division happens first, so a 1000 px map view gives 333 * 2 = 666.
        listView.minimumHeight = mainActivity.mapView.height / 3 * 2
        listView.setHasFixedSize(true)

        // Populate the list of results
        CoroutineScope(scope).launch {
            // An empty query fills the list before the user types anything.
            val newCursor = mainActivity.nameObjects.search("")
            withContext(Dispatchers.Main) {
                val oldCursor = cursor
                // The new cursor is installed before notifying so that rebinding reads it. The old
                // one is closed afterwards, and the identity check keeps a reused cursor from
                // being closed while it is installed.
                cursor = newCursor
                listView.adapter!!.notifyDataSetChanged()
                if (oldCursor !== newCursor) oldCursor?.close()
            }
        }

        // Initialize search box
        view.findViewById<TextInputLayout>(R.id.search_input_layout).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.search_title).setText(R.string.search_title)
        searchEditText = view.findViewById<EditText>(R.id.search_edit_text)
        searchEditText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onSearchFocusChanged(v,hasFocus) }
        // Handle text changes in the search field
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Clears any earlier coordinate row. If handleSearchInput matches, it sets these
                // fields again and skips the database search, leaving the previous cursor in place
                // but hidden behind targetPoint.
                targetPoint = null
                locationText = null
                // Check for direct text input
                if (handleSearchInput(s.toString())) return
                CoroutineScope(scope).launch {
                    val newCursor = mainActivity.nameObjects.search(s.toString())
                    withContext(Dispatchers.Main) {
                        val oldCursor = cursor
                        cursor = newCursor
                        listView.adapter!!.notifyDataSetChanged()
                        if (oldCursor !== newCursor) oldCursor?.close()
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Set focus to the search field
        searchEditText.requestFocus()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so mainActivity is already set.
        mainActivity.bottomSheetBehavior.setState(3)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this the cursor is null, so getItemCount returns 0.
        scope.close()
        cursor?.close()
        cursor = null
    }

    // Check if the user has directly typed in latitude/longitude or map position
    fun handleSearchInput(s: String) : Boolean {
        val fixedText = s.replace(", ", " ").replace(",", ".")
        val trimmedText = fixedText.filter { it.isWhitespace() || it.isDigit() || it == '.' }
        val splitText = trimmedText.split(" ")
        if (splitText.size == 2) {
            val a = splitText[0].toFloatOrNull()
            val b = splitText[1].toFloatOrNull()
            if (a!=null && b!=null && a > 0 && b > 0) {
                // No direct coordinate input on maps whose lower-right corner has a negative y
                if (this::mainActivity.isInitialized) {
                    // Returns true without setting targetPoint, so such maps get neither a
                    // database search nor a coordinate row.
                    if (mainActivity.mapView.level.layerSE.y < 0) return true
                }
                if (a > 1000 || b > 1000) { // Distinguish UTM from lat/lon pair
                    // Looks like a UTM coordinate pair...
                    if ((a < 700000 && b > 5100000 && b < 5500000)) {
                        locationText = "UTM:  ${a.toInt()} ${b.toInt()}"
                        targetPoint = GeoUtils.toWgs84(PointF(a,b), mainActivity.mapView.projection)
                        listView.adapter!!.notifyDataSetChanged()
                        return true
                    } else if ((b < 700000 && a > 5100000 && a < 5500000)) {
                        locationText = "UTM:  ${b.toInt()} ${a.toInt()}"
                        targetPoint = GeoUtils.toWgs84(PointF(b,a), mainActivity.mapView.projection)
                        listView.adapter!!.notifyDataSetChanged()
                        return true
                    }
                } else {
                    // One value must lie in (8, 18) and the other in (46, 50), in either order.
                    // "47.5 11.2" takes the second branch, giving targetPoint (11.2, 47.5) and,
                    // with format "1", the text "WGS84:  47.500000 11.200000", latitude first.
                    if ((a > 8.0 && a < 18 && b > 46 && b < 50)) {
                        targetPoint = PointF(a, b)
                        locationText = "WGS84:  ${formatCoordinate(b)} ${formatCoordinate(a)}"
                        listView.adapter!!.notifyDataSetChanged()
                        return true
                    } else if ((b > 8.0 && b < 18 && a > 46 && a < 50)) {
                        targetPoint = PointF(b, a)
                        locationText = "WGS84:  ${formatCoordinate(a)} ${formatCoordinate(b)}"
                        listView.adapter!!.notifyDataSetChanged()
                        return true
                    }
                }
            }
        }
        return false
    }

    inner class ResultAdapter : RecyclerView.Adapter<ResultAdapter.ResultViewHolder>() {

        // RecyclerView.Adapter methods

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ResultViewHolder {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.search_result_row, viewGroup, false)
            view.setOnClickListener { v -> onRowSelected(view, v) }
            return ResultViewHolder(view)
        }

        /**
         * A coordinate row replaces all cursor rows.
         */
        override fun getItemCount(): Int {
            if (targetPoint != null)
                return 1
            return if (cursor != null) cursor!!.count else 0
        }

        override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
            bindRowData(holder, position)
        }

        // Helper methods

        private fun onRowSelected(view: View, v: View) {
            val position = listView.getChildAdapterPosition(v)
            if (targetPoint != null) {
                // Go to location entered
                mainActivity.mapView.center = targetPoint!!
                mainActivity.mapView.targetPos = targetPoint!!
                // Close the keyboard and go back
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                mainActivity.handleBackPress()
            } else {
                if (cursor != null) {
                    cursor!!.moveToPosition(position)
                    val lat = cursor!!.getFloat(cursor!!.getColumnIndex("lat"))
                    val lon = cursor!!.getFloat(cursor!!.getColumnIndex("lon"))
                    val pos = PointF(lon, lat)
                    // Go to location selected
                    mainActivity.mapView.center = pos
                    mainActivity.mapView.targetPos = pos
                    // Close the keyboard and go back
                    val imm =
                        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                    mainActivity.handleBackPress()
                }
            }
        }

        /**
         * The title comes from "name". The subtitle joins "parm2" and "parm1" as "X; Y", or is
         * just "Y" when parm2 is null. On an exception the warning is logged and the recycled row
         * keeps its earlier text.
         */
        fun bindRowData(viewHolder: ResultViewHolder, position: Int) {
            if (targetPoint != null) {
                // Show entered location
                viewHolder.titleView.text = locationText
                viewHolder.subtitleView.text = ""
            } else {
                if (cursor == null) return
                try {
                    cursor?.moveToPosition(position)
                    viewHolder.titleView.text =
                        cursor?.getColumnIndex("name")?.let { cursor?.getString(it) }
                    var subTitle = cursor?.getColumnIndex("parm2")?.let { cursor?.getString(it) }
                    val category = cursor?.getColumnIndex("parm1")?.let { cursor?.getString(it) }
                    if (!category.isNullOrEmpty()) {
                        subTitle = if (subTitle == null) category else "$subTitle; $category"
                    }
                    viewHolder.subtitleView.text = subTitle
                } catch (e: Exception) {
                    logWarning {"Exception while using cursor: ${e.message}"}
                }
            }
        }

        /**
         * Looks up the two text views once per inflated row so that rebinding does not search the
         * view tree again.
         */
        inner class ResultViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {

                val titleView: TextView = view.findViewById(R.id.row_title)
                val subtitleView: TextView = view.findViewById(R.id.row_subtitle)
        }
    }
}
