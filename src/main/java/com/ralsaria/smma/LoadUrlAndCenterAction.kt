package com.ralsaria.smma

import kotlinx.coroutines.CoroutineScope

/**
 * Loads a track file from url on the launching scope, then centres the map on it.
 */
internal class LoadUrlAndCenterAction(
    private val url: String,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        with(activity) { scope.loadUrlAndCenter(url) }
}
