/*
 * Singleton no-argument function that lazily supplies a fixed message string.
 */
package com.ralsaria.mapslibrary

internal object ConfigChangedMessage : Function0<String> {
  override fun invoke(): String {
    return "Configration changed"
  }
}
