/*
 * Draws overlays on top of a MapView: a centre crosshair, a temporary scale bar with zoom and
 * level labels, a route-move target ring, a large level label, and a grey mask outside a square
 * region. All geometry is read from mapView during onDraw. A single Paint is reused, so each
 * section sets its own style, colour and width before drawing. The scale bar appears after
 * showScaleBar is called and hides itself through a main-thread Handler three seconds after the
 * last frame that drew it.
 */
package com.ralsaria.mapslibrary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.View

class MapOverlayView(mapView: MapView, context: Context) : View(context) {
    var mapView: MapView = mapView
    private var scaleBarVisible: Boolean = false

    var drawCenterCrossPath: Boolean = true

    private val hideDelayMillis: Long = 3000L

    private val paint: Paint = Paint()
    /**
     * Scales a length in layout units by mapView.pixelScale. The fields below call this during
     * construction, so mapView must already be assigned, and those sizes keep the pixelScale in
     * effect at that moment.
     */
    private fun toPixels(value: Float): Float {
        return value * mapView.pixelScale
    }
    private val strokeWidth: Float = toPixels(2F)

    private val crossRadius = toPixels(8F)
    private var crossTickLength = toPixels(4F)

    private val handler = Handler(Looper.getMainLooper())
    private val hideScaleRunnable = Runnable {
        hideScaleBar()
    }

    private fun hideScaleBar() {
        scaleBarVisible = false
        invalidate()
    }

    /**
     * Only sets the flag and requests a redraw. postInvalidate lets this be called from any
     * thread, and the hide timer is started in onDraw rather than here.
     */
    fun showScaleBar() {
        scaleBarVisible = true
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // draw crosspath
        if (drawCenterCrossPath) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = Color.argb(153, 0, 0, 0)
            // The crosshair is a circle at the view centre with four ticks pointing outward from
            // its edge. For example, radius 8 plus tick 4 reaches 12 units from the centre.
            val posX = width / 2f
            val posY = height / 2f
            canvas.drawCircle(posX, posY, crossRadius, paint)
            canvas.drawLine(
                posX + crossRadius,
                posY,
                posX + crossRadius + crossTickLength,
                posY,
                paint
            )
            canvas.drawLine(
                posX - crossRadius,
                posY,
                posX - crossRadius - crossTickLength,
                posY,
                paint
            )
            canvas.drawLine(
                posX,
                posY + crossRadius,
                posX,
                posY + crossRadius + crossTickLength,
                paint
            )
            canvas.drawLine(
                posX,
                posY - crossRadius,
                posX,
                posY - crossRadius - crossTickLength,
                paint
            )
        }

        // draw scale
        if (scaleBarVisible) {
            // Each frame that draws the bar clears every pending callback and restarts the 3 s
            // timer. The bar therefore stays visible while redraws continue and hides 3 s after
            // the last one.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(hideScaleRunnable, hideDelayMillis)

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = Color.argb(153, 0, 0, 0)
            // Takes the current tile position shifted one tile in x and converts it to lon/lat.
            // Its distance in meters to mapView.center feeds the width estimate below.
            val tilePoint = PointF(
                (mapView.tileX + mapView.inTileX) + 1,
                mapView.tileY + mapView.inTileY.toFloat()
            )
            val lonLat =
                GeoUtils.tileToLonLat(tilePoint, mapView.projection, mapView.level)
            val tileDistance = GeoUtils.distanceMeters(lonLat, mapView.center)
            // The ground width of the view is width times tileDistance, divided by level.pixelsx
            // and zoomScale, then multiplied by scaleCorr and userZoom.
            val widthMeters = width *
                    tileDistance / mapView.level.pixelsx / mapView.zoomScale * mapView.level.scaleCorr *
                    mapView.userZoom
            // pick a round scale length that fits the screen width
            val scaleMeters = if (widthMeters > 550000.0f) {
                500000.0f
            } else if (widthMeters > 110000.0f) {
                100000.0f
            } else if (widthMeters > 55000.0f) {
                50000.0f
            } else if (widthMeters > 22000.0f) {
                20000.0f
            } else if (widthMeters > 11000.0f) {
                10000.0f
            } else if (widthMeters > 5500.0f) {
                5000.0f
            } else if (widthMeters > 2200.0f) {
                2000.0f
            } else if (widthMeters > 1100.0f) {
                1000.0f
            } else if (widthMeters > 550.0f) {
                500.0f
            } else if (widthMeters > 220.0f) {
                200.0f
            } else if (widthMeters > 110.0f) {
                100.0f
            } else if (widthMeters > 55.0f) {
                50.0f
            } else {
                20.0f
            }
            // Steps of 1000 or more are shown in kilometres. For example, 2000 gives "2 km" and
            // 500 gives "500 m".
            val scaleLabel =
                if (scaleMeters >= 1000.0f) (scaleMeters / 1000.0f).toInt().toString() + " km" else scaleMeters.toInt()
                    .toString() + " m"
            val left = toPixels(15F)
            val top = toPixels(20F)
            // Bar length in pixels is the step's share of widthMeters. For example, 2000 out of
            // 3000 gives two thirds of the view width.
            val barLength = width * scaleMeters / widthMeters
            // A 32-unit stroke centred at top+16 acts as a translucent grey box from top to
            // top+32, extended 3 units past each end of the bar.
            paint.strokeWidth = toPixels(32F)
            paint.color = Color.argb(153, 178, 178, 178)
            canvas.drawLine(
                left - toPixels(3F),
                top + toPixels(16F),
                left + barLength + toPixels(3F),
                top + toPixels(16F),
                paint
            )
            paint.color = Color.argb(153, 0, 0, 0)
            paint.strokeWidth = toPixels(2F)
            canvas.drawLine(
                left,
                top + toPixels(18F),
                left,
                top + toPixels(29F),
                paint
            ) // vertical  left
            canvas.drawLine(
                left,
                top + toPixels(29F),
                left + barLength,
                top + toPixels(29F),
                paint
            ) // horiz line
            canvas.drawLine(
                left + barLength,
                top + toPixels(29F),
                left + barLength,
                top + toPixels(18F),
                paint
            ) // vertical right
            paint.textSize = toPixels(16F)
            paint.textAlign = Paint.Align.LEFT
            // Labels are drawn with fill plus a thin stroke, all on the baseline top+14: the
            // distance is left-aligned, the zoom centred and the level right-aligned.
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.strokeWidth = toPixels(1F)
            canvas.drawText(scaleLabel, left, top + toPixels(14F), paint)
            paint.textAlign = Paint.Align.CENTER
            // zoomScale is shown as a truncated percentage. For example, 1.255 gives "125%".
            canvas.drawText(
                (100.0f * mapView.zoomScale).toInt().toString() + "%",
                left + barLength / 2.0f,
                top + toPixels(14F),
                paint
            )
            paint.textAlign = Paint.Align.RIGHT
            val levelString = mapView.level.levelString
            // A userZoom below 0.9 prefixes the level string with "2x".
            canvas.drawText(
                if (mapView.userZoom < 0.9) "2x $levelString" else levelString,
                left + barLength,
                top + toPixels(14F),
                paint
            )
        }

        // The route-move marker sits at routeMoveCoor in the route colour: a ring of radius 35
        // units with four 15-unit ticks pointing inward from it. It is drawn only when both flags
        // are set.
        if (mapView.routeMove && mapView.routeMoveAllowed) {
            val routeMoveCoor = mapView.routeMoveCoor
            paint.color = mapView.routeColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = toPixels(10F)
            val dist = toPixels(35F)
            val len = toPixels(15F)
            val xc = routeMoveCoor.x
            val yc = routeMoveCoor.y
            canvas.drawCircle(xc, yc, dist, paint)
            canvas.drawLine(xc - dist, yc, xc - dist + len, yc, paint) // left
            canvas.drawLine(xc + dist - len, yc, xc + dist, yc, paint) // right
            canvas.drawLine(xc, yc - dist, xc, yc - dist + len, paint) // top
            canvas.drawLine(xc, yc + dist - len, xc, yc + dist, paint) // bottom
        }

        if (mapView.mapBuffer != null && mapView.showMapScaleInfo) {
            val levelString = mapView.level.levelString
            val xpos = width / 2.0f
            val ypos = height / 6.0f
            paint.style = Paint.Style.FILL
            paint.color = Color.BLACK
            // The text size is in raw pixels, not passed through toPixels.
            paint.textSize = 100f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(levelString, xpos, ypos, paint)
        }

        val mapBuffer = mapView.mapBuffer
        // Whenever mapBuffer reports an availableLevel, everything outside GeoUtils.getSquareRect
        // is dimmed with a translucent grey fill.
        if (mapBuffer != null && mapBuffer.availableLevel != null) {
            val paintOverlay = Paint()
            paintOverlay.color = Color.argb(0xb2, 150, 150, 150)
            paintOverlay.style = Paint.Style.FILL
            val fullLink: RectF = RectF(0.0F, 0.0F, width.toFloat(), height.toFloat())
            val innerRec = GeoUtils.getSquareRect(mapView)
            val innerRect: RectF = RectF(
                innerRec.left,
                innerRec.top,
                innerRec.right,
                innerRec.bottom
            )

            val path: Path = Path()

            // grey out everything outside the inner rectangle
            path.addRect(fullLink, Path.Direction.CW)
            // The opposite direction makes the inner rectangle a hole under the default winding
            // fill rule, so only the surround is painted.
            path.addRect(innerRect, Path.Direction.CCW)
            canvas.drawPath(path, paintOverlay)
        }

    }

}
