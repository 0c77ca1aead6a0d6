package com.ralsaria.mapslibrary.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.ralsaria.mapslibrary.GeoUtils

/**
 * A label that runs along the upper half of the oval filling the view, centred on its top.
 * The text comes from android:text or setText.
 */
class TextArc(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var text = ""
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    init {
        val attributes = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        text = attributes.getString(0) ?: ""
        attributes.recycle()
        paint.color = Color.BLACK
        paint.textSize = GeoUtils.dpToPx(12f, context)
    }

    fun setText(text: String) {
        this.text = text
        invalidate()
    }

    fun setTextSize(size: Int) {
        paint.textSize = size.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The baseline lies one text height inside the view, so the letters stay within it
        val inset = paint.textSize
        path.reset()
        path.addArc(RectF(inset, inset, width - inset, height - inset), 180f, 180f)
        val offset = (PathMeasure(path, false).length - paint.measureText(text)) / 2
        canvas.drawTextOnPath(text, path, offset, 0f, paint)
    }
}
