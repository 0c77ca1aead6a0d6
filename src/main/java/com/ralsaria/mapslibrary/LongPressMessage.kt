/*
 * Singleton no-argument function returning a fixed long-press message text.
 */
package com.ralsaria.mapslibrary

internal object LongPressMessage : Function0<String> {
  override fun invoke(): String {
    return "Got longpress";
  }
}
