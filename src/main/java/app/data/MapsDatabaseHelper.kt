/*
 * Creates and migrates the SQLite database maps.db, which holds waypoints, tracks and trackpoints.
 * SQLiteOpenHelper calls onCreate for a new file, and calls onUpgrade or onDowngrade when the
 * stored version differs from DATABASE_VERSION. onCreate writes the newest schema directly, so
 * each column that a migration step adds must also appear in its CREATE TABLE statement.
 */
package app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralsaria.mapslibrary.logWarning

class MapsDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing database files.
         */
        private const val DATABASE_VERSION = 3
        private const val DATABASE_NAME = "maps.db"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE Waypoint (_id INTEGER NOT NULL PRIMARY KEY,"
                + "lat REAL,"
                + "lon REAL,"
                + "elevation REAL,"
                + "name TEXT,"
                + "description TEXT,"
                + "timestamp REAL,"
                + "lastchange REAL,"
                + "ishidden INTEGER NOT NULL DEFAULT 0,"
                + "trackid INTEGER NOT NULL DEFAULT 0,"
                + "serverid INTEGER)" )
        db.execSQL("CREATE TABLE Track (_id INTEGER NOT NULL PRIMARY KEY,"
                + "name TEXT,"
                + "description TEXT,"
                + "timestamp REAL,"
                + "red INTEGER,"
                + "green INTEGER,"
                + "blue INTEGER,"
                + "alpha INTEGER,"
                + "lineWidth REAL,"
                + "commercialid TEXT,"
                + "image TEXT,"
                + "lastchange REAL,"
                + "serverid INTEGER)")
        db.execSQL("CREATE TABLE Trackpoint (_id INTEGER NOT NULL PRIMARY KEY,"
                + "trackid INTEGER,"
                + "newpart BOOL NOT NULL,"
                + "lat REAL,"
                + "lon REAL,"
                +"elevation REAL,"
                + "timestamp REAL," +
                "FOREIGN KEY(trackid) REFERENCES Track(_id));")
    }
    /**
     * The default SQLiteOpenHelper downgrade throws, and routing through onUpgrade avoids that;
     * both steps there need a higher newVersion, so a downgrade such as 3 to 2 runs no statements.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The steps are separate ifs, so a version 1 database moving to 3 gets both columns in
        // order, while one at version 2 gets only trackid.
        if (oldVersion == 1 && newVersion > 1) {
            db.execSQL("alter table Waypoint add column ishidden INTEGER NOT NULL DEFAULT 0;")
            logWarning(this) { "Updating maps.db: added ishidden to Waypoint" }

        }
        if (oldVersion < 3 && newVersion > 2) {
            db.execSQL("alter table Waypoint add column trackid INTEGER NOT NULL DEFAULT 0;")
            logWarning(this) { "Updating maps.db: added trackid to Waypoint" }
        }
    }
}
