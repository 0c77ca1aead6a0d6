/*
 * Decodes a MapType from JSON with kotlinx.serialization and checks both the zoom-level lookup and
 * the scale labels. The decoder's ignoreUnknownKeys setting lets the extra key through.
 */
package com.ralsaria.mapslibrary

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapTypeTest {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every field is fixed except layerName, which is "l" plus the scale, and mapScale.
     */
    private fun level(scale: Int) = """{"layerName":"l$scale","x0":0,"y0":0,"dx":1,"dy":1,"scale":1,"pixelsx":256,
        "pixelsy":256,"time":"t","tilematrix":0,"format":"png","dpi":96,"mapScale":$scale}"""

    @Test
    fun mapTypeJsonDecodesAndPicksNearestLevel() {
        val text = """{"tileURL":"http://h/{z}/{x}/{y}","projection":"lv95","range":[1,2],"minLon":5.9,"maxLon":10.5,
            "minLat":45.8,"maxLat":47.8,"extra":1,"levels":{"2":${level(25000)},"4":${level(1000000)}}}"""
        val type = json.decodeFromString(MapType.serializer(), text)
        assertEquals(2, type.levels.size)
        // 3 lies equally far from the keys 2 and 4, and the expected result is key 4's level.
        assertEquals("l1000000", type.getClosestZoomLevel(3f).layerName)
        assertEquals("l25000", type.getClosestZoomLevel(1f).layerName)
        assertEquals("1:25 000", type.levels["2"]!!.levelString)
        assertEquals("1:1 Mio.", type.levels["4"]!!.levelString)
    }
}
