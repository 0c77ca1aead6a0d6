package com.ralsaria.smma

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Shows the camera preview and decodes each preview frame as a QR code. The first decoded text is
 * returned with RESULT_OK in the "code" extra. Without a camera, or when the user goes back, the
 * result is RESULT_CANCELED with no data.
 */
class QRCodeScanningActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preview = SurfaceView(this)
        preview.holder.addCallback(this)
        setContentView(preview)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // open() gives the first back-facing camera, or null if the device has none.
        val cam = Camera.open() ?: return finish()
        camera = cam
        cam.setDisplayOrientation(90)
        cam.setPreviewDisplay(holder)
        cam.setPreviewCallback(this)
        cam.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        releaseCamera()
    }

    /** Frames come in the default NV21 format, whose first width × height bytes are the luminance. */
    override fun onPreviewFrame(data: ByteArray, cam: Camera) {
        val size = cam.parameters.previewSize
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // No QR code in this frame: wait for the next one.
            return
        }
        releaseCamera()
        setResult(RESULT_OK, Intent().putExtra("code", text))
        finish()
    }

    private fun releaseCamera() {
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
    }
}
