/*
 * Handles right swipes on the rows of a list shown in a dialog. A swipe toggles the map between
 * showing only the swiped item's point type and showing every type, then redraws the map and
 * closes the dialog. While a row is dragged, onChildDraw paints a gray strip behind it, labelled
 * with the mode the swipe will switch to. Rows whose item is not a PointObjectFull are ignored by
 * both handlers.
 */
package com.ralsaria.smma

import android.app.Dialog
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.ViewGroup

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.ralsaria.mapslibrary.PointObjectFull

import app.weather.LoadingOverlay

class PoiTypeSwipeCallback(
    private val items: List<*>,
    private val activity: MainActivity,
    private val dialog: Dialog
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Returning false rejects every drag, so rows are never reordered.
        return false
    }

    override fun onSwiped(
        viewHolder: RecyclerView.ViewHolder,
        direction: Int
    ) {
        val position = viewHolder.absoluteAdapterPosition
        val sug = items[position]
        if (sug !is PointObjectFull)
            return

        // A null filter means every type is shown, so this swipe narrows the map to the swiped
        // type; otherwise it clears the filter.
        if (activity.mapView.mapObjectListFiltered == null) {
            activity.mapView.mapObjectListFiltered = sug.pointType
            if (sug.pointType.icon != null) {
                // The popup is kept on mapView so that the clearing branch can later detach it.
                activity.mapView
                    .iconContainer =
                        LoadingOverlay.createBitmapPopup(
                            activity, sug
                                .pointType.icon!!
                        )
            }
        } else {
            activity.mapView.mapObjectListFiltered = null
            val container = activity.mapView.iconContainer
            if (container != null) {
                (container.parent as? ViewGroup)?.removeView(container)
                activity.mapView.iconContainer = null
            }
        }

        activity.mapView.redrawMapBuffer(
            reason = "showSinglePoiType"
        )
        dialog.dismiss()
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val position = viewHolder.absoluteAdapterPosition
        val sug = items[position]
        if (sug !is PointObjectFull)
            return

        // The drag is capped at 30% of the list width. For example, a 1000 px list stops the strip
        // at 300 px even when dX is larger.
        val maxSwipe = recyclerView.width * 0.3f
        val clampedDx = dX.coerceAtMost(maxSwipe)
        val itemView = viewHolder.itemView
        val bgPaint = Paint().apply { color = Color.LTGRAY }
        val textPaint = Paint().apply {
            textSize = 30f
            isAntiAlias = true
            color = Color.BLACK
        }

        // The label reads the same filter that onSwiped toggles, so it names the state a swipe
        // would produce.
        val text =
            if (activity.mapView.mapObjectListFiltered == null) {
                    activity.getString(R.string.maptypes_single)
                } else {
                    activity.getString(R.string.maptypes_all)
                }
        val textWidth = textPaint.measureText(text)

        // The label ends 20 px before the strip's right edge but starts at least 15 px from the
        // row's left edge. With left 0 and text 180 px wide, clampedDx 300 gives 100, and
        // clampedDx 150 gives -50, which is raised to 15.
        val textX = (itemView.left + clampedDx - textWidth - 20)
            .coerceAtLeast(itemView.left + 15.0f)
        // Adding half the text size to the row's middle centers the baseline-drawn text roughly
        // vertically.
        val textY = itemView.top + itemView.height / 2 + textPaint.textSize / 2

        c.drawRect(
            itemView.left.toFloat(),
            itemView.top.toFloat(),
            itemView.left + clampedDx,
            itemView.bottom.toFloat(),
            bgPaint
        )

        c.drawText(text, textX, textY, textPaint)

        // Passing clampedDx keeps the row itself from sliding past the strip's end.
        super.onChildDraw(c, recyclerView, viewHolder, clampedDx, dY, actionState, isCurrentlyActive)
    }
}
