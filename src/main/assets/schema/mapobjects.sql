-- Schema of a map-object layer database (ch_oev.db, osm_pois_<country>.db, ch_ways.db, chm_<country>.db, ...),
-- as MapObjectList reads it. The map server serves the file as <mapServer><dbName> and its version (an ISO date)
-- as <mapServer><dbName>.version. Coordinates are WGS84 degrees. Types are numbered from 1 without gaps.
-- Colours are ARGB integers, icons PNG blobs; minscale/maxscale bound the map scale (1:n) a type shows at, 0 = no bound.

CREATE TABLE Metadata (key TEXT PRIMARY KEY, value TEXT, image BLOB);
-- keys: 'date' (yyyy-mm-dd of the data), 'bounds' ('minLon,minLat,maxLon,maxLat', the area the layer covers),
-- optional 'selection' and 'line<type>_<suffix>' labels shown in the layer settings

CREATE TABLE PointType (type INTEGER PRIMARY KEY, name TEXT NOT NULL, icon BLOB, mapicon BLOB,
    "left" REAL NOT NULL DEFAULT -12, "right" REAL NOT NULL DEFAULT 12, top REAL NOT NULL DEFAULT -12, bottom REAL NOT NULL DEFAULT 12,
    minscale INTEGER NOT NULL DEFAULT 0, maxscale INTEGER NOT NULL DEFAULT 0, show INTEGER NOT NULL DEFAULT 1);
-- left/right/top/bottom: the icon's rectangle in pixels around the point

CREATE TABLE LineType (type INTEGER PRIMARY KEY, name TEXT NOT NULL, color INTEGER NOT NULL DEFAULT -16776961,
    icon BLOB, width REAL NOT NULL DEFAULT 4, minscale INTEGER NOT NULL DEFAULT 0, maxscale INTEGER NOT NULL DEFAULT 0,
    decoration INTEGER NOT NULL DEFAULT 0, show INTEGER NOT NULL DEFAULT 1);

CREATE TABLE AreaType (type INTEGER PRIMARY KEY, name TEXT NOT NULL, linecolor INTEGER NOT NULL DEFAULT -16777216,
    fillcolor INTEGER NOT NULL DEFAULT 1073807104, linewidth REAL NOT NULL DEFAULT 2, minscale INTEGER NOT NULL DEFAULT 0,
    maxscale INTEGER NOT NULL DEFAULT 0, icon BLOB, show INTEGER NOT NULL DEFAULT 1);

CREATE TABLE Point (id INTEGER PRIMARY KEY, lon REAL NOT NULL, lat REAL NOT NULL, type INTEGER NOT NULL, tint INTEGER,
    name TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '', url TEXT NOT NULL DEFAULT '', fotourl TEXT NOT NULL DEFAULT '',
    parm1 TEXT NOT NULL DEFAULT '', parm2 TEXT NOT NULL DEFAULT '', parm3 TEXT NOT NULL DEFAULT '', parm4 TEXT NOT NULL DEFAULT '',
    parm5 TEXT NOT NULL DEFAULT '', parm6 TEXT NOT NULL DEFAULT '', parm7 TEXT NOT NULL DEFAULT '', parm8 TEXT NOT NULL DEFAULT '',
    parm9 TEXT NOT NULL DEFAULT '', parm10 TEXT NOT NULL DEFAULT '');
CREATE INDEX PointLonLat ON Point (lon, lat);
-- parm1 is shown as the category and parm2 as the region of a search result

-- Full-text search on the names. A database built with fts5 (same columns and content) instead gets its hits ranked.
CREATE VIRTUAL TABLE PointSearch USING fts4 (name, content='Point');
-- fill after inserting the points: INSERT INTO PointSearch (PointSearch) VALUES ('rebuild');

-- A line has one or more parts; newpart = 1 marks the first point of every part after the first.
-- routeid/etappeid link it to a Route (0 = none); minlon..maxlat is the box around its points.
CREATE TABLE Line (id INTEGER PRIMARY KEY, type INTEGER NOT NULL, routeid INTEGER NOT NULL DEFAULT 0,
    etappeid INTEGER NOT NULL DEFAULT 0, tint INTEGER, minlon REAL NOT NULL, minlat REAL NOT NULL, maxlon REAL NOT NULL, maxlat REAL NOT NULL);
CREATE TABLE LinePoint (lineid INTEGER NOT NULL, seq INTEGER NOT NULL, lon REAL NOT NULL, lat REAL NOT NULL,
    newpart INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (lineid, seq));
CREATE INDEX LinePointLonLat ON LinePoint (lon, lat);

-- A route (hiking or bike route) made of the lines with its id as routeid; lon/lat is where the map centres on it.
-- parm1 = from, parm2 = to, parm3 = route number; type = its line type.
CREATE TABLE Route (id INTEGER PRIMARY KEY, type INTEGER NOT NULL, lon REAL NOT NULL, lat REAL NOT NULL, name TEXT NOT NULL,
    description TEXT NOT NULL DEFAULT '', url TEXT NOT NULL DEFAULT '', fotourl TEXT NOT NULL DEFAULT '',
    parm1 TEXT NOT NULL DEFAULT '', parm2 TEXT NOT NULL DEFAULT '', parm3 TEXT NOT NULL DEFAULT '');

-- An area polygon; several rows may share one areaid. In AreaPoint a latitude above 90 (stored + 180) starts
-- another ring (hole or further polygon), as GeoUtils.pointInPolygon reads it.
CREATE TABLE Area (id INTEGER PRIMARY KEY, areaid INTEGER NOT NULL, type INTEGER NOT NULL,
    minlon REAL NOT NULL, minlat REAL NOT NULL, maxlon REAL NOT NULL, maxlat REAL NOT NULL);
CREATE TABLE AreaPoint (areaid INTEGER NOT NULL, seq INTEGER NOT NULL, lon REAL NOT NULL, lat REAL NOT NULL,
    PRIMARY KEY (areaid, seq));
-- AreaPoint.areaid refers to Area.id
