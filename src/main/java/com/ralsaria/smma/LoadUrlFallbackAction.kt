package com.ralsaria.smma

import kotlinx.coroutines.CoroutineScope

/**
 * Loads a track file from url; urlFallback is only the text shown when that fails.
 */
internal class LoadUrlFallbackAction(
    private val url: String,
    private val activity: MainActivity,
    private val urlFallback: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        with(activity) { scope.loadUrlFallback(url, urlFallback) }
}
