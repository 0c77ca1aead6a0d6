/*
 * Writes a Track as a KML document. Each part of the track becomes a LineString or Polygon
 * Placemark, and labelled points become pushpin Placemarks. exportKml walks trackPoints once and
 * keeps in linetype which kind of element is open, so ordinary points append coordinates to it and
 * the last point of a part closes it. A point's newPart flag marks where a part starts, and its id
 * chooses line (0), polygon (1) or label (2). A nonzero timestamp is read as an RGB colour through
 * toKmlColor.
 */
package app.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

class KmlWriter {
    /**
     * Defaults used when a point's timestamp is zero; polyColor has the same last six hex digits
     * as lineColor but a different alpha prefix.
     */
    private var lineColor = "ffd654a0"
    private var polyColor = "55d654a0"

    // turns an RGB value into a KML color (aabbggrr); "XX" stands for fully opaque
    private fun toKmlColor(l: Long, alpha: String = "XX"): String {
        // Keeps the low 24 bits padded to six hex digits, then swaps the first and last digit
        // pairs; e.g. 0x112233 gives "112233", then "332211", then "ff332211" with the default
        // alpha or "55332211" with alpha "55".
        var col = String.format("%06X", 0xFFFFFF and l.toInt())
        val b =  col[0] + "" + col[1]
        val g =  col[2] + "" + col[3]
        val r =  col[4] + "" + col[5]
        col = r + g + b

        return (if (alpha == "XX") "ff" else alpha) + col
    }

    /**
     * Returns the same file on success and null when writing throws an IOException; points before
     * the first part start add nothing, because linetype stays -1 until then.
     */
    fun exportKml(file: File, track: Track, overlayTextTrackList: HashMap<Int, String>?): File? {
        try {
            // UTF-8 here matches the encoding named in the XML declaration written below.
            val out = OutputStreamWriter(FileOutputStream(file), "UTF-8")
            out.use {
                it.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                it.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n")
                it.append("<Document>\n")
                it.append("\t<name>SPM-Drawing.kml</name>\n")
                it.append("<Folder>\n\t<name>SPM-Drawing</name>" + "\n\t\t<open>1</open>\n")

                // -1 means nothing open yet, 0 an open LineString, 1 an open Polygon and 2 the
                // state after a label; only 0 and 1 let later points add coordinates.
                var linetype = -1
                for (i in track.trackPoints.indices) {

                    // This check is separate from the else-if chain below, so a label point also
                    // passes through that chain, where linetype 2 keeps it from adding anything
                    // more.
                    if (track.trackPoints[i].id == 2) {

                        // When a point has id 2, overlayTextTrackList must not be null. Its key is
                        // the point's index i, not a separate counter. An open line ends at the
                        // labelled point before the label's Placemark starts.
                        if (linetype == 0) it.append(track.trackPoints[i].coor.x.toString() + "," + track.trackPoints[i].coor.y.toString() + " \n\t\t</coordinates>\n" + "\t</LineString>\n" + "</Placemark>\n")
                        // & is escaped before < so that the &lt; just produced is not turned into
                        // &amp;lt;.
                        it.append("<Placemark>\n\t<name>" + overlayTextTrackList!![i].toString().replace("&", "&amp;").replace("<", "&lt;") + "</name>\n")
                        var color = lineColor
                        if (track.trackPoints[i].timestamp.toString() != "0") {
                            color = toKmlColor(track.trackPoints[i].timestamp)
                        }
                        it.append(
                                "\t\t<Style id=\"item" + i + "\">\n" +
                                "\t\t\t<IconStyle>\n" +
                                "\t\t\t<scale>1.1</scale>\n" +
                                "\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>\n"
                        )
                        it.append(
                                "\t\t<LineStyle>\n" +
                                        "\t\t\t<color>" + color + "</color>\n" +
                                        "\t\t</LineStyle>\n"
                        )
                        it.append("\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/></IconStyle></Style>\n")
                        it.append("<Point>\n\t<coordinates>" + track.trackPoints[i].coor.x.toString() + "," + track.trackPoints[i].coor.y.toString() + "</coordinates>\n" + "</Point>\n")
                        it.append("</Placemark>")
                        linetype = 2
                    }

                    // A part start opens its element only when the next point continues the part;
                    // a one-point part sets linetype but writes nothing.
                    if ((track.trackPoints[i].id == 0) && (track.trackPoints[i].newPart)) {

                        linetype = 0

                        if (i != track.trackPoints.size - 1 && !track.trackPoints[i + 1].newPart) {

                            it.append("<Placemark>\n\t<name>SPM-Drawing</name>\n")
                            it.append("\t<Style id=\"item" + i + "\">\n")
                            var color = lineColor
                            if (track.trackPoints[i].timestamp.toString() != "0") {
                                color = toKmlColor(track.trackPoints[i].timestamp)
                            }
                            it.append(
                                    "\t\t<LineStyle>\n" +
                                            "\t\t\t<color>" + color + "</color>\n" +
                                            "\t\t\t<width>" + track.lineWidth.toInt() + "</width>\n" +
                                            "\t\t</LineStyle>\n"
                            )
                            it.append("\t</Style>\n")
                            it.append("\t<LineString>\n\t\t<tesselate>1</tesselate>\n\t\t<coordinates>\n")

                            it.append(track.trackPoints[i].coor.x.toString() + "," + track.trackPoints[i].coor.y.toString() + " ")
                        }
                    } else if ((i == track.trackPoints.size - 1 || track.trackPoints[i + 1].newPart) && linetype == 0) {
                        // Final point of an open LineString, either the last track point or one
                        // followed by a new part: its coordinate is written and the Placemark
                        // closed.
                        it.append(track.trackPoints[i].coor.x.toString() + "," + track.trackPoints[i].coor.y.toString() + " ")
                        it.append("\n\t\t</coordinates>\n" + "\t</LineString>\n" + "</Placemark>\n")
                    } else if ((track.trackPoints[i].id == 1) && (track.trackPoints[i].newPart)) {
                        linetype = 1
                        // As for lines, the Polygon opens only when the part has at least two
                        // points.
                        if (i != track.trackPoints.size - 1 && !track.trackPoints[i + 1].newPart) {
                            it.append("<Placemark>\n\t<name>SPM-Drawing</name>\n")
                            it.append("\t<Style id=\"item" + i + "\">\n")
                            var col = lineColor
                            var polyCol = polyColor
                            if (track.trackPoints[i].timestamp.toString() != "0") {
                                col = toKmlColor(track.trackPoints[i].timestamp)
                                // The fill reuses the point colour with the fixed alpha prefix
                                // "55".
                                polyCol = toKmlColor(track.trackPoints[i].timestamp, "55")
                            }
                            it.append(
                                    "\t\t<LineStyle>\n" +
                                            "\t\t\t<color>" + col + "</color>\n" +
                                            "\t\t\t<width>" + track.lineWidth + "</width>\n" +
                                            "\t\t</LineStyle>\n"
                            )
                            it.append("\t\t<PolyStyle>\n\t\t\t<color>" + polyCol + "</color>\n\t\t</PolyStyle>\n\t</Style>\n")
                            it.append("\t<Polygon>\n" + "\t\t<tesselate>1</tesselate>\n")
                            it.append("\t\t<outerBoundaryIs>\n\t\t<LinearRing>\n\t\t<coordinates>\n")
                            it.append(track.trackPoints[i].coor.x.toString() + "," + track.trackPoints[i].coor.y.toString() + " ")
                        }

                    } else if ((i == track.trackPoints.size - 1 || track.trackPoints[i + 1].newPart) && linetype == 1) {
                        // Writes the part's last point, then closes the ring, boundary, Polygon
                        // and Placemark in that order.
                        it.append(track.trackPoints[i].coor.x.toString() + "," + track.trackPoints[i].coor.y.toString() + " ")
                        it.append("\n\t\t</coordinates>" + "\n\t\t</LinearRing>" + "\n\t\t</outerBoundaryIs>" + "\n\t</Polygon>" + "\n</Placemark>\n")
                    } else {

                        // Middle points of an open line or polygon; after a label (2) or before
                        // any part (-1) they are dropped.
                        if ((linetype == 0) || (linetype == 1)) {
                            it.append(track.trackPoints[i].coor.x.toString() + "," + track.trackPoints[i].coor.y.toString() + " ")
                        }
                    }

                }
                // A part that was opened is closed by its own last point above, so only the outer
                // elements remain.
                it.append("</Folder>\n")
                it.append("</Document>\n")
                it.append("</kml>\n")
                it.flush()
            }

        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return file
    }

}
