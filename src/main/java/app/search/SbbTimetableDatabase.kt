/*
 * Turns an opened timetable SQLite database into an HTML departure board for a point of interest.
 * When a stop is touched, onPoiTouch stores the target fragment and reopens the local database
 * file. openDatabase then builds the HTML on the main dispatcher and appends it to that fragment.
 * buildTimetableHtml first lists up to ten of today's departures from the named stop. It then adds
 * a section for each listed line, showing the stops that line still serves from now on. Whether a
 * departure runs today is read from a hex day bitmask, counted from the data's start date.
 */
package app.search

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log
import app.ui.PoiDetailFragment
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.logError
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SbbTimetableDatabase: MapObjectList {

	private val activity2 : MainActivity
	/**
	 * Set by onPoiTouch and read by openDatabase; when non-null, each open of the database renders
	 * the timetable into it.
	 */
	var callback: HtmlFragment? = null

	/**
	 * Starts from the most recent hard-coded calendar date that has already passed. If the
	 * database is open, that fallback is replaced by the Metadata 'startdate' row, parsed as
	 * yyyy-MM-dd. A missing Metadata table keeps the fallback. The result stays null when no
	 * fallback date has passed and the database gives no date.
	 */
	private fun getDataStartDate() : GregorianCalendar? {
		val now = Calendar.getInstance()
		val date0 = GregorianCalendar(2022, 11, 11)
		var date : GregorianCalendar? = null
		if (now.after(date0)) date = date0
		val date1 = GregorianCalendar(2023, 11, 10)
		if (now.after(date1)) date = date1
		val date2 = GregorianCalendar(2024, 11, 15)
		if (now.after(date2)) date = date2
		val date3 = GregorianCalendar(2025, 11, 14)
		if (now.after(date3)) date = date3
		try {
			val sqLiteDatabase = database ?: return date
			val cursor = sqLiteDatabase.rawQuery("select value from Metadata where key='startdate'", null)
			cursor.moveToFirst()
			val startDate = cursor.getString(0)
			cursor.close()
			@SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat("yyyy-MM-dd")
			val d = sdf.parse(startDate)
			if (d != null) {
				val calStartDate = GregorianCalendar()
				calStartDate.time = d
				date = calStartDate
			}
		} catch ( _: SQLiteException) {
			Log.e("sqlite", "No Table Metadata in SBB DB")
		}
		return date
	}

	/**
	 * Returns every stop of the line whose arrival or departure, as an HHMM integer, is at or
	 * after the given time (14:05 gives 1405). Rows are ordered by arrival, then departure, with
	 * the stop name third.
	 */
	private fun queryNextDepartures(linie: String, date: Date) : Cursor {
		val cal = Calendar.getInstance()
		cal.time = date
		val hm = 100*cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE)
		val sql = ("select s.an, s.ab, h1.name from haltestelle_t h1, stop_t s " +
				"where s.linie=" + linie + " and h1.haltestelle=s.haltestelle and (s.an>=" + hm + " or s.ab>="+hm+")" +
				"order by s.an, s.ab")
		return database!!.rawQuery(sql, null)
	}

	/**
	 * Returns null for a null stop, a null date or a closed database. Otherwise it returns
	 * departures at or after the HHMM time from the stop with exactly this name, bound as a
	 * parameter. Columns are departure, transport type, number, line destination name, day bitmask
	 * and line id, ordered by departure.
	 */
	private fun queryDeparturesFromStop(stop: String?, date: Date?) : Cursor? {
		if (stop == null) return null
		if (database == null) return null
		val cal = Calendar.getInstance() ?: return null
		if (date == null) return null
		cal.time = date
		val hm = 100*cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE)
		val sql = ("select s.ab, l.typ, l.nummer, h3.name, t.bits, l.linie from haltestelle_t h1 CROSS JOIN stop_t s, linie_t l, tage_t t, haltestelle_t h3 " +
				"where h1.name = ? and h1.haltestelle=s.haltestelle and l.linie=s.linie and l.nach=h3.haltestelle and s.ab>=" + hm + " and l.tage=t.tage " +
				"order by s.ab ")
		return database!!.rawQuery(sql, arrayOf(stop))
	}

	private fun buildTimetableHtml(towards: String?) : String {
		val date = Date()
		val now = (date.time/1000).toDouble()
		// Both values are in seconds since the epoch, so isOperatingDay can count whole days
		// between them.
		val dateStart = ((getDataStartDate()!!.time).time/1000).toDouble()
		val sb = StringBuffer()
		val linienAnHalt = ArrayList<String>()
		val linienLegende = ArrayList<String>()
		val cursor1 = queryDeparturesFromStop(towards, date)
		@SuppressLint("SimpleDateFormat") val df : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
		val nf: NumberFormat = DecimalFormat("00")
		if (cursor1 != null) {
			if (cursor1.moveToFirst()) {
				var count = 0
				// Only rows that run today are printed. The loop ends after ten printed rows or
				// when the cursor runs out, so skipped rows do not count toward the ten.
				while (true) {
					// Check if the stop operates at date
					val bit = cursor1.getString(4)!!
					if (isOperatingDay(dateStart, now, bit)) {
						// Script and header are written once, before the first printed row; if no
						// row runs today, nothing is written and no closing div is added.
						// makeItScroll turns an element id into its page offset and navigates to a
						// scrollto: URL carrying that number.
						if (sb.isEmpty()) {
							sb.append(
								("<script>\n\n"
										+ "function getOffset(el) {\n"
										+ "  const rect = el.getBoundingClientRect();\n"
										+ "  return {\n"
										+ "    top: rect.top + window.pageYOffset,\n"
										+ "    left: rect.left + window.pageXOffset\n"
										+ "  };\n"
										+ "}\n\n"
										+ "function makeItScroll(elem) {\n"
										+ "    var element = document.getElementById(elem)\n"
										+ "    var offsetTop = getOffset(element).top\n"
										+ "    window.location = \"scrollto://\"+offsetTop\n"
										+ "}\n</script>"
										+ "<hr id='top'><i>" + df.format(date) + "<br>" + activity!!.getString(R.string.nextStops) + ":</i><br>"
										+ "<div style='font-size:10pt;font-family:Courier;font-weight:bold;line-height:12pt;'><p style='line-height:2pt;'></p>")
							)
						}
						val timeMinute: Int = cursor1.getInt(0)
						var transportMeans: String = cursor1.getString(1)
						// Pads with &nbsp; to three characters so the Courier columns line up,
						// e.g. "S" becomes "S&nbsp;&nbsp;"; longer values are left as they are.
						for (j in 0 until 3 - transportMeans.length) {
							transportMeans += "&nbsp;"
						}
						var nummer: String = cursor1.getString(2)
						for (j in 0 until 5 - nummer.length) {
							nummer += "&nbsp;"
						}
						val wohin: String = cursor1.getString(3)
						val linie: String = cursor1.getString(5)
						// The line id is recorded for every printed row, so a line departing twice
						// gets two sections below. linienLegende is filled at the same index.
						linienAnHalt.add(linie)
						linienLegende.add("<span id='" + linie + "'>" + transportMeans + " " + nummer + "</span>")
						// Each row links to its line's section through the span id, which is set
						// to the line id. The time prints as HH:MM, e.g. 905 gives 09:05.
						val wo = String.format(
							"<a href=\"javascript:makeItScroll('%s');\">%s:%s</a> %s %s%s<br>",
							linie, nf.format((timeMinute / 100).toLong()), nf.format((timeMinute % 100).toLong()),
							transportMeans, nummer, wohin
						)
						sb.append(wo)
						count++
					}
					if (!cursor1.moveToNext() || count >= 10) break
				}
			}
			cursor1.close()
		}
		if (sb.isNotEmpty()) sb.append("</div>")
		// Each section repeats the line label, links back to the element with id top, and lists
		// the line's remaining stops.
		for (i in linienAnHalt.indices) {
			val linie = linienAnHalt[i]
			val str = String.format(
				"<hr><div style='font-size:8pt;'>%s<span style='float:right;'>" +
						"<a href=\"javascript:makeItScroll('top');\">&uarr;</a></span>" + "<br></div>" +
						"<div style='font-size:8pt;font-family:Courier;font-weight:bold;'>", linienLegende[i]
			)
			sb.append(str)
			val cursor2 = queryNextDepartures(linie, date)
			if (cursor2 != null) {
				if (cursor2.moveToFirst()) {
					var found = false
					while (true) {
						// Times of 2400 or more are shifted back by 2400 for display, e.g. 2515
						// prints as 01:15; 9999 is shown as 0.
						var von = cursor2.getInt(0)
						if (von == 9999) von = 0
						if (von >= 2400) von -= 2400
						// A missing departure time falls back to the arrival time
						var nach = cursor2.getInt(1)
						if (nach == 9999) nach = von
						if (nach >= 2400) nach -= 2400
						val wohin = cursor2.getString(2)
						// Once the touched stop is reached, found stays true, so it and every
						// later stop in the section are bold.
						if (wohin.equals(towards, ignoreCase = true)) found = true
						sb.append(java.lang.String.format("<span style='font-weight:%s;'>", if (found) "bold" else "normal"))
						// A zero time leaves its column blank with five spaces: only arrival is
						// shown when nach is 0, only departure when von is 0, and both otherwise.
						if (nach == 0) {
							val wo = String.format(
								"%s:%s &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; %s<br>",
								nf.format((von / 100).toLong()), nf.format((von % 100).toLong()), wohin
							)
							sb.append(wo)
						} else if (von == 0) {
							val wo = String.format(
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; %s:%s %s<br>", nf.format(
									(nach / 100).toLong()
								), nf.format((nach % 100).toLong()), wohin
							)
							sb.append(wo)
						} else {
							val wo = String.format(
								"%s:%s %s:%s %s<br>", nf.format((von / 100).toLong()), nf.format((von % 100).toLong()),
								nf.format((nach / 100).toLong()), nf.format((nach % 100).toLong()), wohin
							)
							sb.append(wo)
						}
						sb.append("</span>")
						if (!cursor2.moveToNext()) break
					}
				}
				cursor2.close()
			}
			sb.append("</div>")
		}
		return sb.toString()
	}

	/**
	 * Counts whole days since dateStart and rejects dates before it or more than 365 days after.
	 * After an offset of two, hex digit day/4 is read and bit day%4 is tested from the most
	 * significant end. Example: 5.3 days gives day 7, digit 1, mask 8 shr 3 = 1. A digit 'C'
	 * (1100) has that bit clear, so the result is false.
	 */
	private fun isOperatingDay(dateStart: Double, now : Double, bit : String) : Boolean {
		val days = (now - dateStart) / (60.0*60.0*24.0)
		if (days < 0.0 ||  days > 365.0) return false
		val day = days.toInt() + 2
		// Each hex digit of the bit string covers four days
		var code = bit[day/4].code
		// Subtracting 55 maps 'A'..'F' to 10..15; subtracting 48 maps '0'..'9' to 0..9.
		code -= if (code >= 'A'.code) 55 else 48
		return (code and (8 shr (day % 4))) != 0
	}

	/**
	 * Shows the departures from the touched stop in the fragment, once the database is open.
	 */
	fun onPoiTouch(fragment: HtmlFragment) {
		// Stored before opening so that openDatabase renders into this fragment; without a local
		// file, nothing is shown.
		callback = fragment
		if (hasLocalFile()) openDatabase(localDir + "/" + dbName)
	}

	override fun openDatabase(path: String) {
		try {
			// Closes any handle opened earlier before reopening.
			database?.close()
			database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY)
			// The stop used is the name of the fragment's poi. Exceptions thrown while opening are
			// logged.
			if (callback != null) CoroutineScope(Dispatchers.Main).launch {
				val poi = (callback as PoiDetailFragment?)!!.poi
				val html = buildTimetableHtml(poi!!.name)
				callback?.appendHtml(html)
			}
		} catch (e: Exception) { logError { "Exception wile opening DB: " + e.message} }
	}

	constructor(activity:MainActivity, pathname:String, displayName:String) : super(activity, pathname, displayName, "") {
		activity2 = activity
	}
}
