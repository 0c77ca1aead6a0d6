package glyphs

import android.graphics.Paint

/** Tells whether the device's default typeface draws a text, such as an emoji, as one glyph. */
class GlyphSupport private constructor() {
    private val paint = Paint()

    fun canRender(text: String): Boolean = paint.hasGlyph(text)

    companion object {
        private val instance = GlyphSupport()

        fun getInstance(): GlyphSupport = instance
    }
}
