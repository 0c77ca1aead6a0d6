/*
 * Holds an overlay's serializable settings, with names given as a Translation and format
 * defaulting to null.
 */
package com.ralsaria.mapslibrary

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class Overlay(
    var layerName: String,
    var time: String,
    var alpha: Float,
    var names: Translation,
    var updateURL: String,
    var format: String? = null
)
