/*
 * Singleton no-argument function returning a fixed default-data message text when invoked.
 */
package com.ralsaria.mapslibrary

internal object DefaultDataMessage : Function0<String> {
  override fun invoke(): String {
    return "Default-data allgemein";
  }
}
