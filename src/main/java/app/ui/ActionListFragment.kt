/*
 * Lists the host MapActivity's action entries in its bottom sheet, one row per entry whose
 * showInSettings() is true, with an icon, a title and, for visible entries, an on/off toggle.
 * onCreateView must run first, because it stores the activity and list view that onViewCreated and
 * the adapter's click handlers read. Tapping a row runs the entry's action and sets the sheet
 * state to 5. Tapping a toggle flips the entry's selected flag and redraws the list.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.ProfileManager
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.DrawableIds
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.R

class ActionListFragment : Fragment() {
	
	
	/**
	 * Set in onCreateView by casting the host activity, so any other host type throws
	 * ClassCastException; the inner adapter reaches it through the outer instance.
	 */
	private lateinit var mainActivity: MapActivity
	private lateinit var listView : RecyclerView


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		
		mainActivity = activity as MapActivity

		val view = inflater.inflate(LayoutIds.fragment_action_list, container, false)

		val headerTitle = view.findViewById<TextView>(R.id.header_title)
		headerTitle.text = requireContext().getString(AppStrings.action_list_title)

		val layoutManager = LinearLayoutManager(mainActivity)
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL)

		listView = view.findViewById(R.id.action_list)
		listView.adapter = ActionAdapter(mainActivity.actionButtons, requireContext())
		listView.layoutManager = layoutManager

		val helpButton = view.findViewById<ImageView>(R.id.help_button)

		// The help button shows only when the activity's map layer name is exactly SPM.
		if (mainActivity.mapLayerName != "SPM")
			helpButton.visibility = View.GONE
		else
			helpButton.visibility = View.VISIBLE

		// The language_code string resource goes into the help query, so the requested page
		// follows the app's locale.
		val lang = getString(AppStrings.language_code)
		val url = "https://help.example/support?faq=setup_togglebuttons&lang=$lang"
		helpButton.setOnClickListener { ProfileManager.openUrl(url, requireContext()) }

		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		mainActivity.bottomSheetBehavior.setState(3)
	}

	/**
	 * Positions index the filtered sublist: with entries A (shown), B (hidden) and C (shown),
	 * getItemCount returns 2 and position 1 binds C. The filter reruns on every lookup.
	 */
	inner class ActionAdapter (private val actions : List<MenuEntry>, private val context: Context) : RecyclerView.Adapter<ActionAdapter.ActionViewHolder>() {

		override fun getItemCount(): Int {

			return actions.count { it.showInSettings() } // count only the entries that are shown in the settings
		}

		// A row's position counts only the entries that are shown in the settings.
		private fun shownAt(position: Int) = actions.filter { it.showInSettings() }[position]

		override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ActionViewHolder {
			val view = LayoutInflater.from(viewGroup.context).inflate(LayoutIds.action_list_item, viewGroup, false)

			view.setOnClickListener {
				// The position is read when the click happens, not when the row is created,
				// because the holder is reused for other positions.
				val position = this@ActionListFragment.listView.getChildAdapterPosition(it)
				shownAt(position).onClickAction(it)
				this@ActionListFragment.mainActivity.bottomSheetBehavior.setState(5)
			}
			return ActionViewHolder(view)
		}

		override fun onBindViewHolder(viewHolder: ActionViewHolder, position: Int) {
			val mapAction = shownAt(position)

			// Set the icon
			viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, mapAction.iconRes))
			// Set the title
			viewHolder.title.text = context.getString(mapAction.textRes)

			// The toggle listener is reattached on every bind, so a recycled row always flips the
			// entry it now shows.
			if (mapAction.visible) {
				viewHolder.toggleButton.visibility = View.VISIBLE
				if (mapAction.selected) {
					viewHolder.toggleButton.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.toggle_on))
				} else {
					viewHolder.toggleButton.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.toggle_off))
				}
				// Set the click listener for the toggle button
				viewHolder.toggleButton.setOnClickListener {
					// notifyDataSetChanged rebinds every row, and that rebind swaps the icon
					// between toggle_on and toggle_off.
					mapAction.selected = !mapAction.selected
					this@ActionListFragment.mainActivity.refreshActionButtons(true)
					notifyDataSetChanged() // Refresh the list
				}
			} else {
				viewHolder.toggleButton.visibility = View.GONE
			}
		}

		inner class ActionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
			val icon : ImageView = view.findViewById(R.id.item_icon)
			val title : TextView = view.findViewById(R.id.item_text)
			val toggleButton : ImageButton = view.findViewById(R.id.toggle_button)
		}
	}
}
