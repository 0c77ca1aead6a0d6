package com.ralsaria.mapslibrary

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Shows an alert set up by build, with an OK button that closes it.
 */
fun showAlert(context: Context, build: AlertDialog.Builder.() -> Unit) {
    AlertDialog.Builder(context).apply(build).setPositiveButton(android.R.string.ok, null).show()
}
