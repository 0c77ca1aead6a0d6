package com.ralsaria.smma

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.SrtmElevation
import com.ralsaria.mapslibrary.logDebug
import app.search.InfoWebFragment
import app.search.OverlayAlphaFragment
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import app.data.KmlWriter
import app.data.ProfileManager
import app.data.Track
import app.data.TrackFileParser
import app.ui.TouchObjectListAdapter

class MainActivity : MapActivity(), DownloadManager.DownloadListener {
  lateinit var activeLayer: MapObjectList
  lateinit var aboTextViewWeather: TextView
  private var overlaySettingsView: OverlayAlphaFragment? = null
  private var subscriptionActive: Boolean = false
  private var activityLauncher: androidx.activity.result.c_2? = null

  private fun onDrawingOptionSelected(
    selectListElements: Array<Int>,
    activity: MainActivity,
    di: DialogInterface,
    i1: Int
  ) {
    // The clicked position is mapped to an action code first, so the menu order does not have to
    // follow the codes 0 to 5.
    when (selectListElements[i1]) {
      // color choice for track is at beginning
      0 -> {
        com.skydoves.colorpickerview
          .a_2(activity, R.style.ColorPickerTheme)
          .N(activity.getString(R.string.title_drawing), w2.a_2 { envelope, fromUser ->
            val measuringTrack = activity.getMapView().getMeasuringTrack()
            measuringTrack!!.setColor(envelope.a())
            activity.getMapView().recompute(why = "track color")
            Unit
          })
          .j(activity.getString(R.string.btn_cancel)) {
              di, i2 -> dismissDialog2(di,i2)
          }
          .u(false).v(false)
          .A(12)
          .t()
          }
      1 -> {
        // Drawing <- SPM Export code for Drawing
        if (activity.getMapView().getMeasuringTrack()!=null) {
          val measuringTrack = activity.getMapView().getMeasuringTrack()
          // Drawings with fewer than four points are not exported; only a debug log is written.
          if (measuringTrack!!.getPoints().size<4) {
            logDebug(activity) {}; return
          }
          val storage = AppStorage
          val shareFile = File(storage.getExportDir(activity).toString()+"/"+storage.buildFileName("SPM-Drawing")+".kml")
          val kmlWriter = KmlWriter()
          val trackToExport: Track = activity.getMapView().getMeasuringTrack()!!
          val kmlWritten = kmlWriter.exportKml(
            shareFile, trackToExport,
            activity.getMapView().getStoreNamesDrawing()
          )
          // A null result means nothing was written, and nothing is shared.
          if (kmlWritten != null) {
            activity.shareFile(kmlWritten, "SPM-Drawing")
          }
        }
      }
      2 -> {
        // SPM-Route conversion code
        val measuringTrack : Track = activity.getMapView().getMeasuringTrack()!!
        if (measuringTrack.getPoints().size<4) {
          logDebug(activity) {}; return
        }
        // The drawn track was read before measuring stops, so its points are still used below for
        // the names and the merge.
        activity.getMapView().stopMeasuring()

        activity.getMapView().startEditingNewTrack()
        // add track name for POIs
        val poiStart : String = activity.getNameObjects().getNameAt(
          measuringTrack.getPoints().first().getPosition())
        val poiEnd : String = activity.getNameObjects().getNameAt(
          measuringTrack.getPoints().last().getPosition())

        val trackToUpdate = activity.getMapView().getTrackToEdit()
        val updatedTrack: Track = trackToUpdate!!.mergeWith(measuringTrack, dist_filter=0.006)
        // The edited and the measuring track are both set to the same merged track.
        activity.getMapView().setTrackToEdit(updatedTrack)
        activity.getMapView().setMeasuringTrack(updatedTrack)

        // A route is named "start - end" only when both ends have a name other than "POI" and the
        // two differ. Otherwise it gets "Route" plus today's date.
        if (poiStart != "POI" && poiEnd != "POI" && poiStart != poiEnd) {
          activity.getMapView().getTrackToEdit()?.setName(call_name= "${poiStart} - ${poiEnd}")
        } else {
          activity.getMapView().getTrackToEdit()?.setName(call_name = "Route " + GeoUtils.formatDate(Date( System.currentTimeMillis())))
        }
        activity.getMapView().recompute(why = "manual record")
      }
      3 -> {
        // Drawing Import from SPM export
        val importFile = File(activity.filesDir.toString() + "/SPM-Drawing.kml")
        if (importFile.exists() == true) {
          val readKmlData = importFile.readBytes()
          val input = ByteArrayInputStream(readKmlData)
          // The whole file is read into memory first, and use closes the stream even if parsing
          // throws.
          input.use { stream ->
            val tracks = TrackFileParser().parseKml(stream)
            activity.importKmlOnUiThread(tracks)
            activity.getMapView().stopMeasuring()
            activity.getMapView().recompute(redraw = false)
          }
        }
      }
      4 -> {
        if (activity.getMode() == "SPM") {
          // All tracks are cleared as soon as the dialog opens, before any name is entered.
          activity.getMapView().getTracks().clear()
          val input = View.inflate(activity,R.layout.rename_track, null)
          val nameTxtView = input.findViewById<TextView>(R.id.tv_validDate)
          nameTxtView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
          nameTxtView.requestFocus() // auto focus
          val alertStyle =
            androidx.appcompat.app.c_2.a_2(
              activity, R.style.FlashThemeColoredToolbar)
          alertStyle.r(activity.getString(R.string.name_track))
          alertStyle.s(input)
          alertStyle.o(activity.getString(R.string.btn_ok)) {
              di, i2 -> onDrawingNameEntered(nameTxtView, activity, di, i2)
          }
          val dialog = alertStyle.t()
          val gotColor = ContextCompat.getColor(activity,R.color.movable_point_color)
          dialog.j(DialogInterface.BUTTON_POSITIVE).setTextColor(gotColor)
        }
      }
      5 -> {
        // Undo Drawing point
        activity.getMapView().drawingUndo()
      }
    }
  }

  private fun showHelpListDialog(activity: MainActivity, view: View) {
    // Translate the array of strings
    val titles = listOf<String>(
      activity.getString(R.string.help_manual),
      activity.getString(R.string.help_faq),
      activity.getString(R.string.help_video),
      activity.getString(R.string.help_contact)
    )
    // One transparent icon per title keeps the lists aligned by index.
    val icons: List<Any> = listOf<Int>(
      R.drawable.transparent, R.drawable.transparent, R.drawable.transparent, R.drawable.transparent )
    val strings_array = ArrayList<String>()
    val ints_array = ArrayList<Int>()
    val adapter = TouchObjectListAdapter(
      activity.applicationContext,
        titles,
        icons,
        strings_array,
        Color.BLACK,
      ints_array
    )
    var listView = ListView(activity)
    listView.adapter = adapter
    listView.setDivider(null)
    listView.dividerHeight = 0
    // Posting delays the tint until the list has created its rows. Before layout, childCount is 0
    // and nothing would be tinted.
    listView.post { tintListItems(activity, listView = listView) }
    val alertBuilder =
      androidx.appcompat.app.c_2.a_2(
        activity, R.style.FlashThemeColoredToolbar)
        .g(R.string.help_remarks)
        .q(R.string.btn_close)
        .s(listView)
    // Set a click listener for the list items
    listView.onItemClickListener =
        AdapterView.OnItemClickListener { parent, view, position, id ->
          when (position) {
            0 -> {
              // Get path to documents dir
              val docsDir =
                activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.getAbsolutePath()
              // The manual is copied out of the assets on every tap, because an asset has no file
              // that FileProvider could share.
              val file =
                File(
                  docsDir +
                      "/Bedienungsanleitung-Android-${activity.getString(R.string.manual_language)}.pdf"
                )
              try {
                activity
                  .getAssets()
                  .open(
                    "docs/Bedienungsanleitung-Android-${activity.getString(R.string.manual_language)}.pdf"
                  )
                  .use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                  }
                // The authority string must match the provider declared for this app, or
                // getUriForFile throws.
                val uri: Uri =
                  FileProvider.getUriForFile(
                    activity,
                    "com.ralsaria.smma.provider",
                    file,
                  )
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "application/pdf"
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant, the receiving app cannot open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(
                  Intent.createChooser(shareIntent, activity.getString(R.string.share_manual))
                )
              } catch (e: IOException) {
                Log.e("PDFHandling", "Error writing or sharing PDF", e)
              }
            }
            1 -> {
              val tipp_url = "https://vendor.example/support/?lang=ti${activity.getString(R.string.manual_language)}"
              activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(tipp_url))
              )
            }
            2 -> {
              val tutorials_url = "https://vendor.example/tutorials_${activity.getString(R.string.manual_language)}.html"
              activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(tutorials_url))
              )
            }
            3 -> {
              val feedbackSuggestions = activity.getString(R.string.support_suggestions)
              activity.sendSupportEmail("Atlas Support", feedbackSuggestions)
            }
          }
        }

    val dialog = alertBuilder.a()
    dialog.show()
  }

  private fun dismissDialog2(dialog: DialogInterface, i2: Int) {
    dialog.dismiss()
  }

  private fun tintListItems(activity: MainActivity, listView: ListView) {
    val gotColor = ContextCompat.getColor(activity,R.color.movable_point_color)
    // Only rows that currently exist as child views are tinted.
    for (i in 0 until listView.childCount) {
      val view = listView.getChildAt(i)
      val label = view?.findViewById<TextView>(R.id.path_name)
      label?.setTextColor(gotColor)
    }
  }

  private fun openAboutScreen(activity: MainActivity, view: View) {
    activity.getDrawerLayout().d(GravityCompat.START)
    val infoWebFragment = InfoWebFragment()
    infoWebFragment.setPage( "about")
    activity.showFragment(infoWebFragment)
  }

  private fun onDrawingNameEntered(nameTxtView: TextView, activity: MainActivity, dialog: DialogInterface, i2: Int ) {
    // An empty name is ignored, and the OK button still closes the dialog.
    if ( nameTxtView.text.toString().length>0 ) {
      if (activity.getMapView().getMeasuringTrack() != null) {
            activity.runOnUiThread { applyPointLabel(activity, nameTxtView) }
      }
    }
  }

  private fun applyPointLabel(activity: MainActivity, nameTxtView: TextView) {
    val measuringTrack = activity.getMapView().getMeasuringTrack()
      val pointValues = measuringTrack!!.getPoints()
      // A single marker gets no label. With five points, the last one becomes type 2 and its name
      // is stored under key 4.
      if ( pointValues.size > 1 ) {
        // for single markers (length=1, 0 based) do nothing
        pointValues.last().setType(2)
        val storeNamesDrawing = activity.getMapView().getStoreNamesDrawing()
        storeNamesDrawing!!.put(pointValues.size-1,
          nameTxtView.text.toString())
        activity.getMapView().recompute()
      }
  }

  private fun startShadowCalculation() {
    resetTrackingAndDrawer()
    val srtm = SrtmElevation
    srtm.configure(computing = true, useDHM = true)
    val sunDate = getMapView().getMapBuffer()!!.getComputeSunDate()
    // A non-zero compute date means a shadow calculation is already running, so calling this again
    // toggles it off.
    if (sunDate != 0L) {
      // Shadow calculation already running: stop it
      stopShadowCalc()
    } else {
      getMapView().getMapBuffer()?.setShadowZoomInNotification(true)
      // altitude coloring is turned off while shadows are computed
      if (getMapView().getMapBuffer()!!.getAltitudeColoring() != 100000) {
          getMapView().stopAltitudeColoring()
      }
      getMapView().getMapBuffer()!!.getShadowOverlay().clear()
      var elevation = srtm.getElevation(getMapView().getCenter() )

      // An elevation below -900 at the map centre is treated as having no elevation data, so no
      // calculation starts.
      if (elevation <  -900 ) {
        val noRemoteString = getString(R.string.no_dhm_covered)
        getMapView().getMessageBar().showMessage("noDHM", 1200, noRemoteString)
        getMapView().getMessageBar().hideAfter("noDHM", 7000)
      } else {
        // The stored start time also serves as the running flag checked above.
        getMapView().getMapBuffer()!!.setComputeSunDate(System.currentTimeMillis())
        getMapView().redrawMapBuffer(why = "ShadowCalc started")
        getMapView().getMessageBar().showMessage("shadow", 830, getString(R.string.tap_to_stop))
        getMapView().getMessageBar().setOnClick("shadow") { stopShadowCalc() }
        getMapView().getMessageBar().setOnDateChanged("shadow") { timestamp: Date ->
          val mapView = getMapView()
          mapView.getMessageBar().refresh(mapView, qMessage = true, followRouter = true)
        }
        getMapView().getMessageBar().setOnClick( "shadow") {stopShadowCalc()}
        ProfileManager.incrementCounter("numShadows", this)
      }
    }
  }

  private fun onYearlyPurchasesUpdated(
    tThis: MainActivity,
    billingResult: BillingResult,
    purchaseList: List<Purchase>
  ) {
    for (purchase in purchaseList) {
      // Each purchase is handed off in its own coroutine on the main dispatcher and is not
      // awaited, so the checks below run before any processing finishes.
      CoroutineScope(Dispatchers.Main).launch {
        async { com.ralsaria.smma.PurchaseProcessor(purchase) }
      }
    }
    val vGoodStandardYearlyExpiry =
      purchaseList.any { it.c().contains("com.ralsaria.swisspromap.yearly_a") }
    val weatherActive =
      purchaseList.any { it.c().contains("com.ralsaria.swisspromap.weather.y_a") }

    // This handler only ever clears the subscription. A missing yearly product also drops the
    // stored "lastPurchasedOK" key, while a present one changes nothing here.
    if ( vGoodStandardYearlyExpiry == false )
    {
      tThis.subscriptionActive = false
      // remove Key permanently
      tThis.getPrefs().edit().remove("lastPurchasedOK" ).apply()
    }

    // trigger first weather refresh
    if (weatherActive == false && tThis.getPrefs()
        .getBoolean("hasOrHadWeatherSubscription", false) == true
    ) {
      // update weather
      tThis.getPrefs().edit()
        .putLong("weatherCalibration", System.currentTimeMillis() - 1000).apply()
    }
  }

  private fun onPurchaseHistoryChecked(
    tThis: MainActivity,
    billingResult: BillingResult,
    purchaseList: MutableList<Purchase>?
  ) {
      // A null purchase list is handled the same as an empty one.
      for (purchase in purchaseList.orEmpty()) {
        CoroutineScope(Dispatchers.Main).launch {
          async { com.ralsaria.smma.PurchaseProcessorRetry(purchase) }
        }
      }
      // True only when at least one purchase's product string contains the yearly id. This is a
      // substring match, not an equality check.
      tThis.subscriptionActive =
        !purchaseList.isNullOrEmpty() &&
          purchaseList!!
            .any { it.c().contains("com.ralsaria.swisspromap.yearly_a")
      }
  }

}
