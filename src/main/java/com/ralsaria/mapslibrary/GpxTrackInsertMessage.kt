/*
 * Builds a log line with the track's name, read at the moment of invocation.
 */
package com.ralsaria.mapslibrary

import app.data.Track

class GpxTrackInsertMessage(private val track: Track) : () -> String {
    override fun invoke() = "GPX: Inserting Track ${track.name}"
}
