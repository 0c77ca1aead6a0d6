package com.ralsaria.smma

import kotlinx.coroutines.CoroutineScope

/**
 * Launched once the billing client is connected: verifies the purchases in the given scope.
 */
internal class StartBillingAction(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        with(activity) { scope.verifyPurchasesInBackground() }
}
