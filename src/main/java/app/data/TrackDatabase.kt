/*
 * Persists map tracks, their ordered trackpoints and waypoints in one SQLite database held by a
 * singleton, turning rows into Track, Trackpoint and Waypoint objects and back. initialize must
 * run before any other call, because every method goes through the lateinit db. Reads of tracks
 * first map the Track row and then attach its points through loadTrackpoints. saveTrack either
 * rebuilds a track from scratch (delete, insertTrack, then move its waypoints to the new id) or
 * rewrites only its metadata. Colors are stored as four separate component columns and rebuilt
 * with Color.argb, and names are sorted by a lowercased key in which German umlauts and ß are
 * rewritten.
 */
package app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PointF
import com.ralsaria.mapslibrary.logDebug

object TrackDatabase {
    /**
     * Shared by every method; reading it before initialize has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var db: SQLiteDatabase

    /**
     * A second call is a no-op, so the first context's database stays in use for the rest of the
     * process.
     */
    fun initialize(context: Context) {
        if(!isInitialized()) {
            db = MapsDatabaseHelper(context).writableDatabase
        }
    }
    fun isInitialized() = ::db.isInitialized

    /**
     * Returns the track's points ordered by _id ascending, which is their insertion order; an id
     * with no points gives an empty list.
     */
    private fun loadTrackpoints(trackId: Int): List<Trackpoint> {
        val trackpoints = mutableListOf<Trackpoint>()
        val cursor = db.query(
            "Trackpoint",
            null,
            "trackid = ?",
            arrayOf("$trackId"),
            null,
            null,
            "_id ASC"
        )
        while(cursor.moveToNext()) {
            val id: Int = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            val lat: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("lat"))
            val lon: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("lon"))
            // PointF holds longitude in x and latitude in y, the same mapping insertTrackpoint and
            // the waypoint methods use.
            val coor = PointF(lon, lat)
            // Any non-zero value counts as true.
            val newPart: Boolean = cursor.getInt(cursor.getColumnIndexOrThrow("newpart")) != 0
            val elevation: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("elevation"))
            val timestamp: Long = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))

            val trackpoint = Trackpoint(
                id = id,
                newPart = newPart,
                coor = coor,
                elevation = elevation,
                timestamp = timestamp
            )
            trackpoints.add(trackpoint)
        }
        cursor.close()

        return trackpoints
    }

    /**
     * Called only from insertTrack inside its transaction; the row id is narrowed to Int for the
     * trackid column and the insert result is not checked.
     */
    private fun insertTrackpoint(trackpoint: Trackpoint, trackId: Long) {
        val values = ContentValues().apply {
            put("lat", trackpoint.coor.y)
            put("lon", trackpoint.coor.x)
            put("elevation", trackpoint.elevation)
            put("newpart", trackpoint.newPart)
            put("timestamp", trackpoint.timestamp)
            put("trackid", trackId.toInt())
        }
        db.insert("Trackpoint", null, values)
    }

    /**
     * Inserts the Track row first and then all its points. The new row id is returned and written
     * into track.id. db.insert returns -1 on failure, and that -1 then becomes both track.id and
     * the trackid of every inserted point.
     */
    fun insertTrack(track: Track): Long {
        val values = ContentValues().apply {
            put("name", track.name)
            put("description", track.description)
            put("timestamp", track.timestamp)
            put("lineWidth", track.lineWidth)
            put("commercialid", track.commercialId)
            put("image", track.image)
            put("lastchange", track.lastChange)
            put("red", Color.red(track.color))
            put("green", Color.green(track.color))
            put("blue", Color.blue(track.color))
            put("alpha", Color.alpha(track.color))
            put("serverid", track.serverId)
        }
        val result = db.insert("Track", null, values)
        // Set before the points are written, so the caller sees the new id even if point insertion
        // throws.
        track.id = result.toInt()
        logDebug { "Val of insert: $result" }

        // The transaction makes all point inserts commit together. If one throws before
        // setTransactionSuccessful, endTransaction rolls back only the points; the Track row
        // inserted above is outside the transaction and stays.
        try {
            db.beginTransaction()

            val trackpoints = track.trackPoints
            for (trackpoint in trackpoints) {
                insertTrackpoint(trackpoint, result)
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        return result
    }

    /**
     * Returns the track's id after saving, which differs from the id passed in whenever the
     * rebuild branch runs. If neither modifiedCoors nor modifiedTrack is set and the id is not -1,
     * nothing is written. Neither flag is reset here.
     */
    fun saveTrack(track: Track): Int {
        // Rebuild path, also taken for id -1 as left by a failed insert. Example: track 7 with
        // modifiedCoors set. Its points and row are deleted, insertTrack returns 12, waypoints
        // with trackid 7 are moved to 12, and 12 is returned.
        if(track.modifiedCoors || track.id == -1) {
            // Delete Track and all its trackpoints
            val deletedRows = db.delete("Trackpoint", "trackid = ?", arrayOf(track.id.toString()))
            logDebug { "Deleted $deletedRows Trackpoints for Track with ID ${track.id}" }
            db.delete("Track", "_id = ?", arrayOf(track.id.toString()))

            // insertTrack overwrites track.id, so keep the previous one for the waypoints
            val oldId = track.id
            val newId = insertTrack(track)

            // Update Waypoints with Id of new Track
            if(oldId != 0) {
                val values = ContentValues().apply {
                    put("trackid", newId)
                }
                db.update("Waypoint", values, "trackid = ?", arrayOf(oldId.toString()))
            }

            track.id = newId.toInt()

        } else if(track.modifiedTrack) {
            val values = ContentValues().apply {
                put("name", track.name)
                put("description", track.description)
                put("red", Color.red(track.color))
                put("green", Color.green(track.color))
                put("blue", Color.blue(track.color))
                put("alpha", Color.alpha(track.color))
                put("lineWidth", track.lineWidth)
                put("image", track.image)
                put("lastchange", track.lastChange)
            }
            logDebug { "Update metadata for Track with ID ${track.id}" }
            db.update("Track", values, "_id = ?", arrayOf(track.id.toString()))
        }
        return track.id;
    }

    /**
     * Returns every track in ordername order, each with its points loaded by a separate query per
     * track.
     */
    fun getTracks(): List<Track> {
        val cursor = queryTracks()
        val tracks = mutableListOf<Track>()
        while(cursor.moveToNext()) {
            val id: Int = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            // These String columns are declared non-null, so a NULL in name, description,
            // commercialid or image throws a NullPointerException at assignment.
            val name: String = cursor.getString(cursor.getColumnIndexOrThrow("name"))
            val description: String = cursor.getString(cursor.getColumnIndexOrThrow("description"))
            val timestamp: Long = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
            val red = cursor.getInt(cursor.getColumnIndexOrThrow("red"))
            val green = cursor.getInt(cursor.getColumnIndexOrThrow("green"))
            val blue = cursor.getInt(cursor.getColumnIndexOrThrow("blue"))
            // Example: alpha 255, red 200, green 0, blue 0 rebuild to 0xFFC80000, the value
            // insertTrack split apart.
            val color = Color.argb(cursor.getInt(cursor.getColumnIndexOrThrow("alpha")), red, green, blue)
            val lineWidth: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("lineWidth"))
            val commercialId: String = cursor.getString(cursor.getColumnIndexOrThrow("commercialid"))
            val image: String = cursor.getString(cursor.getColumnIndexOrThrow("image"))
            val lastChange: Long = cursor.getLong(cursor.getColumnIndexOrThrow("lastchange"))
            val serverId: Int = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"))

            val track = Track(
                id = id,
                name = name,
                description = description,
                timestamp = timestamp,
                color = color,
                lineWidth = lineWidth,
                commercialId = commercialId,
                image = image,
                lastChange = lastChange,
                serverId = serverId,
            )
            track.trackPoints.addAll(loadTrackpoints(id))
            tracks.add(track)
        }
        cursor.close()

        return tracks
    }

    /**
     * The caller owns and must close the returned cursor. The extra ordername column is only a
     * sort key. Example: "Müller" becomes "muzzller", which sorts after "mut" because 'z' follows
     * 't', so umlaut names land after their plain-vowel neighbours.
     */
    fun queryTracks(): Cursor =
        db.rawQuery("SELECT *, (REPLACE(REPLACE(REPLACE(REPLACE(LOWER(name), 'ö', 'ozz'), 'ü', 'uzz'), 'ä', 'azz'), 'ß', 'sszz')) AS ordername FROM Track ORDER BY ordername",
            null)

    /**
     * Returns each track that has at least one trackpoint inside the box, bounds inclusive, with
     * all of its points loaded. The result has no defined order because the query has no ORDER BY.
     */
    fun getTracksInBounds(
        minLon: Float, maxLon: Float,
        minLat: Float, maxLat: Float
    ): List<Track> {
        val query = """
        SELECT t.* FROM Track t
        WHERE _id in (
            SELECT DISTINCT trackid FROM Trackpoint tp
            WHERE
                  tp.lon >= ? AND 
                  tp.lon <= ? AND
                  tp.lat >= ? AND 
                  tp.lat <= ?
        )
    """

        // Bounds are bound as strings through Float.toString.
        val cursor = db.rawQuery(query,
            arrayOf(minLon.toString(), maxLon.toString(), minLat.toString(), maxLat.toString()))

        val tracks = mutableListOf<Track>()
        // use closes the cursor even when mapping a row throws, unlike the manual close in the
        // other readers.
        cursor.use {
            while (cursor.moveToNext()) {
                val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                val name: String = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                val description: String = cursor.getString(cursor.getColumnIndexOrThrow("description"))
                val timestamp: Long = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
                val red = cursor.getInt(cursor.getColumnIndexOrThrow("red"))
                val green = cursor.getInt(cursor.getColumnIndexOrThrow("green"))
                val blue = cursor.getInt(cursor.getColumnIndexOrThrow("blue"))
                val color = Color.argb(cursor.getInt(cursor.getColumnIndexOrThrow("alpha")), red, green, blue)
                val lineWidth: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("lineWidth"))
                val commercialId: String = cursor.getString(cursor.getColumnIndexOrThrow("commercialid"))
                val image: String = cursor.getString(cursor.getColumnIndexOrThrow("image"))
                val lastChange: Long = cursor.getLong(cursor.getColumnIndexOrThrow("lastchange"))
                val serverId: Int = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"))

                val track = Track(
                    id = id,
                    name = name,
                    description = description,
                    timestamp = timestamp,
                    color = color,
                    lineWidth = lineWidth,
                    commercialId = commercialId,
                    image = image,
                    lastChange = lastChange,
                    serverId = serverId,
                    trackPoints = arrayListOf()
                )
                track.trackPoints.addAll(loadTrackpoints(id))
                tracks.add(track)
            }
        }
        return tracks
    }

    /**
     * At most one row is expected. If none matches, a default Track() is returned, yet points
     * stored under trackId are still attached to it.
     */
    fun getTrack(trackId: Int): Track {
        val cursor = db.query(
            "Track",
            null,
            "_id=?",
            arrayOf("$trackId"),
            null,
            null,
            null
        )
        var track: Track = Track()
        while(cursor.moveToNext()) {
            val id: Int = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            val name: String = cursor.getString(cursor.getColumnIndexOrThrow("name"))
            val description: String = cursor.getString(cursor.getColumnIndexOrThrow("description"))
            val timestamp: Long = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
            val red = cursor.getInt(cursor.getColumnIndexOrThrow("red"))
            val green = cursor.getInt(cursor.getColumnIndexOrThrow("green"))
            val blue = cursor.getInt(cursor.getColumnIndexOrThrow("blue"))
            val color = Color.argb(cursor.getInt(cursor.getColumnIndexOrThrow("alpha")), red, green, blue)
            val lineWidth: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("lineWidth"))
            val commercialId: String = cursor.getString(cursor.getColumnIndexOrThrow("commercialid"))
            val image: String = cursor.getString(cursor.getColumnIndexOrThrow("image"))
            val lastChange: Long = cursor.getLong(cursor.getColumnIndexOrThrow("lastchange"))
            val serverId: Int = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"))

            track = Track(
                id = id,
                name = name,
                description = description,
                timestamp = timestamp,
                color = color,
                lineWidth = lineWidth,
                commercialId = commercialId,
                image = image,
                lastChange = lastChange,
                serverId = serverId,
            )
        }
        cursor.close()
        // Loads by the requested id, not by the id read from the row.
        track.trackPoints.addAll(loadTrackpoints(trackId))

        return track
    }

    /**
     * The waypoint's id is updated only when the insert succeeds. On failure -1 is returned and
     * waypoint.id keeps its old value.
     */
    fun insertWaypoint(waypoint: Waypoint): Long {
        val values = ContentValues().apply {
            put("lat", waypoint.coor.y)
            put("lon", waypoint.coor.x)
            put("elevation", waypoint.elevation)
            put("name", waypoint.name)
            put("timestamp", waypoint.timestamp)
            put("lastchange", waypoint.lastChange)
            put("ishidden", if(waypoint.isHidden) 1 else 0)
            put("trackid", waypoint.trackId)
            put("serverid", waypoint.serverId)
            put("description", waypoint.description)
        }
        val result = db.insert("Waypoint", null, values)
        // Row ids are narrowed to Int here, as in insertTrack.
        if(result != -1L) { waypoint.id = result.toInt() }
        return result
    }

    /**
     * Writes every column to the row whose _id matches waypoint.id and returns the number of rows
     * changed, so 0 means no such waypoint. The second trackid put replaces the first with the
     * same value.
     */
    fun updateWaypoint(waypoint: Waypoint): Int {
        val values = ContentValues().apply {
            put("lat", waypoint.coor.y)
            put("lon", waypoint.coor.x)
            put("elevation", waypoint.elevation)
            put("name", waypoint.name)
            put("timestamp", waypoint.timestamp)
            put("lastchange", waypoint.lastChange)
            put("ishidden", if(waypoint.isHidden) 1 else 0)
            put("trackid", waypoint.trackId)
            put("serverid", waypoint.serverId)
            put("trackid", waypoint.trackId)
            put("description", waypoint.description)
        }

        val rowsAffected = db.update(
            "Waypoint",
            values,
            "_id=?",
            arrayOf("${waypoint.id}")
        )
        return rowsAffected
    }

    /**
     * Returns all waypoints in the same umlaut-aware name order as queryTracks.
     */
    fun getWaypoints(): List<Waypoint> {
        val cursor = queryWaypoints()
        val waypoints = mutableListOf<Waypoint>()
        while(cursor.moveToNext()) {
            val id: Int = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            val lon: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("lon"))
            val lat: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("lat"))
            val elevation: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("elevation"))
            val name: String = cursor.getString(cursor.getColumnIndexOrThrow("name"))
            val timestamp: Long = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
            val lastChange: Long = cursor.getLong(cursor.getColumnIndexOrThrow("lastchange"))
            val isHidden: Int = cursor.getInt(cursor.getColumnIndexOrThrow("ishidden"))
            val trackId: Int = cursor.getInt(cursor.getColumnIndexOrThrow("trackid"))
            val serverId: Int = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"))
            val description: String = cursor.getString(cursor.getColumnIndexOrThrow("description"))

            val coor = PointF(lon, lat)
            // Only positive values count as hidden; insertWaypoint and updateWaypoint write just 1
            // or 0.
            val hidden =
                if(isHidden > 0) {
                    true
                } else {
                    false
                }

            val waypoint = Waypoint(
                id = id,
                coor = coor,
                elevation = elevation,
                name = name,
                timestamp = timestamp,
                description = description,
                isHidden = hidden,
                trackId = trackId,
                serverId = serverId,
                lastChange = lastChange
            )
            waypoints.add(waypoint)
        }
        cursor.close()

        return waypoints
    }

    /**
     * Filters in Kotlin over the full name-sorted waypoint list, so the result keeps ordername
     * order. Every row is read, but only the trackid column is read for rows that do not match.
     */
    fun getWaypointsForTrack(trackId: Int): List<Waypoint> {
        val waypoints = mutableListOf<Waypoint>()

        // Early return if trackId is 0
        if (trackId == 0) {
            // Id 0 always yields an empty list, even if waypoints are stored with trackid 0.
            return waypoints
        }

        val cursor = queryWaypoints()

        while(cursor.moveToNext()) {
            val waypointTrackId: Int = cursor.getInt(cursor.getColumnIndexOrThrow("trackid"))

            // Check if the current waypoint belongs to the requested track
            if (waypointTrackId == trackId) {
                val id: Int = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                val lon: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("lon"))
                val lat: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("lat"))
                val elevation: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("elevation"))
                val name: String = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                val timestamp: Long = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
                val lastChange: Long = cursor.getLong(cursor.getColumnIndexOrThrow("lastchange"))
                val isHidden: Int = cursor.getInt(cursor.getColumnIndexOrThrow("ishidden"))
                val serverId: Int = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"))
                val description: String = cursor.getString(cursor.getColumnIndexOrThrow("description"))

                val coor = PointF(lon, lat)
                val hidden = isHidden > 0

                val waypoint = Waypoint(
                    id = id,
                    coor = coor,
                    elevation = elevation,
                    name = name,
                    timestamp = timestamp,
                    description = description,
                    isHidden = hidden,
                    trackId = waypointTrackId,
                    serverId = serverId,
                    lastChange = lastChange
                )
                waypoints.add(waypoint)
            }
        }
        cursor.close()

        return waypoints
    }

    /**
     * Same sort key as queryTracks; the caller must close the cursor.
     */
    fun queryWaypoints(): Cursor =
        db.rawQuery("SELECT *, (REPLACE(REPLACE(REPLACE(REPLACE(LOWER(name), 'ö', 'ozz'), 'ü', 'uzz'), 'ä', 'azz'), 'ß', 'sszz')) AS ordername FROM Waypoint ORDER BY ordername",
            null)

    /**
     * Returns a default Waypoint() when no row has this id, so callers cannot tell "not found"
     * from the returned type alone.
     */
    fun getWaypoint(waypointId: Int): Waypoint {
        val cursor = db.query(
            "Waypoint",
            null,
            "_id=?",
            arrayOf("$waypointId"),
            null,
            null,
            null
        )
        var waypoint: Waypoint = Waypoint()
        while(cursor.moveToNext()) {
            val id: Int = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            val lon: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("lon"))
            val lat: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("lat"))
            val elevation: Float = cursor.getFloat(cursor.getColumnIndexOrThrow("elevation"))
            val name: String = cursor.getString(cursor.getColumnIndexOrThrow("name"))
            val timestamp: Long = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
            val lastChange: Long = cursor.getLong(cursor.getColumnIndexOrThrow("lastchange"))
            val isHidden: Int = cursor.getInt(cursor.getColumnIndexOrThrow("ishidden"))
            val trackId: Int = cursor.getInt(cursor.getColumnIndexOrThrow("trackid"))
            val serverId: Int = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"))
            val description: String = cursor.getString(cursor.getColumnIndexOrThrow("description"))

            val coor = PointF(lon, lat)
            val hidden =
                if(isHidden > 0) {
                    true
                } else {
                    false
                }

            waypoint = Waypoint(
                id = id,
                coor = coor,
                elevation = elevation,
                name = name,
                timestamp = timestamp,
                isHidden = hidden,
                description = description,
                trackId = trackId,
                serverId = serverId,
                lastChange = lastChange,
            )
        }
        cursor.close()

        return waypoint
    }

    /**
     * Deletes by id only; a waypoint whose id was never set by insertWaypoint matches whatever row
     * carries its current id.
     */
    fun deleteWaypoint(waypoint: Waypoint) {
        db.delete(
            "Waypoint",
            "_id = ?",
            arrayOf("${waypoint.id}")
        )
    }

    /**
     * Deletes the points, then the track row, then its waypoints. These are three separate
     * statements without a transaction, so an exception midway leaves the later rows in place.
     */
    fun deleteTrack(track: Track) {
        val deletedRows = db.delete("Trackpoint", "trackid = ?", arrayOf(track.id.toString()))
        logDebug { "Deleted $deletedRows Trackpoints for Track with ID ${track.id}" }

        db.delete("Track", "_id = ?", arrayOf(track.id.toString()))

        // Delete all Waypoints that belong to Track
        if(track.id != 0) {
            db.delete(
                "Waypoint",
                "trackid = ?",
                arrayOf("${track.id}")
            )
        }
    }
}
