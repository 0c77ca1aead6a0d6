package com.ralsaria.mapslibrary

import kotlinx.coroutines.CoroutineScope

class MapBuffer {

    /**
     * Holds the throwable and builds the message only when invoked, so the string is formatted
     * only if a logger asks for it.
     */
    private class CoroutineExceptionLog(private val exception: Throwable): () -> String {
        override fun invoke()= "Exception in Coroutine: ${exception.message}"
    }

    /**
     * Fixed messages are singleton objects, so logging them allocates nothing.
     */
    private object OutOfMemoryLog: () -> String {
        override fun invoke()= "Deleting Cache: OutOfMemory"
    }

    private object RecreateStartedLog: () -> String {
        override fun invoke()= "Recreate started"
    }


    // Finishes a recreate by handing the buffer's key, zoom level and name to the map view
    private class RecreateLambda(mapBuffer: MapBuffer, zoomLevelDesc: ZoomLevelDesc, name: String) {
        private val mapBuffer = mapBuffer
        private val zoomLevelDesc = zoomLevelDesc
        private val name = name

        suspend operator fun invoke(scope: CoroutineScope) {
            // mapKey is read at invocation, not construction, so the view gets the buffer's
            // current key.
            mapBuffer.getMapView().recreateComplete(mapBuffer.mapKey, zoomLevelDesc, name)
        }
    }

}
