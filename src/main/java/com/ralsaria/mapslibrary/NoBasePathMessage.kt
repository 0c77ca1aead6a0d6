/*
 * Fixed log line reporting a map object that has no basePath.
 */
package com.ralsaria.mapslibrary

internal object NoBasePathMessage : () -> String {
    override fun invoke(): String {
        return "**** No basePath for MapObject"
    }
}
