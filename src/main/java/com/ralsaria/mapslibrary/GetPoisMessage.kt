/*
 * Builds a log line with the request's two corner points, only when invoked.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF

class GetPoisMessage(private val start: PointF, private val end: PointF) : () -> String {
    override fun invoke() = "getPois $start, $end"
}
