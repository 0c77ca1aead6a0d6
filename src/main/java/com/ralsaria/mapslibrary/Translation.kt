/*
 * Holds four serializable strings under de, en, it and fr, which Overlay uses for its names.
 */
package com.ralsaria.mapslibrary

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class Translation(
    var de: String,
    var en: String,
    var it: String,
    var fr: String
)
