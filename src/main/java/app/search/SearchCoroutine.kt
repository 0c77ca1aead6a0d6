/*
 * Looks up a name for the parsed point in the first searchable object list, then passes it to
 * NotifyAdapterCoroutine on the main dispatcher.
 */
package app.search

import com.ralsaria.mapslibrary.MapObjectList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class SearchCoroutine(private val fragment: SearchFragment) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // No parsed point or no map objects gives an empty name, which appends nothing.
        val text = if (fragment.parsedPoint != null) {
            if (fragment.mapObjectsToSearch.size > 0) {
                (fragment.mapObjectsToSearch[0] as MapObjectList).getNameAt(fragment.parsedPoint!!)
            } else {
                ""
            }
        } else {
            ""
        }

        // Skips the UI update when the scope is cancelled or the fragment is detached.
        if (coroutineScope.isActive && fragment.isAdded) {
            val dispatcher: MainCoroutineDispatcher = Dispatchers.Main
            withContext(dispatcher) {
                NotifyAdapterCoroutine(text, fragment).invoke()
            }
        }
    }
}
