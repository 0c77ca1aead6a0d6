package com.ralsaria.smma

import kotlinx.serialization.json.JsonBuilder

/**
 * Passed where a (JsonBuilder) -> Unit is expected; applies ignoreUnknownKeys = true.
 */
internal object JsonConfigurator : (JsonBuilder) -> Unit {
    override fun invoke(json: JsonBuilder) = configureJson(json)
    private fun configureJson(json: JsonBuilder) {
        json.ignoreUnknownKeys = true
    }
}
