/*
 * Fixed log line announcing that the MapObjects database download has finished.
 */
package com.ralsaria.mapslibrary

internal object MapObjectsDbDownloadedMessage : () -> String {
    override fun invoke(): String {
        return "Download of MapObjects-DB finished"
    }
}
