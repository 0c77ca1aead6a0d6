package com.ralsaria.smma

import T2.c_2

/**
 * Passed where a (c_2) -> Unit is expected; applies c(true).
 */
internal object JsonConfigurator : (c_2) -> Unit {
    override fun invoke(json: c_2) = configureJson(json)
    private fun configureJson(json: c_2) {
        json.c(true)
    }
}
