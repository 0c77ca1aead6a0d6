/*
 * Builds overlay views on top of a map activity's content and sets its bottom sheet's peek height.
 * A bitmap popup with a close button is added over the content; tapping the image or the button
 * clears the map's filtered object list, redraws the map buffer and removes the popup. A themed
 * progress drawable is tinted, enlarged and attached hidden to the content root. showSpinner must
 * run before setSpinnerVisible, which reads the shared weak reference and posts visibility changes
 * to the main looper. The peek height is computed once after layout from the EditText's line
 * count.
 */
package app.weather

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapView

import java.lang.ref.WeakReference

object LoadingOverlay {
    /**
     * Holds only the spinner from the latest showSpinner call; being weak, it can be cleared once
     * that view is collected, and then setSpinnerVisible does nothing.
     */
    private var spinnerRef: WeakReference<ImageView>? = null

    /**
     * Returns a plain oval, or, when an outer stroke colour and a positive outer width are given,
     * a two-layer drawable whose ring is larger by twice the outer width on each axis.
     */
    private fun createCircleDrawable(
        diameter: Int,
        fillColor: Int,
        strokeColor: Int? = null,
        strokeWidth: Int = 0,
        outerStrokeColor: Int? = null,
        outerStrokeWidth: Int = 0
    ): Drawable {
        val fill = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setSize(diameter, diameter)
            setColor(fillColor)
            strokeColor?.let { setStroke(strokeWidth, it) }
        }
        return if (outerStrokeColor != null && outerStrokeWidth > 0) {
            val ring = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setSize(diameter + 2 * outerStrokeWidth, diameter + 2 * outerStrokeWidth)
                setColor(outerStrokeColor)
            }
            LayerDrawable(arrayOf(ring, fill)).apply {
                // Insets the fill layer (index 1) by the outer width on every side so the ring
                // shows as a border: diameter 60 and outer width 2 give a 64 px ring around a 60
                // px fill.
                setLayerInset(1, outerStrokeWidth, outerStrokeWidth, outerStrokeWidth, outerStrokeWidth)
            }
        } else fill
    }

    /**
     * All sizes and margins here are raw pixel values, not dp.
     */
    fun createBitmapPopup(mainActivity: MapActivity, bitmap: Bitmap): FrameLayout {
        // Bild-Container
        val imageContainer = FrameLayout(mainActivity).apply {
            layoutParams = FrameLayout.LayoutParams(120, 120).apply {
                gravity = android.view.Gravity.START or android.view.Gravity.TOP
                marginStart = 16
                topMargin = 16
            }
        }

        // Bild
        val imageView = ImageView(mainActivity).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply { gravity = android.view.Gravity.CENTER }
        }
        imageContainer.addView(imageView)

        // X-Button
        val closeButton = ImageView(mainActivity).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setColorFilter(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(60, 60).apply {
                gravity = android.view.Gravity.END or android.view.Gravity.TOP
                marginEnd = 10
                topMargin = 10
            }
            background = createCircleDrawable(
                diameter = 60,
                fillColor = Color.WHITE,
                strokeColor = Color.WHITE,
                strokeWidth = 5,
                outerStrokeColor = Color.BLACK,
                outerStrokeWidth = 2
            )
        }

        val container = FrameLayout(mainActivity).apply {
            addView(imageContainer)
            addView(closeButton)
        }

        // Schließverhalten
        imageContainer.setOnClickListener {
            // Clearing the filter before the redraw brings back the unfiltered map objects; the
            // close button below does the same.
            mainActivity.mapView.mapObjectListFiltered = null
            mainActivity.mapView.redrawMapBuffer(reason = "showSinglePoiType")
            (container.parent as? ViewGroup)?.removeView(container)
        }
        closeButton.setOnClickListener {
            mainActivity.mapView.mapObjectListFiltered = null
            mainActivity.mapView.redrawMapBuffer(reason = "showSinglePoiType")
            (container.parent as? ViewGroup)?.removeView(container)
        }

        // Einblenden
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = android.view.Gravity.START or android.view.Gravity.TOP
            marginStart = 16
            topMargin = 16
        }
        // addContentView places the popup above the existing content, and the returned container
        // lets the caller remove it later.
        mainActivity.addContentView(container, layoutParams)

        return container
    }

    fun observeTextHeight(titleTextEdit: EditText, mainActivity: MapActivity, defaultValueDP: Float) {
        // If registering the listener throws, the default peek height is applied on the UI thread
        // instead.
        try {
            titleTextEdit.viewTreeObserver.addOnGlobalLayoutListener(
                TextEditLineCountLayoutListener(titleTextEdit, defaultValueDP, mainActivity)
            )
        } catch (e: Exception) {
            mainActivity.runOnUiThread {
                scrollByDp(activity = mainActivity, offset = defaultValueDP)
            }
        }
    }

    private fun scrollByDp(activity: MapActivity, offset : Float) {
            activity.bottomSheetBehavior.setPeekHeight(GeoUtils.dpToPx(offset, activity).toInt())
    }

    private class TextEditLineCountLayoutListener(
        private val textEdit: EditText,
        private val defaultValueDP: Float,
        private val activity: MapActivity
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removed first because global layout fires repeatedly, so the height is computed only
            // once per registration.
            textEdit.viewTreeObserver.removeOnGlobalLayoutListener(this)
            var textViewSumHeight = 0

            val lineCount = textEdit.lineCount
            // Each line after the first adds 23 dp, and counts of 1 or above 10 add nothing; for
            // example, 4 lines with a default of 100 dp give 100 + 69 = 169 dp.
            if (lineCount in 2..10) {
                val height = 23 * (lineCount -1)
                textViewSumHeight += height
            } else {
                textViewSumHeight = 0
            }
            val estPerChild = textViewSumHeight
            val totalEstimatedSheetDP = defaultValueDP  + estPerChild

            // Uses the system display metrics, so the cap is half the full screen height in
            // pixels.
            val screenHeight = Resources.getSystem().displayMetrics.heightPixels.toFloat()
            val dynamicPeekPx = GeoUtils.dpToPx(totalEstimatedSheetDP, activity)
            // Peek height is limited to half the screen height
            val safePeekPx = dynamicPeekPx.coerceAtMost(screenHeight / 2)

            activity.bottomSheetBehavior.setPeekHeight(safePeekPx.toInt())
        }
    }

    fun getProgressDrawable(context: Context): Drawable {
        val typedValue = TypedValue()
        // Resolves the theme's small progress bar style and then reads its indeterminate drawable;
        // calling mutate keeps the later tint from reaching other drawables that share the same
        // state.
        context.theme.resolveAttribute(android.R.attr.progressBarStyleSmall, typedValue, true)
        val styleArray = context.obtainStyledAttributes(typedValue.resourceId, intArrayOf(android.R.attr.indeterminateDrawable))
        val drawable = styleArray.getDrawable(0)?.mutate()
        styleArray.recycle()
        // Throws NotFoundException when the style provides no drawable.
        return drawable ?: throw Resources.NotFoundException("Could not resolve progress drawable")
    }

    private fun tintDrawable(drawable: Drawable, @ColorInt color: Int): Drawable {
        // Wrapping lets the tint be applied through the compat API on older platform levels.
        val wrapped = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(wrapped, color)
        return wrapped
    }

    /**
     * The context must be an Activity, or the cast fails. Each call adds another view and replaces
     * the stored reference, so spinners added earlier stay in the layout. The spinner starts
     * hidden and is scaled 3.5 times its size.
     */
    fun showSpinner(context: Context) {
        val originalDrawable = getProgressDrawable(context)
        val tintedDrawable = tintDrawable(originalDrawable, Color.DKGRAY)
        val spinner = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            setImageDrawable(tintedDrawable)
            visibility = View.GONE
            scaleX = 3.5f
            scaleY = 3.5f
        }
        val rootView = (context as Activity).findViewById<ViewGroup>(android.R.id.content)
        rootView.addView(spinner)
        spinnerRef = WeakReference(spinner)
    }

    fun setSpinnerVisible(visible: Boolean) {
        val spinner = spinnerRef?.get() ?: return
        // Posting to the main looper lets callers on any thread toggle the spinner; the view
        // captured is the one that was still alive when the call was made.
        Handler(Looper.getMainLooper()).post {
            updateSpinnerVisibility(spinner, visible)
        }
    }

    private fun updateSpinnerVisibility(spinner: ImageView, visible: Boolean) {
        spinner.visibility = if (visible) View.VISIBLE else View.GONE

        val drawable = spinner.drawable
        // Animatable drawables are started only while shown and stopped when hidden.
        if (visible && drawable is Animatable) {
            drawable.start()
        } else if (!visible && drawable is Animatable) {
            drawable.stop()
        }
    }
}
