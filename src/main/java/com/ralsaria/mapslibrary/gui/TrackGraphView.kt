/*
 * Draws an elevation profile for a Track and lets the user scrub along it to move the map.
 * bindTrack must run first: it stores the track and activity, builds the cumulative distance and
 * altitude arrays, and sets the highlighted point. onDraw then scales those arrays to the view,
 * drawing the filled profile, steep-slope strokes, part breaks, distance ticks, labels and
 * per-point bit overlays. onTouchEvent maps a touch x to a track index, then re-centres or shifts
 * the map and rebinds through selectIndex. pendingCenterIndex carries a touched index into the
 * next bindTrack, which moves the map centre there.
 */
package com.ralsaria.mapslibrary.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import app.data.Track
import app.ui.TrackEditFragment
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.ColorRes
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.SrtmElevation
import app.util.ColorResolver
import kotlin.math.abs
import kotlin.math.roundToInt

class TrackGraphView : View {
	lateinit var track : Track
	private var centerPoint : PointF? = null
	private lateinit var distances : DoubleArray
	private lateinit var values : DoubleArray
	lateinit var mainActivity : MapActivity
	private lateinit var trackFragment : TrackEditFragment
	/**
	 * Kept above zero because onDraw and onTouchEvent divide by it.
	 */
	private var distanceSum : Double = 1e-11
	/**
	 * -1.0 means no point is highlighted; onDraw skips the highlight when this or targetDistance
	 * is -1.0.
	 */
	private var targetValue : Double = 0.0
	var targetDistance : Double = 0.0
	var targetIndex : Int = 0
	private var minAltitude : Double = 0.0
	private var maxAltitude : Double = 0.0
	private val paint = Paint()
	private val elevationSource = DhmTileCache
	private val graphStyle = SrtmElevation
	/**
	 * Index from the previous touch event, so a move that stays on the same index returns early
	 * without rebinding.
	 */
	private var lastTouchIndex : Int = -1
	/**
	 * Colors for the strip along the top edge; onDraw reads indices 0 through 12, so a non-empty
	 * list needs at least 13 entries.
	 */
	var weatherFlow : MutableList<Int> = mutableListOf()

	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	/**
	 * Rebinds the current track without using the map centre, so the touched index becomes both
	 * the details index and the highlighted point.
	 */
	private fun selectIndex(index: Int) {
		bindTrack(track, mainActivity, trackFragment, false, index, index)
	}

	/**
	 * Recomputes all graph data and selects a target index. With fromMapscreen and a ready map
	 * buffer, the target comes from the track point nearest the map centre; otherwise
	 * indexOnTimeout, when given, is used. Returns early while the view is not VISIBLE or when the
	 * track has fewer than two points, leaving earlier data in place.
	 */
	fun bindTrack(
		aTrack: Track,
		mainActivity: MapActivity,
		trackFragment: TrackEditFragment,
		fromMapscreen: Boolean = true,
		updateIndex: Int? = null,
		indexOnTimeout: Int? = null
	) {
		if (visibility != VISIBLE) return
		if (aTrack.trackPoints.size < 2) return
		this.track = aTrack
		this.mainActivity = mainActivity
		this.trackFragment = trackFragment
		if (fromMapscreen && mainActivity.mapView.mapBufferIsReady()) {
			centerPoint = mainActivity.mapView.center
			val nearestBearing = aTrack.findNearestTrackPoint(centerPoint!!)
			// Any bearing below 50 keeps the centre match; a null result, or any other value,
			// drops it and falls back to index 0.
			if (nearestBearing == null || !(nearestBearing.bearing < 50)) {
				targetIndex = 0
				centerPoint = null
			} else {
				// The target is one before nearestIndex; when nearestIndex is 0, targetIndex keeps
				// its previous value.
				if (aTrack.nearestIndex != 0) {
					targetIndex = aTrack.nearestIndex - 1
				}
			}
		} else
			centerPoint = null
		// indexOnTimeout applies only when no map-centre match was made.
		if (indexOnTimeout != null && centerPoint == null) {
			targetIndex = indexOnTimeout
		}
		if (updateIndex != null) {
			trackFragment.updateTrackDetails(updateIndex)
		}
		this.trackFragment = trackFragment
		val trackPoints = aTrack.trackPoints
		distances = DoubleArray(trackPoints.size)
		values = DoubleArray(trackPoints.size)
		targetValue = (-1.0)
		targetDistance = (-1.0)
		// Starts just above zero. The first point is measured against itself, so distances[0]
		// stays at this tiny value instead of exactly 0.
		distanceSum = 1e-10
		// Start values chosen so that the first real positive altitude replaces the minimum; the
		// maximum never goes below 0.
		minAltitude = 10000.0
		maxAltitude = 0.0
		var prevPoint : PointF? = null
		var i = 0
		for (idx in trackPoints.indices) {
			val trackPoint = trackPoints[idx]
			val coor = trackPoint.coor
			// The first point becomes its own predecessor, so it adds no distance.
			if (prevPoint == null) {
				prevPoint = trackPoint.coor
			}
			distanceSum += GeoUtils.distanceMeters(coor, prevPoint).toDouble()
			distances[i] = distanceSum
			var altitude = trackPoint.elevation
			// An elevation of 0 counts as missing and is looked up from the tile cache. The point
			// stores 0 if the lookup gives -1000 or less, but values[i] still receives the
			// looked-up number.
			if (altitude == 0f) { // todo what about actual altitude 0?
				altitude = DhmTileCache.getAltitude(trackPoint.coor, true)
				trackPoint.elevation = if (altitude > -1000) altitude else 0f
			}
			val a = altitude.toDouble()
			values[i] = a
			// Only one branch can match for a given index: the centre-based target when a centre
			// was matched, otherwise the indexOnTimeout point.
			if (centerPoint != null && idx == targetIndex) {
				targetValue = a
				targetDistance = distanceSum
				val trackPointsSize = aTrack.trackPoints.size
				if (targetIndex >= 0 && targetIndex < trackPointsSize) {
					trackFragment.updateTrackDetails(targetIndex)
				}
			} else if (indexOnTimeout != null && (centerPoint == null && idx == indexOnTimeout)) {
				targetValue = a
				targetDistance = distanceSum
				trackFragment.updateTrackDetails(indexOnTimeout)
			}
			// Only positive altitudes can lower the minimum. If none is positive, minAltitude
			// is set to maxAltitude after the loop.
			if (altitude > 0 && a < minAltitude) {
				minAltitude = a
			}
			if (a > maxAltitude) {
				maxAltitude = a
			}
			prevPoint = trackPoint.coor
			i++
		}
		// Covers a track with no positive altitude, where the minimum would still be 10000.
		if (minAltitude > maxAltitude) {
			minAltitude = maxAltitude
		}
		Log.v("smma", this.toString())
		invalidate()
		// A zero timestamp on the last point means times are missing, so they are estimated before
		// the info view and the time label use them.
		if (aTrack.trackPoints.last().timestamp == 0L) {
			aTrack.estimateTimestamps()
		}
		if (mainActivity.isRoutePlanning) {
			trackFragment.updateTrackInfoWebView(0)
		} else {
			trackFragment.updateTrackInfoWebView(targetIndex)
		}
		// Consumes an index left by onTouchEvent by centring the map on it. Skipped for timeout
		// rebinds, and kept for later while the index is out of range.
		if (pendingCenterIndex != -1 && indexOnTimeout == null && aTrack.trackPoints.isNotEmpty()) {
			if (pendingCenterIndex < aTrack.trackPoints.size) {
				mainActivity.mapView.center = aTrack.trackPoints[pendingCenterIndex].coor
				pendingCenterIndex = -1
			}
		}
	}

	/**
	 * Does nothing until bindTrack has stored the activity. Later layers draw over earlier ones,
	 * so the order of the sections below decides what stays visible.
	 */
	override fun onDraw(canvas: Canvas) {
		if (!this::mainActivity.isInitialized) {
			return
		}
		val textColor = ColorResolver.resolveColor(mainActivity, ColorRes.TEXT)
		paint.color = if (GeoUtils.isDarkTheme(mainActivity)) Color.BLACK else Color.TRANSPARENT
		paint.style = Paint.Style.FILL
		canvas.drawPaint(paint)
		if (track == null) return
		if (distances.size < 2) return

		val viewWidth = width
		val viewHeight = height
		val horizontalMargin = GeoUtils.dpToPx(17f, context).toInt()
		// Baseline of the graph in pixels: everything above the 17 dp bottom band, which holds the
		// text labels.
		val verticalMargin = viewHeight - horizontalMargin
		val verticalMarginDouble = verticalMargin.toDouble()
		// The vertical range is at least distanceSum / 20 so flat tracks are not stretched. For
		// example, a 1000 m track between 200 and 230 m gives 33 against 50, so 50 is used.
		val verticalElevationRange = (maxAltitude - minAltitude) * 1.1
		val minimumVerticalRange = distanceSum / 20.0
		val verticalScaleRange = if (verticalElevationRange < minimumVerticalRange)
			minimumVerticalRange else
			verticalElevationRange

		val areaColor = ColorResolver.resolveColor(context, ColorRes.GRAPH_FILL)
		paint.color = areaColor
		paint.style = Paint.Style.FILL
		val sourcePath = Path()
		sourcePath.moveTo(0f, verticalMarginDouble.toFloat())
		var lastIntX = -1
		// Fill path: a point that rounds to the same or an earlier pixel column as the last kept
		// one is skipped. Heights are clamped to at least 2 px above the baseline so flat
		// stretches stay visible.
		for (i in distances.indices) {
			var xProgressValue = viewWidth.toDouble() * distances[i] / distanceSum
			var pointX = xProgressValue.roundToInt()
			if (pointX <= lastIntX)
				continue
			lastIntX = pointX
			val altitudeOffset = verticalMarginDouble * (values[i] - minAltitude) / verticalScaleRange
			val elevationLevel = verticalMargin - altitudeOffset.roundToInt()
			val lowestAllowedElevationLevel = verticalMargin - 2
			val quantizedElevationLevel = if (elevationLevel >= lowestAllowedElevationLevel)
				lowestAllowedElevationLevel else
				elevationLevel
			sourcePath.lineTo(pointX.toFloat(), quantizedElevationLevel.toFloat())
		}
		sourcePath.lineTo(viewWidth.toFloat(), verticalMarginDouble.toFloat())
		sourcePath.close()
		canvas.drawPath(sourcePath, paint)

		// A stored value above 200 selects a slope threshold of 0.3, otherwise 0.12. The default
		// 262 gives 0.3.
		val steepnessGradeQuarterRubik = mainActivity.prefs.getInt(context.getString(AppStrings.PREF_SLOPE_THRESHOLD), 262)
		val significantSlopeThreshold = if (steepnessGradeQuarterRubik > 200) 0.3 else 0.12

		paint.color = Color.RED
		paint.style = Paint.Style.STROKE
		var priorElevationLevel = verticalMarginDouble.toFloat()
		paint.strokeWidth = 6f

		var previousCumulativeDistanceFloat = distances[0]
		val fallbackAltitude = track.trackPoints[0].elevation
		var pointX = -1.0f
		var priorAltitude = fallbackAltitude

		// Red strokes mark steep stretches. Slope is rise over run in metres, so 5 m up over 20 m
		// gives 0.25, which is drawn with the 0.12 threshold but not with 0.3. Each stroke starts
		// at the previous point's x and height.
		for (i in distances.indices.drop(1)) {
			val cumulativeDistanceFloat = distances[i]
			val altitude = track.trackPoints[i].elevation
			val horizontalDistanceFromStart = cumulativeDistanceFloat
			val currentX = (viewWidth.toDouble() * horizontalDistanceFromStart / distanceSum).roundToInt()
			val altitudeOffset = verticalMarginDouble * (values[i] - minAltitude) / verticalScaleRange
			var elevationLevel = verticalMargin - altitudeOffset.roundToInt()
			val xSpan = cumulativeDistanceFloat - previousCumulativeDistanceFloat

			// Two points at the same cumulative distance have no slope and are skipped, which
			// avoids dividing by zero.
			if (xSpan.toFloat() != 0.0f) {
				val altitudeChange = altitude - priorAltitude
				val slope = altitudeChange / xSpan
				val steepnessAbsolute = abs(slope)
				if (steepnessAbsolute > significantSlopeThreshold) {
					var upperBound = verticalMargin - 2
					if (elevationLevel < upperBound) {
						upperBound = elevationLevel
					}
					canvas.drawLine(pointX, priorElevationLevel, currentX.toFloat(), upperBound.toFloat(), paint)
					elevationLevel = upperBound
				}
			}
			priorElevationLevel = elevationLevel.toFloat()
			pointX = currentX.toFloat()

			previousCumulativeDistanceFloat = cumulativeDistanceFloat
			priorAltitude = altitude
		}
		paint.color = areaColor
		paint.style = Paint.Style.FILL

		// Each point flagged newPart gets a red full-height band from the previous point's x to
		// its own, drawn only when the two round to different pixels.
		for (i in 1 until distances.size - 1)
			if (track.trackPoints[i].newPart) {
				val firstIntValue =
					((distances[i - 1] * viewWidth) / distanceSum).roundToInt()
				val secondIntValue =
					((distances[i] * viewWidth) / distanceSum).roundToInt()
				if (firstIntValue != secondIntValue) {
					val softEdge = Path()
					paint.color = Color.RED
					paint.style = Paint.Style.FILL
					paint.strokeWidth = 2f
					softEdge.moveTo(firstIntValue.toFloat(), verticalMargin.toFloat())
					softEdge.lineTo(firstIntValue.toFloat(), 0f)
					softEdge.lineTo(secondIntValue.toFloat(), 0f)
					softEdge.lineTo(secondIntValue.toFloat(), verticalMargin.toFloat())
					softEdge.close()
					canvas.drawPath(softEdge, paint)
				}
			}
		paint.color = Color.LTGRAY
		paint.style = Paint.Style.STROKE
		paint.strokeWidth = GeoUtils.dpToPx(1f, context)
		// Tick spacing grows with length. For example, 12000 m uses 1000 m steps and draws ticks
		// at 1000 through 11000. Tracks of 10 m or less get no ticks.
		val retreatingDistanceZoom = distanceSum
		var distanceFrontier: Int
		if (retreatingDistanceZoom > 20000.0)
			distanceFrontier = 5000
		else if (retreatingDistanceZoom > 1500.0)
			distanceFrontier = 1000
		else if (retreatingDistanceZoom > 150.0)
			distanceFrontier = 100
		else
			distanceFrontier = 10
		var meterMarker = distanceFrontier
		if (retreatingDistanceZoom > 10.0) {
			while (meterMarker < retreatingDistanceZoom) {
				val markerXValue = viewWidth * meterMarker / distanceSum
				val markerX = markerXValue.roundToInt()
				canvas.drawLine(markerX.toFloat(), 0.0f, markerX.toFloat(), verticalMargin.toFloat(), paint)
				meterMarker += distanceFrontier
			}
		}

		// Draw highlight
		if (targetValue != -1.0 && targetDistance != -1.0 && !mainActivity.mapView.adjustImagesForPDF) {
			paint.color = Color.GRAY
			paint.style = Paint.Style.STROKE
			paint.strokeWidth = GeoUtils.dpToPx(1.5f, mainActivity)
			val highlightDistance = targetDistance
			var highlightXValue = viewWidth * highlightDistance / distanceSum
			var highlightX = highlightXValue.roundToInt()
			val altitudeDifference = targetValue - minAltitude
			val dotYValue = verticalMarginDouble * altitudeDifference / verticalScaleRange
			val dotY = verticalMargin - dotYValue.roundToInt()
			val topBound = verticalMargin - 2
			val boxCenterY = if (dotY >= topBound) topBound else dotY
			canvas.drawCircle(highlightX.toFloat(), boxCenterY.toFloat(), GeoUtils.dpToPx(4f, context), paint)

			// The value box is clamped so it stays inside the view, and it moves 3.5 text heights
			// down when it would leave the top edge.
			if (mainActivity.getAppKey() == "SPM") {
				if (viewWidth - highlightX < paint.textSize * 2)
					paint.textAlign = Paint.Align.RIGHT
				else if (highlightX < paint.textSize * 2)
					paint.textAlign = Paint.Align.LEFT
				paint.textSize = GeoUtils.dpToPx(12f, context)
				// place the label above the dot, or below it when there is no room at the top
				var textAndBoxY = boxCenterY - paint.textSize * 2
				if (textAndBoxY < paint.textSize) {
					textAndBoxY += paint.textSize * 3.5f
				}
				paint.style = Paint.Style.FILL
				paint.color = Color.argb(64, 132, 193, 255)
				val boxHalfWidth = GeoUtils.dpToPx(26f, context)
				if (highlightX < boxHalfWidth) highlightX = boxHalfWidth.toInt()
				if (highlightX > viewWidth - boxHalfWidth) highlightX = viewWidth - boxHalfWidth.toInt()
				val boxRect = RectF(
					highlightX - boxHalfWidth, textAndBoxY - GeoUtils.dpToPx(13f, context),
					highlightX + boxHalfWidth, textAndBoxY + GeoUtils.dpToPx(15f, context)
				)
				canvas.drawRoundRect(boxRect, GeoUtils.dpToPx(5f, context), GeoUtils.dpToPx(5f, context), paint)

				paint.textAlign = Paint.Align.CENTER
				paint.color = textColor
				canvas.drawText(targetValue.roundToInt().toString() + "m", highlightX.toFloat(), textAndBoxY, paint)
				// The elapsed time up to targetIndex is pause-adjusted. With a routeDate it is
				// shown as a clock time offset from that date; otherwise, for example, 125 minutes
				// shows as "2h 05".
				if (track.trackPoints.last().timestamp > 0 && track.trackPoints.size > targetIndex) {
					val unadjustedDuration =
						(track.trackPoints[targetIndex].timestamp -
								track.trackPoints[0].timestamp) / 1000.0
					val trackTimeSecs =
						track.getPauseAdjustedTime(mainActivity, targetIndex, unadjustedDuration)
					var finishTimeText = ""
					if (mainActivity.mapView.routeDate != null) {
						val trackFinishCalendar = mainActivity.mapView.routeDate
						if (trackFinishCalendar != null) {
							val timeText = GeoUtils.formatTimeWithOffset(trackFinishCalendar, (trackTimeSecs / 60.0).roundToInt())
							if (timeText != null) {
								finishTimeText = timeText
							}
						}
					} else {
						val totalMinutes = (trackTimeSecs / 60.0).roundToInt()
						val hours = totalMinutes / 60
						val minutes = totalMinutes % 60
						var minutesText = ""
						if (minutes < 10) {
							minutesText = "0"
						}
						minutesText += minutes.toString()
						finishTimeText = "${hours}h $minutesText"
					}
					canvas.drawText(finishTimeText, highlightX.toFloat(), textAndBoxY + paint.textSize * 1.0f, paint)

				}
			}
		}

		paint.textAlign = Paint.Align.LEFT
		paint.style = Paint.Style.FILL
		paint.color =
			if (mainActivity.mapView.adjustImagesForPDF) {
				Color.BLACK
			} else {
				textColor
			}
		paint.textSize = GeoUtils.dpToPx(12f, context)
		canvas.drawText(
			minAltitude.roundToInt().toString() + "",
			0f,
			(height - GeoUtils.dpToPx(5f, context)),
			paint
		)
		// The maximum label sits at the profile's top, but never lower than 18 dp above the
		// baseline, so it cannot overlap the minimum label.
		val minVerticalElevationMarginRange = maxAltitude - minAltitude
		val maxVerticalElevationGuideDrawingCoor =
			minVerticalElevationMarginRange * verticalMarginDouble / verticalScaleRange
		var maxVerticalElevationGuideDrawingY =
			verticalMargin - maxVerticalElevationGuideDrawingCoor.roundToInt()
		val distanceTopElevationGuideAndAxis =  (verticalMarginDouble - GeoUtils.dpToPx(18f, context)).toInt()
		if (maxVerticalElevationGuideDrawingY > distanceTopElevationGuideAndAxis) {
			maxVerticalElevationGuideDrawingY = distanceTopElevationGuideAndAxis
		}
		canvas.drawText(maxAltitude.roundToInt().toString() + "",
			0f, ( maxVerticalElevationGuideDrawingY + GeoUtils.dpToPx(3f, context)),
			paint)

		paint.textAlign = Paint.Align.RIGHT

		// Below 1000 m the label shows whole metres, otherwise kilometres. For example, 1234.6 m
		// rounds to 1235 and shows as "1.235 km".
		var distanceLabel = "" + distanceSum.roundToInt()
		val retreatingDistance = distanceSum
		if (retreatingDistance < 1000) {
			distanceLabel += " m"
		} else {
			distanceLabel = "" + (distanceSum.roundToInt() / 1000f) + " km"
		}
		canvas.drawText(distanceLabel, viewWidth.toFloat(), (height - GeoUtils.dpToPx(5f, context)),
			paint)

		val TRACK_FLAG_USED_COLOURS = 4

		// Speed overlay, drawn 12 px above the profile, for segments where both ends have bit
		// 0b0100 or 0b1000 set. Bit 0b0100 alone maps to SPEED_MID, 0b1000 alone to SPEED_LOW, and
		// both to SPEED_HIGH.
		if (track.bitsAvailable and TRACK_FLAG_USED_COLOURS != 0) {
			paint.style = Paint.Style.STROKE
			paint.strokeWidth = 8.0f
			paint.strokeCap = Paint.Cap.ROUND
			paint.isAntiAlias = true

			for (i in 1 until track.trackPoints.size) {
				val currentColor = track.trackPoints[i].bits
				val previousColor = track.trackPoints[i-1].bits
				if ((currentColor and 0b1100) == 0b0000 || (previousColor and 0b1100) == 0) continue

				val colorBits = (if (currentColor and 0b0100 != 0) 0b10 else 0) + if (currentColor and 0b1000 != 0) 0b01 else 0
				val sessionColor = when (colorBits) {
					0b01 -> ColorResolver.resolveColor( context, ColorRes.SPEED_LOW)
					0b10 -> ColorResolver.resolveColor( context, ColorRes.SPEED_MID)
					0b11 -> ColorResolver.resolveColor( context, ColorRes.SPEED_HIGH)
					else -> continue
				}

				val x1 = ((viewWidth.toDouble() * distances[i-1]) / distanceSum).toFloat()
				val y1 = (values[i-1] - minAltitude).toFloat()
				val x2 = ((viewWidth.toDouble() * distances[i]) / distanceSum).toFloat()
				val y2 = (values[i] - minAltitude).toFloat()

				paint.color = sessionColor
				canvas.drawLine(x1, (verticalMarginDouble - verticalMargin.toFloat()*y1/verticalScaleRange - 12.0f).toFloat(), x2, (verticalMarginDouble - verticalMargin.toFloat()*y2/verticalScaleRange-12.0f).toFloat(), paint)
			}
		}
		if (weatherFlow.isNotEmpty()) {
			val segmentW = viewWidth / 12f
			val segmentH = GeoUtils.dpToPx(2f, mainActivity)
			var oldX = 0f
			var oldY = 0f
			// Thirteen positions from 0 to 12 give twelve segments across the width, each colored
			// by its end entry.
			for (i in 0..12) {
				val x = (i * segmentW)
				val y = GeoUtils.dpToPx(1f, mainActivity)
				paint.color = weatherFlow[i]
				paint.strokeWidth = segmentH
				if (i > 0) {
					paint.color = weatherFlow[i]
					canvas.drawLine(oldX, oldY, x, y, paint)
				}
				oldX = x
				oldY = y
			}
		}

		val markerBarWidth = GeoUtils.dpToPx(2f, mainActivity)
		val markerBarY = verticalMarginDouble.toFloat() - markerBarWidth / 2
		paint.color = ColorResolver.resolveColor(mainActivity, ColorRes.TRACK_MARK)

		paint.strokeWidth = markerBarWidth

		var recentMarkerX = 0.0f
		var recentMarkerY = verticalMarginDouble.toFloat()
		// A marker bar runs along the bottom between consecutive points that both have bit 0b0010
		// set. recentMarkerY is updated on every point, so each bar is horizontal.
		for (i in 0 until track.trackPoints.size) {
			val markerXValue = viewWidth.toDouble() * distances[i] / distanceSum
			val markerX = markerXValue.toFloat()
			if (track.trackPoints[i].bits and 0b0010 != 0) {
				if (i > 0) {
					if (track.trackPoints[i - 1].bits and 0b0010 != 0) {
						if (track.trackPoints[i].bits and 0b0010 != 0) {
							canvas.drawLine(recentMarkerX, recentMarkerY, markerX, markerBarY, paint)
						}
					}
				}
			}
			recentMarkerX = markerX
			recentMarkerY = markerBarY
		}

		if (track.trackPoints.size > 4) {
			if (track.bitsAvailable and 0x01 != 0) {
				paint.color = ColorResolver.resolveColor(context, ColorRes.ROUTE_ACCENT)
				paint.strokeWidth = markerBarWidth
				paint.strokeCap = Paint.Cap.ROUND
				paint.style = Paint.Style.STROKE
				paint.isAntiAlias = true

				for (i in 1 until track.trackPoints.size) {
					val currentColor = track.trackPoints[i].bits
					val previousColor = track.trackPoints[i-1].bits
					if ((currentColor and 0b0001) == 0b0001 && (previousColor and 0b0001) == 0b0001) {
						val x1 =
							((viewWidth.toDouble() * distances[i - 1]) / distanceSum).toFloat()
						val x2 =
							((viewWidth.toDouble() * distances[i]) / distanceSum).toFloat()
						val y1 = (values[i - 1] - minAltitude).toFloat()
						val y2 = (values[i] - minAltitude).toFloat()
						canvas.drawLine(x1,
							(verticalMarginDouble - (y1) * verticalMargin.toFloat() / verticalScaleRange - 5.0).toFloat(),
							x2,
							(verticalMarginDouble - verticalMargin.toFloat() * (y2) / verticalScaleRange - 5.0).toFloat(),
							paint)
					}
				}
			}

		}
	}

	/**
	 * Index chosen by touch and waiting to be centred on by bindTrack; -1 means none.
	 */
	private var pendingCenterIndex = -1

	/**
	 * Ignores touches until bindTrack has run. Touch x is scaled to a distance, and the target is
	 * the first index whose cumulative distance is greater. For example, x 300 on a 1000 px view
	 * of a 5000 m track gives 1500 m. A touch past the last distance leaves the index at -1.
	 */
	override fun onTouchEvent(event: MotionEvent): Boolean {
		if (!this::mainActivity.isInitialized || !this::distances.isInitialized) {
			return false
		}
		val absoluteTargetXValue = event.x * distanceSum / width
		var targetXIndex: Int = -1
		for (i in distances.indices) {
			if (distances[i] > absoluteTargetXValue) {
				targetXIndex = i
				break
			}
		}
		// Lifting the finger asks the map to recompute and lets the bottom sheet be dragged again.
		if (event.actionMasked == MotionEvent.ACTION_UP) {
			mainActivity.mapView.recompute(reason = "panning ended in TrackGraphView")
			mainActivity.bottomSheetBehavior.setDraggable(true)
			return true
		}
		if (lastTouchIndex != -1 && lastTouchIndex == targetXIndex) {
			pendingCenterIndex = targetXIndex
			mainActivity.bottomSheetBehavior.setDraggable(true)
			return true
		}
		lastTouchIndex = targetXIndex
		// Stops parent views from taking over the gesture while the user scrubs.
		parent.requestDisallowInterceptTouchEvent(true)
		if (event.actionMasked == MotionEvent.ACTION_DOWN) {
			mainActivity.bottomSheetBehavior.setDraggable(false)
		}
		if (targetXIndex >= 0) {
			pendingCenterIndex = targetXIndex
			val mapViewOffset = mainActivity.mapView.lonLatToPixels(track.trackPoints[targetXIndex].coor)
			val canvasOriginPixel = mainActivity.mapView.lonLatToPixels(mainActivity.mapView.center)
			val distanceOffsetX = canvasOriginPixel.x - mapViewOffset.x
			val distanceOffsetY = canvasOriginPixel.y - mapViewOffset.y
			// When the point is more than 400 px from the map centre, the map is re-centred
			// directly, unless it is recomputing. Otherwise the point is selected, and the map
			// buffer is shifted by the offset times zoomScale instead of being redrawn.
			if ((distanceOffsetX * distanceOffsetX) + (distanceOffsetY * distanceOffsetY) > (400.0f * 400.0f)) {
				if (!mainActivity.mapView.isRecomputing) {
					mainActivity.mapView.center = track.trackPoints[targetXIndex].coor
					mainActivity.bottomSheetBehavior.setDraggable(true)
					return true
				}
			}
			mainActivity.runOnUiThread { selectIndex(targetXIndex) }

			mainActivity.mapView.mapBuffer!!.translationX = mainActivity.mapView.zoomScale * distanceOffsetX
			mainActivity.mapView.mapBuffer!!.translationY = mainActivity.mapView.zoomScale * distanceOffsetY
		}
		return true
	}

	/**
	 * Used by the verbose log in bindTrack to report the computed ranges.
	 */
	override fun toString(): String {
		return	"TrackGraphView{" +
					"distanceSum=" + distanceSum +
					", minAltitude=" + minAltitude +
					", maxAltitude=" + maxAltitude + '}'

	}

}
