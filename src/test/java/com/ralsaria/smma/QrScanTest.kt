/*
 * Drives the QR scan under Robolectric: the first click of the favourite scan button only requests
 * the camera permission, and after the grant a second click starts the scanning activity for a
 * result. The test raises that activity's preview surface, reads its private camera by reflection
 * and feeds it NV21 frames from frame(), one blank and one holding a geo URI. It then hands the
 * scanner's result back, and the map must be centred on that point.
 */
package com.ralsaria.smma

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceView
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The "scanQRAction" button, the camera permission, QRCodeScanningActivity and the scanned link. */
@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    @get:Rule val app = AppRun()

    /** A camera preview frame (NV21) of the size the camera reports, showing the QR code of [text] on white. */
    private fun frame(text: String?, width: Int, height: Int): ByteArray {
        // NV21 is a luma plane of width×height bytes followed by chroma half that size; 0xFF is
        // white luma and 0x80 is neutral chroma, so 640×480 gives 307200 + 153600 = 460800 bytes.
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 0xFF.toByte() else 0x80.toByte() }
        if (text != null) {
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height)
            // The square code, height pixels a side, is centred across the width: at 640×480 it
            // starts at column 80.
            val left = (width - height) / 2
            // Only luma bytes are written, with dark modules set to 0, so the chroma stays
            // neutral.
            for (y in 0 until height) for (x in 0 until height) if (code[x, y]) frame[y * width + left + x] = 0
        }
        return frame
    }

    @Test
    fun scanButtonAsksForTheCameraThenScansAQrCodeAndShowsItsPlace() {
        val activity = FavouriteActions.startWithFavourite(app, "scanQRAction")
        FavouriteActions.clickAction(activity, "scanQRAction")
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)

        // the user allowed the camera, and taps the button again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        FavouriteActions.clickAction(activity, "scanQRAction")
        val started = shadowOf(activity).nextStartedActivityForResult
        // The count is read after both clicks and is 1, so the click refused for lack of
        // permission did not count a scan.
        assertEquals(1, activity.prefs.getInt("numQRscans", 0))

        val scanner = Robolectric.buildActivity(QRCodeScanningActivity::class.java, started.intent).setup().get()
        // the preview surface comes up, and the camera delivers frames
        val preview = scanner.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as SurfaceView
        val holder = shadowOf(preview).fakeSurfaceHolder
        // The test fires surfaceCreated itself, and the preview check below depends on it.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val camera = QRCodeScanningActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scanner) as Camera
        assertTrue(shadowOf(camera).isPreviewing)
        val size = camera.parameters.previewSize

        // a frame without a code is passed over; the next one, with the code, ends the scan
        shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height))
        assertFalse(scanner.isFinishing)
        shadowOf(camera).invokePreviewCallback(frame("geo:46.95,7.44", size.width, size.height))
        assertTrue(scanner.isFinishing)
        assertTrue(shadowOf(camera).isReleased)
        val result = shadowOf(scanner)
        assertEquals(Activity.RESULT_OK, result.resultCode)

        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        // A geo URI puts latitude first, so 7.44 becomes the map's x and 46.95 its y.
        assertEquals(7.44f, activity.mapView.center.x, 0.001f)
        assertEquals(46.95f, activity.mapView.center.y, 0.001f)
    }
}
