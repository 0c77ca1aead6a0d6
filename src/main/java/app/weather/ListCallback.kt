/*
 * Passes the given list unchanged to the callback after switching to the main thread.
 */
package app.weather

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun listCallback(
	array:List<Map<String,Any>>,
	callback:(list:List<Map<String,Any>>)->Unit
) {
	withContext(Dispatchers.Main) {
		callback(array)
	}
}
