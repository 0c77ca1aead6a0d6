/*
 * Log message built on invoke that shows the updates version time and the last complete update
 * time.
 */
package com.ralsaria.smma

import com.ralsaria.mapslibrary.GeoUtils

import java.util.Date

internal class UpdatesVersionLog(
    private val versionTime: Long,
    private val lastUpdateTime: Long
) : () -> String {
    /**
     * Both values are epoch milliseconds, wrapped in Date and formatted by
     * GeoUtils.formatIsoDateTime.
     */
    override fun invoke() =
        "Updates CSV version: ${GeoUtils.formatIsoDateTime(Date(versionTime))} last complete update: ${GeoUtils.formatIsoDateTime(Date(lastUpdateTime))}"
}
