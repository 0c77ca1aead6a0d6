/*
 * Shows a list of profiles inside the host MapActivity's bottom sheet, one row per entry in
 * ProfileManager.profileNames, each with a title, an icon and a help link. A title comes from a
 * name stored in the app's private SharedPreferences under the profile's key. When no usable name
 * is stored, it falls back to a string resource and then to the raw resource name. Tapping a row's
 * label or icon applies that profile, or offers a reset when it is already the stored
 * "currentProfile". Swiping a row right opens a rename dialog that writes the new name back to the
 * same preferences. While no profile is chosen, onViewCreated keeps the sheet expanded and
 * undraggable and flags a profile as required, and onDetach releases both.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.ProfileManager
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.ColorRes
import com.ralsaria.mapslibrary.DrawableIds
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.R
import com.ralsaria.mapslibrary.StyleIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.util.ColorResolver

/**
 * The fragment must be hosted by a MapActivity, because onCreateView casts activity to it. The
 * items list is handed to the adapter by reference, so a rename that changes an item's text shows
 * up after notifyItemChanged.
 */
class ProfileFragment : Fragment() {
    private lateinit var listView: RecyclerView
    lateinit var mapActivity: MapActivity
    /**
     * Cleared and rebuilt on every onCreateView, so recreating the view does not duplicate rows.
     */
    val items = mutableListOf<ProfileItem>()
    private lateinit var llmCalculation: View
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mapActivity = activity as MapActivity
        val v = inflater.inflate(LayoutIds.fragmentProfiles, container, false)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The file name is the package name plus "_preferences", the same file the adapter and
        // onViewCreated read. Renamed titles are stored here keyed by the profile name.
        val prefs = mapActivity.getSharedPreferences(
            "${mapActivity.packageName ?: "com.example.smma"}_preferences",
            Context.MODE_PRIVATE
        )

        params.gravity = Gravity.TOP
        v.layoutParams = params
        val titles = arrayListOf<String>()
        val images = arrayListOf<Int>()

        // Titles and images are filled in profileNames order, so index i in titles, images, items
        // and profileNames always refers to the same profile. The swipe and click handlers rely on
        // this by indexing profileNames with the row position.
        for (name in ProfileManager.profileNames) {
            val id = mapActivity.getResources()
                .getIdentifier("profile_$name", "string", mapActivity.packageName)
            val labelFromTag = prefs.getString(name, null)
            // a user-chosen name wins over the bundled label
            val title = if (labelFromTag != null && labelFromTag.length > 1) {
                labelFromTag
            } else if (id != 0) {
                mapActivity.getString(id)
            } else {
                "profile_$name"
            }

            titles.add(title)

            val drawId = mapActivity.getResources()
                .getIdentifier("profile_$name", "drawable", mapActivity.packageName)
            // A missing drawable resource (id 0) is replaced by the default profile icon.
            images.add(if (drawId != 0) drawId else DrawableIds.profileDefault)
        }


        val url = "https://maps.example/support?faq=profiles_"
        val lang = mapActivity.getString(AppStrings.languageCode)
        // Row 0 gets a fixed topic, and rows 1 to 11 get their profile name as the topic, giving
        // twelve links. Because list[i] is read for every title, this expects exactly twelve
        // profile names.
        val list: List<String?> = listOf(
            "${url}whyundetermined&lang=$lang",
            "${url}${ProfileManager.profileNames[1]}&lang=$lang",
            "${url}${ProfileManager.profileNames[2]}&lang=$lang",
            "${url}${ProfileManager.profileNames[3]}&lang=$lang",
            "${url}${ProfileManager.profileNames[4]}&lang=$lang",
            "${url}${ProfileManager.profileNames[5]}&lang=$lang",
            "${url}${ProfileManager.profileNames[6]}&lang=$lang",
            "${url}${ProfileManager.profileNames[7]}&lang=$lang",
            "${url}${ProfileManager.profileNames[8]}&lang=$lang",
            "${url}${ProfileManager.profileNames[9]}&lang=$lang",
            "${url}${ProfileManager.profileNames[10]}&lang=$lang",
            "${url}${ProfileManager.profileNames[11]}&lang=$lang"
        )
        items.clear()
        for (i in titles.indices) {
            items.add(ProfileItem(titles[i], images[i], list[i]!!))

        }



        listView = v.findViewById(R.id.profileList)
        listView.layoutManager = LinearLayoutManager(mapActivity)
        val adapter = ProfileAdapter(items, mapActivity)
        listView.adapter = adapter
        // swiping a row to the right opens the rename dialog
        val touchHelper = ItemTouchHelper(object  : ItemTouchHelper.SimpleCallback(0, 8) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Returning false refuses any move, so the list order stays aligned with
                // profileNames.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val dialog = AlertDialog.Builder(mapActivity, StyleIds.dialogTheme).create()
                dialog.setTitle(getString(AppStrings.rename))
                val input = EditText(requireContext())
                input.requestFocus()
                input.setPadding(16, 8, 16, 8)
                val textColor: Int = ColorResolver.getColor(requireContext(), ColorRes.primary)
                val textHint: Int =  ColorResolver.getColor(requireContext(), ColorRes.secondary)

                input.setTextColor(textColor)
                input.setHintTextColor(textHint)
                // The position indexes both titles and profileNames. titles is not updated after a
                // rename, so the hint shows the title from when the view was created.
                val position = viewHolder.adapterPosition
                input.hint = titles[position]
                val currentTextDBValue = ProfileManager.profileNames[position]

                dialog.setView(input)
                // The rename action sits in the negative-button slot, and cancel sits in the
                // neutral slot. Only names longer than one character are saved, under the
                // profile-name key that the title lookup reads. notifyItemChanged runs even when
                // the text is too short, so the swiped row is redrawn back in place.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(AppStrings.rename)) { di, i ->
                    val updatedText = input.text.toString()
                    val textLength: Int = updatedText.length
                    if (textLength >1) {


                    val editor = if (prefs != null) prefs.edit() else null
                    editor?.putString(
                        currentTextDBValue,
                        updatedText
                    )

                    editor?.apply()
                    items[position].text = updatedText
                        mapActivity.refreshViews()
                    }

                    listView.adapter!!.notifyItemChanged(position)
                }
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(AppStrings.cancel)) { di, i ->
                    di.cancel()
                }
                // Cancelling, by the cancel button or by tapping outside the dialog (enabled
                // below), rebinds every row so the swiped row reappears.
                dialog.setOnCancelListener { di ->
                    listView.adapter!!.notifyDataSetChanged()
                }
                dialog.setCanceledOnTouchOutside(true)
                dialog.show()
                // getButton returns the button only after show(), so the accent colour has to be
                // applied after the dialog is shown.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorResolver.getColor(requireContext(), ColorRes.accent))
            }
            // While a row is being swiped, this paints a strip from the row's left edge to the
            // finger and writes the rename label on it, before the default drawing moves the row.
            override fun onChildDraw(
                c: Canvas, recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                actionState: Int, isCurrentlyActive: Boolean
            ) {
                val icon = getString(AppStrings.rename)
                val mPaint = Paint()
                // The label uses the primary colour in night mode and a day-specific colour
                // otherwise.
                val currentNightMode = requireContext().getResources().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                val textColor: Int =
                                if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) ColorRes.primary
                                else ColorRes.swipeTextDay
                mPaint.setColor(ColorResolver.getColor(requireContext(), textColor))

                mPaint.setTextSize(GeoUtils.dpToPx(15F, mapActivity))
                val itemView = viewHolder.itemView
                val height = itemView.bottom - itemView.top
                val width = itemView.right - itemView.left
                val textSize = mPaint.measureText(icon)
                // The label is centred on one eighth of the row width, using integer division. For
                // example, a width of 800 gives 100, and a text 60 px wide starts at x = 70. textY
                // puts the baseline half a text size below the row's middle.
                val dXEighth = (width / 8)
                val textX =   (dXEighth) - textSize / 2
                val textY = (itemView.top + height / 2 + mPaint.textSize / 2)
                val drawBackground = Paint()
                drawBackground.setColor(ColorResolver.getColor(requireContext(), ColorRes.secondary))
                // The strip and label appear only after the row has moved more than 100 px, so a
                // small swipe draws nothing extra.
                if (dX > 100) {
                    val background = RectF(
                        itemView.left.toFloat(), itemView.top.toFloat(),
                        dX, itemView.bottom.toFloat()
                    )
                    c.drawRect(background, drawBackground)
                    c.drawText(
                        icon,
                        textX,
                        textY,
                        mPaint
                    )
                }
                // The default implementation translates the row by dX. Calling it after the
                // drawing above puts the row on top of the strip.
                super.onChildDraw(
                    c, recyclerView, viewHolder, dX, dY,
                    actionState, isCurrentlyActive
                )
            }

        })



        touchHelper.attachToRecyclerView(listView)



        llmCalculation = v.findViewById(R.id.llmCalculation)
        // The list area is made as tall as the map view. If the map has not been laid out yet,
        // getHeight returns 0.
        val mapHeight = mapActivity.mapView.getHeight()
        llmCalculation.layoutParams.height = mapHeight

































        listView.setHasFixedSize(true)

        return v
    }

    /**
     * Clears the required flag and makes the sheet draggable again, so leaving the fragment never
     * leaves the sheet locked.
     */
    override fun onDetach() {
        mapActivity.setProfileRequired(false)
        mapActivity.bottomSheetBehavior.setDraggable(true)

        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val prefs = mapActivity.getSharedPreferences(
            "${mapActivity.packageName ?: "com.example.smma"}_preferences",
            Context.MODE_PRIVATE
        )
        super.onViewCreated(view, savedInstanceState)
        // The sheet opens fully expanded. When no profile is stored (default "none") or the stored
        // tag is the undetermined one, it cannot be dragged away and the activity is told a
        // profile is required.
        mapActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        val currentProfile = prefs?.getString(
            "currentProfile", "none"
        )
        if (currentProfile == "none" || currentProfile == "Undeterminded") {
            mapActivity.bottomSheetBehavior.setDraggable(false)
            mapActivity.setProfileRequired(true)
        }else{
            mapActivity.bottomSheetBehavior.setDraggable(true)
            mapActivity.setProfileRequired(false)
        }
    }
    /**
     * The adapter reads the current profile on every bind instead of caching it, so
     * notifyItemChanged and notifyDataSetChanged reflect changes made through ProfileManager.
     */
    class ProfileAdapter(
        private val items: List<ProfileItem>, private val mapActivity: MapActivity
    ) : RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder>() {

        class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val root: View = view
            val icon: ImageView = view.findViewById(R.id.profileIcon)
            val label: TextView = view.findViewById(R.id.profileName)
            val action: ImageView = view.findViewById(R.id.profileInfo)
        }

        override fun getItemCount(): Int = items.size


        override fun onBindViewHolder(viewHolder: ProfileViewHolder, position: Int) {
            val prefs =
                mapActivity.getSharedPreferences("${mapActivity.packageName ?: "com.example.smma"}_preferences", Context.MODE_PRIVATE)

            val ctx = viewHolder.itemView.context
            val item = items[position]
            viewHolder.label.text = item.text
            val bgColor: Int = ColorResolver.getColor(ctx, ColorRes.primary)
            viewHolder.root.setBackgroundColor(bgColor)
            val activeTag = prefs.getString("currentProfile", "none")
            // The active row is found by comparing the profile name at this position with the
            // stored tag. It gets a bold label and a primary-tinted icon, while every other row
            // gets a normal label and a secondary tint.
            val isActive = ProfileManager.profileNames[position] == activeTag
            if (!isActive){
                val textColor = ColorResolver.getColor(ctx, ColorRes.secondary)
                viewHolder.icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
                val notBold = SpannableStringBuilder(item.text).apply {
                    setSpan(StyleSpan(Typeface.NORMAL), 0, item.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                viewHolder.label.text = notBold
            }else {
                val bold = SpannableStringBuilder(item.text).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, item.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                viewHolder.label.text = bold
                val color = ColorResolver.getColor(ctx, ColorRes.primary)
                viewHolder.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
            // An image id of 0 falls back to the default icon.
            val iconImage = if (item.image == 0) DrawableIds.profileDefault
            else item.image

            viewHolder.icon.setImageResource(iconImage)

            viewHolder.action.setOnClickListener {
                openItemUrl(item, ctx, it)
            }

            viewHolder.label.setOnClickListener {
                // activeTag and position are captured at bind time, so a click uses the values
                // from the row's last bind.
                onItemTextClicked(viewHolder, this, ctx, position, activeTag, prefs, it)
            }

            viewHolder.icon.setOnClickListener {
                onActionButtonClicked(position, activeTag, this, viewHolder, it)
            }
        }



        private fun openItemUrl(
            item: ProfileItem,
            ctx: Context,
            it: View?
        ) {
            val url = item.url
            ProfileManager.openUrl(url, ctx)
        }

        /**
         * Kept per adapter instance, so the explanation for the first row is shown at most once
         * until onCreateView builds a new adapter.
         */
        private var tipShown = false

        /**
         * The first click on row 0 only shows the explanation. Clicking the active row (other than
         * row 0) offers a reset and hides the sheet. Any other click, including later clicks on
         * row 0, hides the sheet, applies the profile and refreshes the map. Every path then
         * clears the profile-hint flag.
         */
        private fun onItemTextClicked(
            viewHolder: ProfileViewHolder,
            profileAdapter: ProfileAdapter,
            ctx: Context,
            position: Int,
            activeTag: String?,
            prefs: SharedPreferences?,
            it: View?
        ) {

            val txt = viewHolder.label.text
            // The snow-height favourite flag is written only once, the first time a label
            // containing that profile's name is clicked. After that the contains check skips it.
            if (txt.contains(mapActivity.getString(AppStrings.snowHeightProfile))
                && !mapActivity.prefs.contains("isActionFavorite.snowHeight")
            ) {


                mapActivity.prefs.edit().putBoolean("isActionFavorite.snowHeight", true).apply()

            }

            if ((viewHolder.layoutPosition == 0  && !tipShown)){
                tipShown = true
                AlertDialog.Builder(ctx, StyleIds.dialogTheme)
                    .setTitle(ColorResolver.getString(ctx, AppStrings.undeterminedTitle))
                    .setMessage(ColorResolver.getString(ctx, AppStrings.undeterminedMessage))
                    .setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .apply {
                        setOnShowListener {
                            val os: Button = getButton(AlertDialog.BUTTON_POSITIVE)
                            os.setTextColor(ColorResolver.getColor(ctx, ColorRes.accent))
                        }
                    }
                    .show()
            } else if (ProfileManager.profileNames[position] == activeTag
                && viewHolder.layoutPosition != 0
            ) {

                // After a reset, the callback puts back the bundled string resource as the row's
                // text. It does not touch a stored custom name.
                ProfileManager.showResetDialog(
                    mapActivity,
                    ProfileManager.profileNames[position]
                ) {
                    viewHolder.label.text = mapActivity.getString(
                        mapActivity.resources.getIdentifier(
                            "profile_$activeTag",
                            "string",
                            mapActivity.packageName
                        )
                    )
                }
                mapActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
            }else{
                mapActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
                ProfileManager.applyProfile(
                    mapActivity, ProfileManager.profileNames[position]
                )
                mapActivity.refreshViews()
            }
            if (prefs != null) {
                val editor =
                    prefs.edit()

                editor.putBoolean(
                    mapActivity.getString(AppStrings.profileHintKey),
                    false
                )
                editor.apply()
            }
        }

        /**
         * The icon click behaves like the label click without the row-0 explanation: it resets the
         * active profile or applies another, and it always hides the sheet afterwards.
         */
        private fun onActionButtonClicked(
            position: Int,
            activeTag: String?,
            profileAdapter: ProfileAdapter,
            viewHolder: ProfileViewHolder,
            it: View?
        ) {
            if (ProfileManager.profileNames[position] == activeTag) {
                ProfileManager.showResetDialog(
                    mapActivity,
                    ProfileManager.profileNames[position]
                ) {
                    viewHolder.label.text = mapActivity.getString(
                        mapActivity.resources.getIdentifier(
                            "profile_$activeTag",
                            "string",
                            mapActivity.packageName
                        )
                    )
                }
            } else {
                ProfileManager.applyProfile(
                    mapActivity, ProfileManager.profileNames[position]
                )
                mapActivity.refreshViews()
            }
            mapActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
        }

        /**
         * Each row is inflated from the profile item layout without being attached to the parent,
         * because RecyclerView attaches rows itself.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ProfileViewHolder {
            val inf = LayoutInflater.from(parent.context)
            val view = inf.inflate(LayoutIds.itemProfile, parent, false)
            return ProfileViewHolder(view)
        }
    }
    /**
     * text is a var so the rename dialog can change it in place, while the image and url stay
     * fixed. The explicit toString prints under the name "Item".
     */
    data class ProfileItem(var text: String, val image: Int, val url: String) {
        override fun toString(): String = "Item(text=$text, image=$image, url=$url)"
    }
}
