/*
 * Shows the map settings panel and keeps its controls in step with shared preferences.
 * onCreateView stores the hosting MapActivity, which onResume relies on, and changes the
 * activity's bottom sheet state. onResume then looks up each control in the activity's view tree,
 * shows the stored value, and attaches a listener. Each listener writes the new value back and
 * asks the activity to refresh settings, redraw the map buffer or relayout. Most radio groups
 * store strings, contrast and large icons store booleans, and the two seek bars store ints.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import app.data.ProfileManager
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.DrawableIds
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.R
import com.ralsaria.mapslibrary.StyleIds
import kotlin.math.roundToInt

class SettingsFragment : DialogFragment() {
    /**
     * Set in onCreateView; every lookup in onResume goes through it, so reading it before the view
     * is created throws.
     */
    lateinit var mainActivity: MapActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with no parent, so the layout params on the XML root element are not applied.
        val view = inflater.inflate(LayoutIds.fragment_settings, null, false)
        // The cast throws if the fragment is hosted by any other activity type.
        mainActivity = activity as MapActivity
        mainActivity.bottomSheetBehavior.setState(3)
        return view
    }

    /**
     * Runs on every resume, so each listener set here replaces the one from the previous resume
     * rather than adding another.
     */
    override fun onResume() {
        val prefs = mainActivity.prefs
        // The default "1" applies only when no value is stored; a stored value other than 0, 1 or
        // 2 leaves all three buttons as they were.
        val selectedHere = prefs.getString(this
            .requireContext().getString(AppStrings.pref_here), "1")

        if (selectedHere.equals("0")) {
            val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_here_0)
            rb1.setChecked(true)
        }

        if (selectedHere.equals("1")) {
            val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_here_1)
            rb1.setChecked(true)
        }

        if (selectedHere.equals("2")) {
            val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_here_2)
            rb1.setChecked(true)
        }
        // The listener is attached after the stored choice is checked, so restoring the button
        // above neither writes the preference back nor triggers a refresh.
        mainActivity.findViewById<RadioGroup>(R.id.radio_group_here)
            .setOnCheckedChangeListener { group, checkedId ->
                if (checkedId == R.id.radio_here_0) {
                    prefs.edit().putString(getString(AppStrings.pref_here), "0")
                        .apply()
                }
                if (checkedId == R.id.radio_here_1) {
                    prefs.edit().putString(getString(AppStrings.pref_here), "1")
                        .apply()
                }
                if (checkedId == R.id.radio_here_2) {
                    prefs.edit().putString(getString(AppStrings.pref_here), "2")
                        .apply()
                }
                (mainActivity).refreshSettings()

            }

        // Only "1" counts as on; any other stored string, including the default "0", checks the
        // off button.
        val selectedLabel = prefs.getString(this.requireContext().getString(AppStrings.pref_label), "0")
        if (selectedLabel.equals("1")) {
            val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_label_on)
            rb1.setChecked(true)
        } else {
            val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_label_off)
            rb1.setChecked(true)
        }
        mainActivity.findViewById<RadioGroup>(R.id.radio_group_label)
            .setOnCheckedChangeListener { group, checkedId ->
                if (checkedId == R.id.radio_label_on) {
                    prefs.edit().putString(getString(AppStrings.pref_label), "1").apply()
                } else {
                    prefs.edit().putString(getString(AppStrings.pref_label), "0").apply()
                }
                (mainActivity).refreshSettings()
            }

        val selectedColor =
            prefs.getString(this.requireContext().getString(AppStrings.pref_color), "0")
        // Anything other than "0" is shown as the second color.
        if (selectedColor.equals("0")) {
            val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_color_0)
            rb1.setChecked(true)
        } else {
            val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_color_1)
            rb1.setChecked(true)
        }
        mainActivity.findViewById<RadioGroup>(R.id.radio_group_color)
            .setOnCheckedChangeListener { group, checkedId ->
                if (checkedId == R.id.radio_color_0) {
                    prefs.edit().putString(getString(AppStrings.pref_color), "0").apply()
                } else {
                    prefs.edit().putString(getString(AppStrings.pref_color), "1").apply()
                }
                mainActivity.refreshSettings()
                // Color changes also redraw the map buffer, here without passing forceRedraw,
                // unlike the scale and contrast handlers, which pass false.
                mainActivity.mapView.redrawMapBuffer(reason = "config")
            }

        val selectedScale =
            prefs.getString(this.requireContext().getString(AppStrings.pref_scale), "0")
        if (selectedScale.equals("0")) {
            val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_scale_0)
            rb1.setChecked(true)
        } else {
            val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_scale_1)
            rb1.setChecked(true)
        }
        mainActivity.findViewById<RadioGroup>(R.id.radio_group_scale)
            .setOnCheckedChangeListener { group, checkedId ->
                if (checkedId == R.id.radio_scale_0) {
                    prefs.edit().putString(getString(AppStrings.pref_scale), "0")
                        .apply()
                } else {
                    prefs.edit().putString(getString(AppStrings.pref_scale), "1")
                        .apply()
                }
                mainActivity.refreshSettings()
                mainActivity.mapView.redrawMapBuffer(forceRedraw = false, reason = "changedScale")
            }

        val selectedmode =
            prefs.getBoolean(this.requireContext().getString(AppStrings.pref_contrast), false)
        if (selectedmode) {
            val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_contrast_on)
            rb1.setChecked(true)
        } else {
            val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_contrast_off)
            rb1.setChecked(true)
        }
        mainActivity.findViewById<RadioGroup>(R.id.radio_group_contrast)
            .setOnCheckedChangeListener { group, checkedId ->
                if (checkedId == R.id.radio_contrast_on) {
                    prefs.edit().putBoolean(
                        getString(AppStrings.pref_contrast), true
                    ).apply()
                    // The contrast flag is pushed straight into the map buffer as well as into
                    // preferences; the !! throws if the map view has no buffer yet.
                    mainActivity.mapView.mapBuffer!!.doContrast = true
                } else {
                    prefs.edit().putBoolean(
                        getString(AppStrings.pref_contrast), false
                    ).apply()
                    mainActivity.mapView.mapBuffer!!.doContrast = false
                }
                mainActivity.refreshSettings()
                mainActivity.mapView.redrawMapBuffer(forceRedraw = false, reason = "contrastChanged")
            }

        //setting for large icons, only in SPM mode
        if (mainActivity.getAppKey() == "SPM") {
            // When the app key is not "SPM", this group is neither restored nor given a listener.
            val largeIconselected =
                prefs.getBoolean(this.requireContext().getString(AppStrings.pref_large_icon), false)
            if (largeIconselected) {
                val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_large_icon_on)
                rb1.setChecked(true)
            } else {
                val rb1 = mainActivity.findViewById<RadioButton>(R.id.radio_large_icon_off)
                rb1.setChecked(true)
            }
            // Both branches run the same refresh sequence after storing the flag: settings and
            // layout first, then the action buttons and a map buffer redraw.
            mainActivity.findViewById<RadioGroup>(R.id.radio_group_large_icon)
                .setOnCheckedChangeListener { group, checkedId ->
                    if (checkedId == R.id.radio_large_icon_on) {
                        prefs.edit().putBoolean(
                            getString(AppStrings.pref_large_icon),
                            true
                        ).apply()
                        mainActivity.refreshSettings()
                        mainActivity.refreshLayout()
                    } else {
                        prefs.edit().putBoolean(
                            getString(AppStrings.pref_large_icon),
                            false
                        ).apply()
                        mainActivity.refreshSettings()
                        mainActivity.refreshLayout()
                    }
                    mainActivity.refreshActionButtons(true)
                    mainActivity.mapView.redrawMapBuffer(forceRedraw = false, reason = "pref_largeIcon")
                }
        }

        // The default 262 makes (262 + 738) / 1000 exactly 1.0, so an unset sensitivity shows
        // 100%.
        val pos =
            prefs.getInt(this.requireContext().getString(AppStrings.pref_sensitivity), 262)
        Log.d("pos", pos.toString())
        // setProgress runs before the listener below is attached, and that listener ignores
        // changes not made by the user, so restoring the position writes nothing.
        mainActivity.findViewById<SeekBar>(R.id.sensitivity_seek_bar)
            .setProgress(pos)
        // the shown percentage grows with the cube of (progress + 738) / 1000
        val decimal: Float = (pos + 738) / 1000.0f
        val posPercentage: Int = ((decimal * decimal * decimal) * 100).roundToInt()
        mainActivity.findViewById<TextView>(R.id.sensitivity_text)
            .setText(posPercentage.toString() + "%")
        // Progress 521 and 522 both round to exactly 200; neither branch runs there, so the icon
        // keeps whatever image it had. Progress 520 gives 199% and 523 gives 201%.
        if (posPercentage > 200) {
            mainActivity.findViewById<ImageView>(R.id.sensitivity_icon)
                .setImageResource(DrawableIds.ic_sensitivity_high)
        } else if (posPercentage < 200) {
            mainActivity.findViewById<ImageView>(R.id.sensitivity_icon)
                .setImageResource(DrawableIds.ic_sensitivity_low)
        }


        mainActivity.findViewById<SeekBar>(R.id.sensitivity_seek_bar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Only user drags are handled, so the setProgress call in onResume does not
                    // save or refresh.
                    if (fromUser) {

                        prefs.edit().putInt(this@SettingsFragment.getString(AppStrings.pref_sensitivity), progress)
                            .apply()
                        mainActivity.refreshSettings()

                        // Same cube mapping as above, computed from the live progress, so the text
                        // and icon follow the thumb while dragging.
                        val sky: Float = (progress + 738) / 1000.0f
                        val rat: Int = ((sky * sky * sky) * 100).roundToInt()
                        mainActivity.findViewById<TextView>(R.id.sensitivity_text)
                            .setText(rat.toString() + "%")
                        if (rat > 200) {
                            mainActivity.findViewById<ImageView>(R.id.sensitivity_icon)
                                .setImageResource(DrawableIds.ic_sensitivity_high)
                        } else if (rat < 200) {
                            mainActivity.findViewById<ImageView>(R.id.sensitivity_icon)
                                .setImageResource(DrawableIds.ic_sensitivity_low)
                        }
                        // Unlike the icon size bar, each sensitivity step is also saved into the
                        // profile configuration.
                        ProfileManager.saveProfileConfig(mainActivity)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }

            })

        val src = mainActivity.findViewById<SeekBar>(R.id.icon_size_seek_bar)

        // Icon size is shown as the raw progress with a percent sign, with no mapping, defaulting
        // to 0%.
        val iconSize = prefs.getInt(this.requireContext().getString(AppStrings.pref_icon_size), 0)
        src.setProgress(iconSize)
        mainActivity.findViewById<TextView>(R.id.icon_size_text)
            .setText(iconSize.toString() + "%")

        // Picks one of four images in steps of 25: 0–24, 25–49, 50–74 and 75–99. Progress of 100
        // or more sets no image and leaves the current one.
        if (iconSize < 25) {
            mainActivity.findViewById<ImageView>(R.id.icon_size_icon)
                .setImageResource(DrawableIds.ic_icon_size_1)
        } else if (iconSize < 50) {
            mainActivity.findViewById<ImageView>(R.id.icon_size_icon)
                .setImageResource(DrawableIds.ic_icon_size_2)
        } else if (iconSize < 75) {
            mainActivity.findViewById<ImageView>(R.id.icon_size_icon)
                .setImageResource(DrawableIds.ic_icon_size_3)
        } else if (iconSize < 100) {
            mainActivity.findViewById<ImageView>(R.id.icon_size_icon)
                .setImageResource(DrawableIds.ic_icon_size_4)
        }
        src.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Unlike the sensitivity bar, this handler neither redraws the map nor saves the
                // profile; it only stores the value and refreshes settings.
                if (fromUser) {
                    // Update the shared preference with the new progress
                    prefs.edit().putInt(
                        this@SettingsFragment.getString(AppStrings.pref_icon_size),
                        progress
                    ).apply()

                    mainActivity.refreshSettings()
                    mainActivity.findViewById<TextView>(R.id.icon_size_text)
                        .setText(progress.toString() + "%")

                    // Same four thresholds as the restore code above, so the icon agrees between
                    // resume and drag.
                    if (progress < 25) {
                        mainActivity.findViewById<ImageView>(R.id.icon_size_icon)
                            .setImageResource(DrawableIds.ic_icon_size_1)
                    } else if (progress < 50) {
                        mainActivity.findViewById<ImageView>(R.id.icon_size_icon)
                            .setImageResource(DrawableIds.ic_icon_size_2)
                    } else if (progress < 75) {
                        mainActivity.findViewById<ImageView>(R.id.icon_size_icon)
                            .setImageResource(DrawableIds.ic_icon_size_3)
                    } else if (progress < 100) {
                        mainActivity.findViewById<ImageView>(R.id.icon_size_icon)
                            .setImageResource(DrawableIds.ic_icon_size_4)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        val resetTipps = mainActivity.findViewById<Button>(R.id.reset_tips_button)
        val resetTipsContainer = mainActivity.findViewById<ConstraintLayout>(R.id.reset_tips_container)
        //Button for resetting the tips, only shown in SPM mode
        if (mainActivity.getAppKey() != "SPM") {
            resetTipsContainer.visibility=View.GONE
        }
        // The click listener is attached even when its container is hidden.
        resetTipps.setOnClickListener {
            // Tips are reset first, then the bottom sheet state changes, and only then does the
            // confirmation appear on the map.
            mainActivity.resetTips()
            mainActivity.bottomSheetBehavior.setState(5)
            val message = mainActivity.getString(AppStrings.tips_reset_message)
            // The message is posted under the key "tippsReset", and the next call sets a 4000
            // expiry on that same key, so both strings must stay identical.
            mainActivity.mapView.messageBar.showMessage(
                "tippsReset", 1200,
                (message)
            )
            mainActivity.mapView.messageBar.setMessageExpiry("tippsReset", 4000)

        }
        val helpButton = mainActivity.findViewById<Button>(R.id.help_button)
        val helpButtonContainer = mainActivity.findViewById<ConstraintLayout>(R.id.help_button_container)
        // The help row is visible only when the app key is exactly "oldSPM".
        if(mainActivity.getAppKey() != "oldSPM") {
            helpButtonContainer.visibility = View.GONE
        }
        // Opens the profile panel and then changes the bottom sheet state; the listener is
        // attached even when the row is hidden.
        helpButton.setOnClickListener {
            ProfileManager.openPanel(mainActivity)
            mainActivity.bottomSheetBehavior.setState(4)
        }

        super.onResume()

    }

    /**
     * When shown as a dialog, the fragment uses an AlertDialog in the dialog theme that carries
     * only the settings message text.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        return AlertDialog.Builder(requireContext(), StyleIds.dialog_theme)
            .setMessage(getString(AppStrings.settings_message))
            .create()

    }

    companion object

}
