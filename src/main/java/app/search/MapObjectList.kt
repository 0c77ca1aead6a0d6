/*
 * Lets a RecyclerView row swipe left only when getActions returns something for its position.
 * While the row moves, onChildDraw paints the actions into the gap it leaves. When the swipe
 * completes, onSwiped rebinds the row and runs the first action. Each of these steps asks
 * getActions again for the holder's current adapter position.
 */
package app.search

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe actions of a list: swiping a row to the left shows its actions behind it, and a completed
 * swipe runs the first action and puts the row back. Rows without actions don't swipe.
 */
abstract class MapObjectList(private val recyclerView: RecyclerView) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * colorRes is a colour resource id resolved against context at draw time, and textSize is in
     * sp, converted to pixels when drawn.
     */
    class ActionItem(val context: Context, val title: String, val textSize: Float, val colorRes: Int, val callback: ActionCallback)

    interface ActionCallback {
        fun onAction()
    }

    /**
     * Called on every direction query, every completed swipe and every drawn frame. Index 0 is the
     * action a full swipe runs, and it is drawn leftmost.
     */
    abstract fun getActions(position: Int): List<ActionItem>

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // The drag directions passed to the constructor are 0, so rows never start a drag and
        // reordering is refused.
        return false
    }

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Returning 0 blocks the swipe; otherwise the LEFT direction given to the constructor
        // applies.
        return if (getActions(viewHolder.adapterPosition).isEmpty()) 0 else super.getSwipeDirs(recyclerView, viewHolder)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        // Rebinding the row brings it back into place instead of leaving it swiped off the list.
        recyclerView.adapter?.notifyItemChanged(position)
        getActions(position).firstOrNull()?.callback?.onAction()
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val actions = getActions(viewHolder.adapterPosition)
        val item = viewHolder.itemView
        if (dX < 0 && actions.isNotEmpty()) {
            // The actions share the uncovered space right of the row, each with its colour and title
            val width = -dX / actions.size
            val paint = Paint()
            paint.isAntiAlias = true
            paint.textAlign = Paint.Align.CENTER
            actions.forEachIndexed { i, action ->
                val left = item.right + dX + i * width
                paint.color = ContextCompat.getColor(action.context, action.colorRes)
                c.drawRect(left, item.top.toFloat(), left + width, item.bottom.toFloat(), paint)
                paint.color = Color.WHITE
                paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, action.textSize, action.context.resources.displayMetrics)
                // The baseline sits half the text size below the vertical centre, which roughly
                // centres the glyphs. For a 120 px row with 40 px text, it is top + 80.
                c.drawText(action.title, left + width / 2, item.top + (item.height + paint.textSize) / 2, paint)
            }
        }
        // The base class translates the row by dX, so the row stays over the painted backgrounds
        // and only the gap shows them.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
