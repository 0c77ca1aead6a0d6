/*
 * Pairs a text value with an optional, nullable image.
 */
package com.ralsaria.mapslibrary

import android.graphics.Bitmap

data class MetaItem(val value: String, val image: Bitmap?)
