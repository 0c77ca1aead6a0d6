/*
 * Keeps one flag, whether location updates are requested, in the default shared preferences of the
 * given context.
 */
package com.ralsaria.mapslibrary

import android.content.Context
import android.preference.PreferenceManager

object LocationPrefs {

    private const val REQUESTING_LOCATION_UPDATES_KEY = "requesting_locaction_updates"

    fun isRequestingLocationUpdates(context: Context): Boolean {
        // Reads false until the flag has first been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(REQUESTING_LOCATION_UPDATES_KEY, false)
    }

    fun setRequestingLocationUpdates(context: Context, value: Boolean) {
        // apply saves in the background without waiting.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(REQUESTING_LOCATION_UPDATES_KEY, value).apply()
    }

}
