/*
 * Each resolve method calls its get counterpart, so every pair returns the same value. Colours and
 * drawables go through ContextCompat, and strings go straight to Context.getString.
 */
package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** Colour, drawable and string lookups by resource id, through ContextCompat where it serves. */
object ColorResolver {
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    fun resolve(context: Context, colorRes: Int): Int = getColor(context, colorRes)

    fun resolveColor(context: Context, colorRes: Int): Int = getColor(context, colorRes)

    fun getDrawable(context: Context, drawableRes: Int): Drawable? = ContextCompat.getDrawable(context, drawableRes)

    fun resolveDrawable(context: Context, drawableRes: Int): Drawable? = getDrawable(context, drawableRes)

    /**
     * An id that names no string resource makes Context.getString throw
     * Resources.NotFoundException.
     */
    fun getString(context: Context, stringRes: Int): String = context.getString(stringRes)

    fun resolveString(context: Context, stringRes: Int): String = getString(context, stringRes)
}
