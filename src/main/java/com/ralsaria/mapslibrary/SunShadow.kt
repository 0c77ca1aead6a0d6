/*
 * Estimates terrain shadow on a map from the sun's position. computeSunPosition derives azimuth
 * and elevation for a date and a longitude/latitude point, then stores a per-step ray direction
 * and rise that every later shadowLevel call reads, so it must run first. shadowLevel marches a
 * ray from a ground point toward the sun over elevation data and grades how close terrain comes to
 * it. drawShadow samples levels at the four corners of a geographic cell, subdividing while they
 * disagree, and appends segments to the map buffer's temporary overlay. The skip and draw counters
 * keep accumulating across calls.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF
import android.os.Build
import android.util.Log
import java.time.Instant
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.*

/*
* Computation of shadow by sun position, and render on map
 */
object SunShadow {

    // current sun position in decimal degree values
    private var azimuth : Double = 0.0
    // In degrees; a negative value means the sun is below the horizon, which shadowLevel treats as
    // full shadow.
    private var elevation : Double = 0.0

    // normalized offset in lat / lng to add to screen center to get offset on ground according to sun azimuth
    private const val offsetScale = .00022f
    private var offsetEast = 0f
    private var offsetNorth = 0f
    // Metres the ray climbs per unit step: the elevation's tangent times the ground distance of
    // one offset step.
    private var shadowRatio = 0f;

    private const val degToRad = PI / 180.0;

    // counters of skipped and drawn areas of the shadow overlay
    var skipCount = 0
    var drawCount = 0

    private fun julianDay(date: Date): Double {
        // Days since the Unix epoch plus 2440587.5, that epoch's Julian day, so millis 0 gives
        // 2440587.5.
        return date.time / 1000.0 / 86400.0 + 2440587.5
    }

    fun dateFromMillis(millis : Long) : Date {
        // Both branches give a Date holding the same epoch millis; the Calendar path serves API
        // levels below 26.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Date.from(Instant.ofEpochMilli(millis))
        } else {
            // interpret source time as utc
            val sdf = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            sdf.timeInMillis = millis
            sdf.time
        }
    }

    /*
     * Calculates sun position considering a time bias - by simplified astronomical algorithm
     */
    fun computeSunPosition(date: Date, coor: PointF): Pair<String, String> {

        // coor.y is latitude and coor.x longitude, in degrees.
        val lat = coor.y * degToRad

        val millisInDay = 86400000.0
        // Days since J2000; g, q and L are the sun's mean anomaly, mean longitude and ecliptic
        // longitude, and e the obliquity of the ecliptic.
        val d = julianDay(date) - 2451545.0
        val g = (357.528 + 0.9856003 * d) * degToRad
        val q = (280.460 + 0.9856474 * d)
        val L = (q + 1.915 * sin(g) + 0.020 * sin(2 * g)) * degToRad
        val e = ((23.439 - 0.0000004 * d)) * degToRad;

        val ra = atan((cos(e) * sin(L)) / (cos(L))) % PI;
        // atan gives value between -pi/2 and pi/2, while in that case between 0 and 2pi
        val ra2 = if (cos(L) < 0.0) ra + PI else if (cos(e) * sin(L) < 0.0) ra + 2 * PI else ra
        val dec = asin(sin(e) * sin(L))

        val gmttime : Double
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val localTime = Date.from(Instant.ofEpochMilli(date.time)).toInstant().atZone(ZoneOffset.UTC).toLocalTime()
            // Seconds are dropped, so 13:45:59 UTC gives 13.75.
            gmttime = localTime.hour + localTime.minute / 60.0;
        } else {

            // UTC time of day of the date, as whole hours plus the minutes

            val sdf = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            sdf.timeInMillis = date.time

            val realTimeDate = sdf.time
            gmttime = ((realTimeDate.time % millisInDay / 3600000).toInt() +
                     ((realTimeDate.time % 3600000) / 60000.0) / 60.0);
        }

        // Local sidereal time in hours: Greenwich sidereal time from d and the UTC hour, plus
        // longitude over 15, so 30° east adds 2 hours.
        val ra16 = (6.697375 + 0.0657098242 * d + (if (gmttime == 0.0 ) 0.0 else gmttime)  + coor.x / 15.0) % 24
        val ha = ra16 *15 * degToRad - ra2

        // The sun's elevation angle, then its azimuth, both in radians.
        val elevationRad = asin(sin(dec) * sin(lat)
                + cos(dec) * cos(lat) * cos(ha))


        var azimuthRad = asin(-cos(dec) * sin(ha) / cos(elevationRad))
        // asin only spans -π/2..π/2, so a negative cosine-sign term mirrors the angle to π minus
        // it, else a negative angle gains 2π, leaving azimuth in 0..2π from north through east.
        azimuthRad = if (sin(dec) -  sin(elevationRad) * sin(lat) < 0.0) PI - azimuthRad else if (azimuthRad < 0.0) azimuthRad + 2 * PI else azimuthRad

        azimuth = azimuthRad / degToRad;
        elevation = elevationRad / degToRad;

        Log.d("MapAstro", "Sun az=" + azimuth + " ele=" + elevation)

        // An azimuth of 90° moves the ray only east, by offsetScale degrees per step.
        offsetEast = (sin(azimuth * PI / 180) * offsetScale).toFloat()
        offsetNorth = (cos(azimuth * PI / 180) * offsetScale).toFloat()

        val dist = GeoUtils.distanceMeters(coor, PointF(coor.x + offsetEast, coor.y + offsetNorth))
        // At 45° elevation the tangent is 1, so the ray climbs exactly one step's ground distance.
        shadowRatio = (tan(elevation * PI / 180) * dist).toFloat()

        // Truncates toward zero, e.g. 12.9 becomes "12".
        return Pair(azimuth.toInt().toString(), elevation.toInt().toString())
    }

    /*
    * Returns estimated maximum shadow level at given geo location
    * based on a virtual raytracing across all altitude values surrounding location
    */
    fun shadowLevel(y : Float, x : Float, rayHeight : Float, useDhm : Boolean = false) : Int {
        // rayHeight is the starting height in metres; results run from 0, lit, to 3, returned for
        // a sun below the horizon or a ray meeting terrain.
        val altitudeOffsetTolerance = 10000f;
        val maxShadowRadius = 20000f;
        val maxShadowHeight = 8800f;
        var shadowLevel = 0;

        if (this.elevation < 0.0) {
            return 3;
        }

        if (this.elevation > 70) {
            return 0;
        }

        var rx = 0f;
        var ry = 0f;
        var rz = rayHeight;
        var minHeightRatio = 1f;

        var radius  = 0f;
        var step = 1f; // 1 meters steps at start of ray
        while (radius < maxShadowRadius) {
            // Step multipliers grow with distance: 1 up to 150 m, then 4, 8, 16, 32, and 64 beyond
            // 5000 m, giving fewer samples far out.
            step = if (radius > 5000f) 64f
                else if (radius > 1500f) 32f
                else if (radius > 600f) 16f
                else if (radius > 300f) 8f
                else if (radius > 150f) 4f
                else 1f

             rx += offsetEast * step;
             ry += offsetNorth * step;
             rz += shadowRatio * step;

            // Degrees become metres at 111000 per degree on both axes.
            radius = 111000f * sqrt(rx * rx + ry * ry   )
            if (rz > maxShadowHeight) {
                // The smallest clearance ratio so far decides: below 0.052 gives 2, below 0.175
                // gives 1.
                shadowLevel = if (minHeightRatio < 0.052) 2
                    else if (minHeightRatio < 0.175) 1
                    else 0
                return shadowLevel;
            }

            var altitude : Float
            val surfacePoint = PointF(x + rx, y + ry);
            // rz is at most 8800 here, so terrain is sampled on every step.
            if (altitudeOffsetTolerance + 6 >= rz) {
                altitude = if (useDhm) DhmTileCache.getAltitude(surfacePoint, true) else SrtmElevation.getElevation(surfacePoint)
                // Values below -500 mark missing elevation data.
                if (altitude < -500f) {
                    return 0; // assume no shadow as altitude data is not available
                }
                if (altitude >= rz) {
                    return 3; // nearby peak is behind
                }
                // Clearance per metre travelled, e.g. 40 m above ground at 1000 m gives 0.04,
                // which ends as level 2.
                val heightRatio = (rz - altitude) / radius;
                if (heightRatio < minHeightRatio) {
                    minHeightRatio = heightRatio;
                }
            }
        }

        // A ray that reaches 20000 m uses a narrower middle band: below 0.105 rather than 0.175
        // gives 1.
        shadowLevel = if (minHeightRatio < 0.052) 2
            else if (minHeightRatio < 0.105) 1
            else 0

        return shadowLevel;
    }

    /*
    * Renders the shadow layer by subdividing the calculation area where the corner shadow levels differ,
    * or drawing the complete sub area
    */
    fun drawShadow(mapBuffer: MapBuffer, x : Float, y : Float, width : Float, height : Float, depth : Int) {

        // x and y are the cell's west longitude and north latitude; height runs south, so each ray
        // starts at its corner's SRTM ground altitude.
        val srtm = SrtmElevation;

        var altitudeP1 = srtm.getElevation(PointF(x, y));
        // One corner without data abandons the whole cell, drawing and counting nothing.
        if (altitudeP1 < -500f) return;
        val shadowLevel1 = shadowLevel(y, x, altitudeP1);

        var altitudeP2 = srtm.getElevation(PointF(x + width, y))
        if (altitudeP2 < -500f) return
        val shadowLevel2 = shadowLevel(y, (x + width), altitudeP2);

        var altitudeP3 = srtm.getElevation(PointF(x, (y - height)))
        if (altitudeP3 < -500f) return
        val shadowLevel3 = shadowLevel((y - height), x, altitudeP3);

        var altitudeP4 = srtm.getElevation(PointF((x + width), (y - height)))
        if (altitudeP4 < -500f) return
        val shadowLevel4 = shadowLevel((y - height), (x + width), altitudeP4);

        // Depth halves per split, so from 64 a cell splits at 64, 32 and 16 and is drawn at 8;
        // below 10 the top-left level covers the cell even when corners differ.
        if (depth < 10 || ((shadowLevel1 == shadowLevel2) && (shadowLevel1 == shadowLevel3) && (shadowLevel1 == shadowLevel4))) {

            if (shadowLevel1 > 0) {

                var p1 = mapBuffer.project(PointF(x, y))
                // Only the top-left and bottom-right corners are projected, stored y before x.
                var p2 = mapBuffer.project(PointF(x + width, (y - height)))

                if (shadowLevel1 == 1) {
                    mapBuffer.temporaryshadowOverlay.add(
                        MapBuffer.ShadowSegment(
                            p1.y,
                            p1.x,
                            p2.y,
                            p2.x,
                            1.toShort()
                        )
                    )
                    // Levels 1 and 2 raise both counters, level 3 only drawCount, and a lit cell
                    // only skipCount.
                    skipCount++
                } else if (shadowLevel1 == 2) {
                    mapBuffer.temporaryshadowOverlay.add(
                        MapBuffer.ShadowSegment(
                            p1.y,
                            p1.x,
                            p2.y,
                            p2.x,
                            2.toShort()
                        )
                    )
                    skipCount++
                } else {
                    mapBuffer.temporaryshadowOverlay.add(
                        MapBuffer.ShadowSegment(
                            p1.y,
                            p1.x,
                            p2.y,
                            p2.x,
                            3.toShort()
                        )
                    )
                }
                drawCount++
            } else {
                skipCount++
            }
        } else {

            // Quadrants are visited top-left, top-right, bottom-left, bottom-right.
            drawShadow(mapBuffer, x, y , width / 2, height / 2, depth / 2);
            drawShadow(mapBuffer, (x + width / 2), y , width / 2, height / 2, depth / 2);
            drawShadow(mapBuffer, x, (y - height / 2) , width / 2, height / 2, depth / 2);
            drawShadow(mapBuffer, (x + width / 2), (y - height / 2) , width / 2, height / 2, depth / 2);
        }
    }
}
