/*
 * Finds a route between two map points with a best-first search over the link graphs of the map's
 * routing layers, using accumulated cost plus straight-line distance to the goal. It first picks
 * the layers and their type filters from map.mapObjectsList, then snaps the start and goal to the
 * nearest links. Each step expands the cheapest frontier node and relaxes its neighbours with
 * link-type, forest, slope, POI and repel rules. At the end it follows the previous pointers back
 * to rebuild the path. The frontier and nodes fields hold the search state between steps. Closing
 * the progress message sets the cancelled flag, which the loop checks once per step.
 */
package com.ralsaria.mapslibrary

import kotlinx.coroutines.Dispatchers
import android.graphics.PointF
import android.util.Log
import androidx.core.content.ContextCompat
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutines launched on this scope run on Dispatchers.IO, through the private scope below;
 * findRoute itself runs synchronously in its caller.
 */
class RouteFinder(val map: MapView) : CoroutineScope {
    private var visitCount = 0
    /**
     * Counts main-loop iterations of the current run; the loop stops when it reaches stepLimit.
     */
    private var stepCount = 0
    /**
     * Set by the message bar's close callback; the loop reads it once per step, and after it
     * breaks only a target already within 12 m of the goal yields a path.
     */
    private var cancelled = false
    /**
     * Points read from the closedways layer; on short neighbour lists, links passing within 8 of
     * them are skipped. Null turns that check off.
     */
    private var nearbyPoints: List<PointF>? = null
    /**
     * Limits progress updates to one per 500 ms; it is set back to 0 on exit, so the next run can
     * update at its first 1000-step mark.
     */
    private var lastUpdateTime = 0L

    private val scope: CoroutineScope = CoroutineScope(
        Dispatchers.IO
    )

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Default for stepLimit; the default is read at each call, so setMaxSteps affects later calls.
     */
    private var maxSteps: Int = 500_000

    fun setMaxSteps(maxSteps: Int) {
        this.maxSteps = maxSteps
    }

    /**
     * Keys of nodes waiting to be expanded; each step scans it linearly, and one key may appear
     * more than once because relaxation appends without checking.
     */
    private var frontier = mutableListOf<TypedPointF>()
    /**
     * Keyed by type and coordinate, so the same point on two link types gives two separate nodes.
     */
    private var nodes = mutableMapOf<TypedPointF, PathNode>()

    /**
     * Returns the points from the snapped start to a node near the goal, or null. The sign of
     * heuristicWeight picks the slope rule, and a non-zero poiType rewards passing POIs.
     */
    fun findRoute(
        from: PointF,
        to: PointF,
        stepLimit: Int = maxSteps,
        noTypeFilter: Boolean = false,
        heuristicWeight: Double = 0.0,
        poiType: Int = 0,
        skipRepelled: Boolean = false,
        preferCycle: Boolean = false
    ): List<PointF>? {
        Log.d("smma", "Routing (find) from " + from.x + " " + from.y + " to " + to.x + " " + to.y)
        val msg = map.context.getString(AppStrings.searchingRoute) + " " +
                (GeoUtils.distanceMeters(from, to) / 1000f).roundToInt() + " km"
        // The message and its close callback are registered only if no searchRoute message is
        // showing yet.
        if (!map.messageBar.hasMessage("searchRoute")) {
            map.messageBar.showMessage("searchRoute", 890, msg)
            map.messageBar.setCloseCallback("searchRoute") {
                cancelled = true
                map.messageBar.removeMessage("searchRoute")
                logError { "Break it! " }
            }
        }
        // The flag is cleared after the callback is set up, so a cancel left over from an earlier
        // run does not stop this one.
        cancelled = false
        stepCount = 0
        nearbyPoints = null
        var startNull: LineObject? = null
        var startCost = 9999999f
        // allowed and filters are appended together, so filters[i] always belongs to allowed[i].
        val allowed = mutableListOf<MapObjectList>()
        val forestLayers = mutableListOf<MapObjectList>()
        val poiLayers = mutableListOf<MapObjectList>()
        val filters = mutableListOf<String>()
        val skipPen = mutableListOf<Boolean>()
        val visitedPois = mutableListOf<Int>()
        val region = map.context.getString(AppStrings.region)

        for (entry in map.mapObjectsList.entries) {
            val mapObject = entry.value
            var strOsm: String

            // Shown cycling-network layers that cover the start become routing layers with their
            // own type filter; noTypeFilter replaces that filter.
            if (mapObject.isCyclingNetwork && mapObject.showObjects && mapObject.isCovered(from)) {
                strOsm = mapObject.typeFilter
                var skip = false

                if (mapObject.isWays && (strOsm  == "and type in (5,6)" || strOsm == "and type in (6)" )) {
                    skip = true
                }
                else if (mapObject.isMtb && mapObject.linkTypes.get(0).isShow()){
                    skip = true
                }

                if (noTypeFilter) strOsm = ""
                skipPen.add(skip)
                allowed.add(mapObject)
                filters.add(strOsm)
            }
            else if (mapObject.isForest && mapObject.showObjects && mapObject.isCovered(from)) {
                forestLayers.add(mapObject)
            }

            // search area around start and goal, widened by their larger extent
            var minX = min(from.x, to.x)
            var maxX = max(from.x, to.x)
            var minY = min(from.y, to.y)
            var maxY = max(from.y, to.y)
            // Example: from (10,20) and to (12,25) give offset max(2,5)=5, so the box is x 5..17,
            // y 15..30.
            val offset = max(maxX - minX, maxY - minY)
            minX = minX - offset
            maxX = maxX + offset
            minY = minY - offset
            maxY = maxY + offset
            // Only the first matching branch runs for the region's closedways layer; each one sets
            // nearbyPoints and adds the layer with its own filter.
            if (mapObject.dbName.equals("closedways_" + region + ".db") &&
                map.mapObjectsList.containsKey("osm_mtb.db") &&
                mapObject.showObjects &&
                map.sharedPref.getBoolean("show.osm_mtb.db", false) &&
                map.sharedPref.getBoolean("show.osm_mtb.db.l.2", false)
            ) {
                nearbyPoints =
                    mapObject.getCoordsToPrevent("4,7", minX, maxX, minY, maxY)
                allowed.add(mapObject)
                filters.add("and type in (6,9) ")
                skipPen.add(false)
            }
            else if (
                mapObject.dbName.equals("closedways_" + region + ".db") &&
                map.mapObjectsList.containsKey("osm_mtb.db") &&
                mapObject.showObjects && map.sharedPref.getBoolean(
                    "show.osm_mtb.db",
                    false
                )
            ) {
                nearbyPoints =
                    mapObject.getCoordsToPrevent("4", minX, maxX, minY, maxY)
                allowed.add(mapObject)
                filters.add("and type in (6) ")
                skipPen.add(false)
            }
            else if (
                mapObject.dbName.equals("closedways_" + region + ".db") &&
                map.mapObjectsList.containsKey("ch_ways.db") &&
                mapObject.showObjects && map.sharedPref.getBoolean(
                    "show.ch_ways.db",
                    false
                )
            ) {
                nearbyPoints =
                    mapObject.getCoordsToPrevent("1", minX, maxX, minY, maxY)
                allowed.add(mapObject)
                filters.add("and type=3 ")
                skipPen.add(false)
            }

            if (poiType != 0 && mapObject.isOsmPois) {
                poiLayers.add(mapObject)
            }
        }
        val n = allowed.size

        // The start is the first coordinate of the closest link within 0.005 of from, over all
        // layers, and not from itself.
        for (i in 0 until n) {
            val candidate =
                allowed[i].findCloseLink(from, filters[i], 0.005f)
            if (candidate != null) {
                val dist =
                    GeoUtils.distanceMeters(candidate.coors[0][0], from)
                if (dist < startCost) {
                    startNull = candidate
                    startCost = dist
                }
            }
        }

        val startLn: LineObject? = startNull

        if (startLn == null) {
            logError { "*** start not found " }
            lastUpdateTime = 0
            return null
        }
        // Distance 0 makes the start node the first pick.
        val startNode = PathNode(
            startLn.coors[0][0],
            startLn.lineType.type,
            startLn.mapObjects
        )
        startNode.distance = 0f
        val keyS = TypedPointF(startNode.ltype, startNode.coor)
        nodes[keyS] = startNode
        frontier.add(keyS)

        // The goal is snapped the same way, but the goal link is used only for the null check and
        // logging; the search tests against to itself.
        var goalNull: LineObject? = null
        var endDist = 9999999f

        for (i in 0 until n) {
            val candidate = allowed[i].findCloseLink(to, filters[i], 0.005f)
            if (candidate != null) {
                val dist = GeoUtils.distanceMeters(candidate.coors[0][0], to)

                if (dist < endDist) {
                    goalNull = candidate
                    endDist = dist
                }
            }
        }

        val goalLn: LineObject? = goalNull
        if (goalLn == null) {
            logError { "*** goal not found " }
            frontier = mutableListOf()
            nodes = mutableMapOf()
            lastUpdateTime = 0
            return null
        }

        logDebug {
            "Searching route from " + startLn.coors[0][0] + " " + startLn.mapObjects.dbName + ":" + startLn.lineType.type + " to " +
                    goalLn.coors[0][0] + " " + goalLn.mapObjects.dbName + ":" + goalLn.lineType.type
        }

        // target keeps the last expanded node; minDiff keeps the smallest goal distance seen,
        // shown as progress.
        var target: PathNode? = null
        var minDiff = 9999999.0f

        while (stepCount < stepLimit) {
            stepCount++
            if (stepCount % 1000 == 0) {
                logWarning { "$stepCount route finding steps - Closest: $minDiff" }

                // Example: minDiff 2345.6 m rounds to 2346, shown as 2.346 km.
                val f3 = minDiff.roundToInt() / 1000f
                val msg: String =
                    map.context.getString(AppStrings.searchingRoute) + " " + f3 + " km"
                if (System.currentTimeMillis() - lastUpdateTime >= 500) {
                    lastUpdateTime = System.currentTimeMillis()
                    map.messageBar.showMessage("searchRoute", 890, msg)
                }

            }
            if (cancelled) break
            // Picks the frontier node with the least distance+goalDistance; a sum of 999999.9 or
            // more is never picked.
            var minC = 999999.9f
            var candidate: PathNode? = null
            for (p in frontier) {
                val n: PathNode? = nodes[p]
                if (n != null) {
                    if (n.distance + n.goalDistance < minC) {
                        minC = n.distance + n.goalDistance
                        candidate = n
                    }
                }
            }
            // An empty frontier, or one with only too-costly nodes, ends the search with null.
            if (candidate == null) {
                logError { "No candidate found" }
                frontier = mutableListOf()
                nodes = mutableMapOf()
                visitCount = 0
                lastUpdateTime = 0
                return null
            }
            val u = candidate
            target = u
            // Once expanded, a node counts as settled, and later relaxations skip it.
            u.visited = true
            // The 10 m stop test is tighter than the 12 m check used for rebuilding, so stopping
            // here always gives a path.
            if (GeoUtils.distanceMeters(u.coor, to) < 10.0f) break // goal reached
            // Removes every frontier entry for u, duplicates included.
            val it: MutableIterator<TypedPointF> = frontier.iterator()
            while (it.hasNext()) {
                val p = it.next()
                if (p.coor == u.coor && p.type == u.ltype) it.remove()
            }

            for (c in allowed.indices) {
                var eps = 0.0001
                // The neighbour tolerance is tighter on u's own layer than on other layers.
                if (allowed[c] == u.mo) eps = 0.000004
                val neighbors = allowed[c].findNeighbors(u.coor, filters[c], tolerance = eps)
                for (info in neighbors) {
                    // on short link chains, skip links that pass close to a point to avoid
                    if (neighbors.size < 3) {
                        if (allowed[c].isWays || allowed[c].isMtb) {
                            val start = u.coor
                            val end = PointF(info.first.x, info.first.y)

                            // t places p's projection on start→end and may reach 10% past either
                            // end. Example: start (0,0), end (10,0), p (5,1) gives t 0.5 and foot
                            // (5,0). If start equals end, t is NaN and the link is kept.
                            val nearTo = nearbyPoints?.any { p ->
                                val dx = end.x - start.x
                                val dy = end.y - start.y

                                val t =
                                    ((p.x - start.x) * dx + (p.y - start.y) * dy) / (dx * dx + dy * dy)

                                t > -0.1 &&
                                        t < 1.1 &&
                                        GeoUtils.distanceBetween(
                                            p.x.toDouble(),
                                            p.y.toDouble(),
                                            (start.x + dx * t).toDouble(),
                                            (start.y + t * dy).toDouble()) < 8f
                            } ?: false
                            if (nearTo) {
                                continue
                            }
                        }
                    }

                    // The triple holds the coordinate, the link type and the layer; nodes are
                    // created on first sight.
                    val key = TypedPointF(info.second.toInt(), info.first)
                    if (nodes[key] == null) {
                        nodes[key] = PathNode(info.first, info.second.toInt(), info.third)
                    }
                    val v: PathNode = nodes[key]!!
                    if (v.visited) continue

                    // compute cost
                    var penalty = 1f
                    // The link-type penalty applies only when the start layer hides that type,
                    // after the index ltype-1 is bounds-checked. Example: ltype 5 without
                    // preferCycle gives 2.5.
                    if (startLn.mapObjects.isWays &&
                        v.ltype - 1 >= 0 &&
                        v.ltype - 1 < startLn.mapObjects.linkTypes.size &&
                        !startLn.mapObjects.linkTypes.get(v.ltype - 1).isShow()
                    ) {
                        when(v.ltype) {
                            4 , 5 -> if (preferCycle) penalty = 1f else penalty = 2.5f
                            6, 7 -> penalty = 6f
                        }
                    }
                    if (startLn.mapObjects.isMtb &&
                        v.ltype - 1 >= 0 &&
                        v.ltype - 1 < startLn.mapObjects.linkTypes.size &&
                        !startLn.mapObjects.linkTypes.get(v.ltype - 1).isShow()
                    ) {
                        when(v.ltype) {
                            7, 8 -> penalty = 2.5f
                            9, 10 -> penalty = 6f
                        }
                    }

                    // With preferCycle, nodes outside the forest polygons multiply the penalty by
                    // 7 (2.5 becomes 17.5); a null hit test counts as outside.
                    if (preferCycle && forestLayers.size > 0) {
                        val insideForest =
                            GeoUtils.hitTestPolygons(v.coor, forestLayers)
                        if (insideForest != true) {
                            penalty *= 7f
                        }
                    }

                    val dist = GeoUtils.distanceMeters(u.coor, v.coor)

                    // weight the cost by the slope between both nodes
                    var slopePenalty = 1.0
                    // Altitudes are looked up lazily and stored on the node; values of -900 or
                    // less mean unknown.
                    if (heuristicWeight != 0.0) {
                        if (u.altitude < -900) {
                            val alt = DhmTileCache.getAltitude(u.coor, true)
                            if (alt > -900) u.altitude = alt.toFloat()

                        }
                        if (v.altitude < -900) {
                            val alt = DhmTileCache.getAltitude(v.coor, true)
                            if (alt > -900) v.altitude = alt.toFloat()
                        }
                        if (u.altitude > -900 && v.altitude > -900 && dist > 0f) {
                            var slope = abs((v.altitude - u.altitude) / dist)
                            // A positive weight makes steep edges cheaper: with w=1, slope 0 gives
                            // about 0.999 and slope 0.333 or more gives 0.1. Above 0.15 the
                            // link-type penalty is reset to 1.
                            if (heuristicWeight > 0) {
                                if (slope > 0.333) slope = 0.333f
                                val dS = 0.333 - slope.toDouble()
                                slopePenalty = heuristicWeight - heuristicWeight * 0.9 * (1.0 - (dS * 3.0))
                                if (slope > 0.15) penalty = 1f
                            }
                            else {
                                // A negative weight makes climbing dearer: w=-1 and slope 0.1 give
                                // 1.3. Slopes under 0.1 reset the link-type penalty.
                                if (slope.toDouble() < 0.1) penalty = 1f
                                slopePenalty = 1 + -3*heuristicWeight*slope
                            }
                        }
                    }

                    // The edge cost is penalty × slopePenalty × metres, added to u's accumulated
                    // cost.
                    var result = penalty * slopePenalty * dist
                    result += u.distance

                    if (poiType != 0) {
                        // In POI mode, a link-type penalty above 2 is replaced by 2.0.
                        if (penalty > 2) {
                            result = slopePenalty * 2.0 * dist + u.distance
                        }
                        var found = 0
                        for (layer in poiLayers) {
                            val poisNearby = layer.getPoiIdsNear(
                                poiType,
                                v.coor,
                                visitedPois
                            )
                            if (!poisNearby.isEmpty()) {
                                found = found + poisNearby.size
                                // visitedPois is passed to each lookup and grows with every POI
                                // found during this run.
                                visitedPois.addAll(poisNearby)
                            }
                        }
                        if (found > 0) {
                            Log.d(
                                "RoutePathing",
                                "Found " + found + " POIs of type " + poiType + " close to (" +
                                        v.coor.x + "," + v.coor.y + ")"
                            )
                            // The reward applies to the whole accumulated cost: 1500 becomes 700,
                            // and 600 becomes 300.
                            if (result > 1000) {
                                result -= 800.0
                            } else {
                                result /= 2.0
                            }
                        }
                    }

                    // With skipRepelled, an edge is relaxed only when its repel offset is exactly
                    // 0.
                    if (!skipRepelled || GeoUtils.computeRepelOffset(u.coor, info.first, 20f, 30f, map) == 0f) {
                        // A cheaper path updates the node's cost, predecessor and goal distance,
                        // then queues the node again.
                        if (result < v.distance) {
                            v.distance = result.toFloat()
                            v.previous = u
                            v.goalDistance = GeoUtils.distanceMeters(v.coor, to)
                            if (v.goalDistance < minDiff) minDiff = v.goalDistance
                            frontier.add(TypedPointF(v.ltype, v.coor))
                            visitCount++
                        }
                    }
                }
            }
            // Here this only logs; the next step finds no candidate and returns null.
            if (frontier.size == 0)
                logError {  "Stuck at " + (target?.coor ?: "No node") + " " + (target?.mo?.dbName ?: "No DB") +
                            " type=" + (target?.ltype ?: "No type") +
                            " after " + visitCount + " visits" }
        }
        // A null target is measured from (0,0), so it fails the 12 m test.
        val path: MutableList<PointF>?
        if (GeoUtils.distanceMeters(target?.coor ?: PointF(0f, 0f), to) < 12.0f) {
            path = mutableListOf()
            var v = target
            // Walks the predecessors back to the start node, adding each point at the front, so
            // the list runs from start to goal.
            while(v != null && v != startNode) {
                path.add(0, v.coor)
                v = v.previous
            }
            // include start node
            if (v != null) path.add(0, v.coor)
            Log.d(
                "smma",
                "Route found from " + path.get(0).x + " " + path.get(0).y + " to " + path.get(path.size - 1).x + " " + path.get(path.size - 1).y
            )
            logWarning { "Found path of length " + path.size + " after " + visitCount + " visits" }
        } else {
            path = null
        }
        // Clears the search state, so the next call starts fresh.
        frontier = mutableListOf()
        nodes = mutableMapOf()
        visitCount = 0
        lastUpdateTime = 0
        return path
    }
}
