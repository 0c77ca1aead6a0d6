/*
 * Turns a regex match's text into an Int; non-numeric text throws NumberFormatException.
 */
package com.ralsaria.mapslibrary

internal val intParse = { r: MatchResult -> r.value.toInt() }
