/*
 * Gives the callback, on the main thread, a list holding one empty map.
 */
package app.weather

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun emptyListCallback(
	callback:(list:List<Map<String,Any>>)->Unit
) {
	withContext(Dispatchers.Main) {
		callback(listOf(mapOf()))
	}
}
