/*
 * Resumes a suspended caller with a place name taken from a Geocoder reverse lookup. A name
 * already in the shared Ref is kept. Otherwise the first address's locality, or else its admin
 * area, is stored unless it consists only of digits.
 */
package com.ralsaria.mapslibrary

import android.location.Address
import android.location.Geocoder
import android.text.TextUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

class LocalityGeocodeListener(private val ref: Ref.ObjectRef<String>,
                              private val continuation: Continuation<String>)
    : Geocoder.GeocodeListener {
    override fun onGeocode(addresses: MutableList<Address>) {
        val candidate = if (addresses.isEmpty()) ""
        else addresses.first().locality ?: addresses.first().adminArea ?: ""
        if (ref.element.isEmpty()) {
            if (!TextUtils.isDigitsOnly(candidate)) {
                ref.element = candidate
            }
        }
        // Each callback resumes exactly once with the Ref's current value, so the suspended caller
        // always gets a string. On error, that is whatever was stored before.
        continuation.resume(ref.element)
    }

    override fun onError(errorMessage: String?) {
        continuation.resume(ref.element)
    }
}
