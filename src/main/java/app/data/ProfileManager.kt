package app.data

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.ui.ProfileFragment
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.ColorRes
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.StyleIds
import com.ralsaria.mapslibrary.logDebug
import com.ralsaria.mapslibrary.logError
import kotlin.math.roundToInt
import app.util.ColorResolver

object ProfileManager {
    private var lastConfig = ""
    private var configuring = false
    private var reloadPending = false
    val profileNames = arrayOf("none", "hike", "mountain", "culture", "winter", "drone", "glider", "flight", "mtb", "velo", "world", "world_velo")


    fun incrementCounter(key: String,context: Context) {
        val sharedPref = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
        val previousValue = sharedPref.getInt(key, 0)
        val newValue = previousValue + 1
        with(sharedPref.edit()) {
            putInt(key, newValue)
            apply()
        }
    }
    fun applyProfile(mapActivity: MapActivity, prof: String) {
        if(!profileNames.contains(prof)) logError {"**** Nonexistant profile '$prof' was requested"}
        var config = mapActivity.prefs.getString("profile_$prof", null)
        logDebug{"Loading profile $prof: $config"}
        if(config != null) {
            // Remove scale info from the stored profile if it is contained
            config = config.replace("-scale-[0-9]*".toRegex(), "")
            applyConfig(mapActivity,config)
        } else { // Default configurations
            when (prof) {
                "mountain" -> {
                    applyConfig(mapActivity,"CH_Landeskarte.json-scale-25000-ch_oev.db-d-t-p-1-t-2-t-3-t-4-t-5-t-6-t-ch_ways.db-d-t-l-1-t-2-t-3-t-4-f-5-f-6-f-7-f-closedways_\$\$.db-d-t-p-1-t-2-f-3-f-4-f-5-f-6-f-7-f-l-1-t-2-t-3-t-4-f-5-f-6-f-7-f-8-f-9-f-10-f-11-f-12-f-chm_\$\$.db-d-f-osm_pois_\$\$.db-d-t-p-1-t-2-t-3-t-4-t-5-f-6-t-7-t-8-t-9-t-10-t-11-t-12-f-13-t-14-t-15-t-16-f-17-f-18-f-ch_wiki_\$\$.db-d-t-p-1-t-2-t-3-t-4-t-osm_mtb.db-d-f-bazl_\$\$.db-d-f-ch_communities.db-d-f-ch_herden_\$\$.db-d-t-a-1-t-ch_schiess_\$\$.db-d-t-a-1-t-a-2-t-osm_wetland_\$\$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-9-f-10-f-11-f-12-f-99-f-speed-100")
                }
                "hike" -> {
                    applyConfig(mapActivity,"CH_Landeskarte.json-scale-25000-ch_oev.db-d-t-p-1-t-2-t-3-t-4-t-5-t-6-t-ch_ways.db-d-t-l-1-t-2-t-3-f-4-f-5-f-6-f-7-f-closedways_\$\$.db-d-t-p-1-t-2-f-3-f-4-f-5-f-6-f-7-f-l-1-t-2-t-3-t-4-f-5-f-6-f-7-f-8-f-9-f-10-f-11-f-12-f-chm_\$\$.db-d-f-osm_pois_\$\$.db-d-t-p-1-t-2-t-3-f-4-t-5-f-6-t-7-t-8-t-9-t-10-t-11-t-12-f-13-t-14-t-15-t-16-f-17-f-18-f-ch_wiki_\$\$.db-d-t-p-1-t-2-t-3-t-4-t-osm_mtb.db-d-f-bazl_\$\$.db-d-f-ch_communities.db-d-f-ch_herden_\$\$.db-d-t-a-1-t-ch_schiess_\$\$.db-d-t-a-1-t-a-2-t-osm_wetland_\$\$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-9-f-10-f-11-f-12-f-99-f-speed-100")
                }
                "velo" -> {
                    applyConfig(mapActivity,"CH_Landeskarte.json-scale-50000-ch_oev.db-d-f-ch_ways.db-d-t-l-1-f-2-f-3-f-4-f-5-t-6-t-7-f-closedways_\$\$.db-d-t-p-1-f-2-t-3-t-4-f-5-f-6-f-7-f-l-1-f-2-f-3-f-4-t-5-t-6-t-7-f-8-f-9-f-10-f-11-f-12-f-chm_\$\$.db-d-t-l-1-f-2-t-3-f-4-f-5-f-6-f-7-f-8-f-9-f-10-f-osm_pois_\$\$.db-d-t-p-1-t-2-t-3-t-4-t-5-f-6-f-7-f-8-f-9-f-10-t-11-t-12-f-13-t-14-f-15-t-16-f-17-f-18-f-ch_wiki_\$\$.db-d-t-p-1-t-2-t-3-t-4-f-osm_mtb.db-d-t-l-1-t-2-f-3-f-4-f-5-f-6-f-bazl_\$\$.db-d-f-ch_communities.db-d-f-ch_herden_\$\$.db-d-f-ch_schiess_\$\$.db-d-f-osm_wetland_\$\$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-9-f-10-f-11-f-12-f-99-f-speed-250")
                }
                "glider" -> {
                    applyConfig(mapActivity,"CH_Landeskarte.json-scale-100000-ch_oev.db-d-f-ch_ways.db-d-f-closedways_\$\$.db-d-f-chm_\$\$.db-d-f-osm_pois_\$\$.db-d-f-ch_wiki_\$\$.db-d-f-osm_mtb.db-d-f-bazl_\$\$.db-d-t-p-1-t-2-t-3-t-4-t-5-t-6-t-7-t-8-t-9-t-10-t-11-t-12-t-13-t-14-t-15-t-16-t-17-t-18-t-19-t-20-t-21-t-22-t-23-t-24-t-25-t-26-t-27-t-28-t-29-t-30-t-31-t-32-t-33-t-34-t-l-1-t-2-t-3-t-4-t-5-f-a-1-f-2-f-3-f-4-f-5-f-6-f-7-f-8-t-9-t-10-t-11-t-12-t-13-t-14-t-ch_communities.db-d-f-ch_herden_\$\$.db-d-f-ch_schiess_\$\$.db-d-f-osm_wetland_\$\$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-9-f-10-f-11-f-12-f-99-f-speed-100")
                }
                "flight" -> {
                    applyConfig(mapActivity,"CH_Aviation.json-scale-500000-ch_oev.db-d-f-ch_ways.db-d-f-closedways_\$\$.db-d-f-chm_\$\$.db-d-f-osm_pois_\$\$.db-d-f-ch_wiki_\$\$.db-d-f-osm_mtb.db-d-f-bazl_\$\$.db-d-t-p-1-t-2-t-3-t-4-t-5-t-6-t-7-t-8-t-9-t-10-t-11-t-12-t-13-t-14-t-15-t-16-t-17-t-18-t-19-t-20-t-21-t-22-t-23-t-24-t-25-t-26-t-27-t-28-t-29-t-30-t-31-t-32-t-33-t-34-t-l-1-t-2-t-3-t-4-t-5-f-a-1-f-2-f-3-f-4-f-5-f-6-f-7-f-8-f-9-f-10-f-11-f-12-f-13-f-14-f-ch_communities.db-d-f-ch_herden_\$\$.db-d-f-ch_schiess_\$\$.db-d-f-osm_wetland_\$\$.db-d-f-b-1-t-2-f-3-t-4-f-5-f-6-t-7-f-8-f-9-f-10-f-11-f-12-f-99-f-speed-100")
                }
                "winter" -> {
                    applyConfig(mapActivity,"CH_Winter.json-scale-25000-ch_oev.db-d-t-p-1-t-2-t-3-t-4-t-5-t-6-t-ch_ways.db-d-f-closedways_\$\$.db-d-f-chm_\$\$.db-d-t-l-1-f-2-f-3-f-4-f-5-f-6-f-7-t-8-t-9-t-10-t-osm_pois_\$\$.db-d-t-p-1-t-2-t-3-t-4-t-5-f-6-t-7-t-8-t-9-t-10-t-11-t-12-f-13-t-14-f-15-t-16-f-17-f-18-f-ch_wiki_\$\$.db-d-t-p-1-t-2-t-3-t-4-t-osm_mtb.db-d-f-bazl_\$\$.db-d-f-ch_communities.db-d-f-ch_herden_\$\$.db-d-f-ch_schiess_\$\$.db-d-f-osm_wetland_\$\$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-9-f-10-f-11-f-12-t-99-f-speed-100")
                }
                "mtb" -> {
                    applyConfig(mapActivity,"CH_Landeskarte.json-scale-50000-ch_oev.db-d-f-ch_ways.db-d-f-closedways_\$\$.db-d-t-p-1-f-2-t-3-t-4-t-5-t-6-f-7-f-l-1-f-2-f-3-f-4-t-5-t-6-t-7-t-8-t-9-t-10-f-11-f-12-f-chm_\$\$.db-d-t-l-1-f-2-f-3-t-4-f-5-f-6-f-7-f-8-f-9-f-10-f-osm_pois_\$\$.db-d-t-p-1-t-2-t-3-t-4-t-5-f-6-f-7-f-8-f-9-t-10-t-11-t-12-t-13-t-14-f-15-t-16-f-17-f-18-f-ch_wiki_\$\$.db-d-t-p-1-t-2-t-3-t-4-f-osm_mtb.db-d-t-l-1-t-2-t-3-t-4-t-5-t-6-f-bazl_\$\$.db-d-f-ch_communities.db-d-f-ch_herden_\$\$.db-d-f-ch_schiess_\$\$.db-d-f-osm_wetland_\$\$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-9-f-10-f-11-f-12-f-99-f-speed-250")
                }
                "drone" -> {
                    applyConfig(mapActivity,"CH_Landeskarte.json-scale-100000-ch_oev.db-d-f-ch_ways.db-d-f-closedways_\$\$.db-d-f-chm_\$\$.db-d-f-osm_pois_\$\$.db-d-f-ch_wiki_\$\$.db-d-f-osm_mtb.db-d-f-bazl_\$\$.db-d-t-p-1-f-2-f-3-f-4-f-5-f-6-f-7-f-8-f-9-f-10-f-11-f-12-f-13-f-14-f-15-f-16-f-17-f-18-f-19-f-20-f-21-f-22-f-23-f-24-f-25-f-26-f-27-f-28-f-29-f-30-f-31-f-32-f-33-f-34-f-l-1-f-2-f-3-f-4-f-5-f-a-1-f-2-f-3-f-4-t-5-t-6-t-7-t-8-f-9-f-10-f-11-f-12-f-13-f-14-f-ch_communities.db-d-f-ch_herden_\$\$.db-d-f-ch_schiess_\$\$.db-d-f-osm_wetland_\$\$.db-d-f-b-1-t-2-f-3-t-4-f-5-f-6-t-7-f-8-f-9-f-10-f-11-f-12-f-99-f-speed-100")
                }
                "world" -> {
                    applyConfig(mapActivity,"OSM.json-scale-100000-ch_oev.db-d-f-ch_ways.db-d-f-closedways_\$\$.db-d-f-chm_\$\$.db-d-f-osm_pois_\$\$.db-d-f-ch_wiki_\$\$.db-d-f-osm_mtb.db-d-f-bazl_\$\$.db-d-f-ch_communities.db-d-f-ch_herden_\$\$.db-d-f-ch_schiess_\$\$.db-d-f-osm_wetland_\$\$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-9-f-10-f-11-f-12-f-99-f-speed-100")
                }
                "world_velo" -> {
                    applyConfig(mapActivity,"OSM.json-scale-100000-ch_oev.db-d-f-ch_ways.db-d-f-closedways_\$\$.db-d-f-chm_\$\$.db-d-f-osm_pois_\$\$.db-d-f-ch_wiki_\$\$.db-d-f-osm_mtb.db-d-f-bazl_\$\$.db-d-f-ch_communities.db-d-f-ch_herden_\$\$.db-d-f-ch_schiess_\$\$.db-d-f-osm_wetland_\$\$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-9-f-10-f-11-f-12-f-99-f-speed-250")
                }
                "culture" -> {
                    applyConfig(mapActivity,"CH_Landeskarte.json-scale-50000-ch_oev.db-d-t-p-1-t-2-t-3-t-4-t-5-t-6-t-ch_ways.db-d-f-closedways_\$\$.db-d-f-chm_\$\$.db-d-f-osm_pois_\$\$.db-d-t-p-1-t-2-t-3-f-4-t-5-t-6-t-7-t-8-t-9-t-10-t-11-f-12-f-13-f-14-t-15-t-16-t-17-t-18-f-ch_wiki_\$\$.db-d-t-p-1-t-2-t-3-t-4-t-osm_mtb.db-d-f-bazl_\$\$.db-d-f-ch_communities.db-d-f-ch_herden_\$\$.db-d-f-ch_schiess_\$\$.db-d-f-osm_wetland_\$\$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-9-f-10-f-11-f-99-f-speed-100")
                }
                else -> logError{"**** Nonexistant profile '$prof' cannot be initialized. We leave settings as they are."}
            }
        }
        mapActivity.prefs.edit().putString("currentProfile", prof).apply()
        if(prof!="world" && prof!="world_velo") {
            // Disable shown objects that are not part of the current profile
            var changed = false
            for ((name, mo) in mapActivity.mapView.mapObjectsList) {
                if (mo.showObjects) {
                    val dbVariable = mo.dbName.replace(
                        "${mapActivity.getString(AppStrings.regionName)}.",
                        "\$\$."
                    )
                    if (!mo.dbName.startsWith("ch_") && !lastConfig.contains(dbVariable) && !lastConfig.contains(
                            mo.dbName
                        )
                    ) {
                        logDebug{"Disable ${mo.dbName} as it is not found in current profile"}
                        mo.showObjects = false
                        changed = true
                    }
                }
            }
            if (changed) mapActivity.refreshMap()
        }
        mapActivity.reloadMapData()
    }

    fun openUrl(url: String, context: Context) {
        if (url.contains("http")) {
            try {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                browserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(browserIntent)
            } catch (e: Exception) {
                Log.d("UrlLink", "failed to open Link: $e")
            }
        }
    }

    private fun confirmReset(
        mapActivity: MapActivity,
        key: String,
        onOkClicked: () -> Unit,
        dialog: DialogInterface,
        which: Int
    ) {
        mapActivity.prefs.edit().remove("profile_$key").apply()
        mapActivity.prefs.edit().remove(key).apply()
        ProfileManager.applyProfile(mapActivity, key)
        mapActivity.refreshViews()
        scheduleMenuTip(mapActivity)
        onOkClicked()
    }

    private fun cancelDialog(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun showMenuTip(mapActivity:MapActivity) {
        mapActivity.runOnUiThread{showDownloadingDialog(mapActivity)}
    }

    private fun showDownloadingDialog(mapActivity: MapActivity)
    {
        mapActivity.showTip("tip_showmenu")
        var downloads=0
        for(mo in mapActivity.mapObjects) if(mo.isDownloading) downloads++
        if (downloads > 0) {
            // Reload the profile once all downloads in progress are finished
            reloadPending = true

            val builder = AlertDialog.Builder(mapActivity, StyleIds.dialogTheme)
            builder.setMessage(mapActivity.getString(AppStrings.menuTipMessage))
            builder.setPositiveButton(AppStrings.ok) { dialog, _ ->
                dialog.cancel()
            }
            var dialog = builder.create()
            dialog.show()
            val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            button.setTextColor(ColorResolver.resolve(mapActivity, ColorRes.accent))
        }
    }

    fun openPanel(mapActivity: MapActivity) {
        mapActivity.showFragment(ProfileFragment())
    }

    fun reloadAfterDownload(mapActivity: MapActivity) {
        if (reloadPending){
            var downloads = 0
            for(mo in mapActivity.mapObjects) if(mo.isDownloading) downloads++
            if(downloads==0) {
                // Reload profile after download
                reloadPending = false
                Log.i("smma", "Reloading profile after MapObjects were downloaded")
                val profile = mapActivity.prefs.getString("currentProfile", "none")
                if (profile != null) {
                    ProfileManager.applyProfile(mapActivity, profile)
                }
            }
        }
    }

    fun showResetDialog(mapActivity: MapActivity, key: String, onOkClicked: () -> Unit) {
        val builder = AlertDialog.Builder(mapActivity, StyleIds.dialogTheme)
        builder.setMessage(mapActivity.getString(AppStrings.updateMessage))
        builder.setPositiveButton(AppStrings.ok) { dialog, which -> confirmReset(mapActivity, key, onOkClicked, dialog, which) }
        builder.setNeutralButton(AppStrings.cancel) { dialog, which -> cancelDialog(dialog, which)}
        val dialog = builder.show()
        val buttonAccentColor = ColorResolver.resolve(mapActivity, ColorRes.accent)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonAccentColor)
    }

    fun buildConfigString(mapActivity: MapActivity) : String {
        var newConfig = "${mapActivity.mapLayerName}.json-" +
                "scale-${mapActivity.prefs.getInt("mapScale", 25000)}-"
        for (mo in mapActivity.mapObjects) {
            val dbVariable =
                mo.dbName.replace("${mapActivity.getString(AppStrings.regionName)}.", "\$\$.")
            newConfig += "$dbVariable" +
                    "-d-${if (mo.showObjects) "t" else "f"}-"
            if (mo.showObjects) {
                if (mo.pois.isNotEmpty()) newConfig += "p-"
                for (poi in mo.pois) {
                    newConfig += "${poi.type}-${if (poi.isShow()) "t" else "f"}-"
                }
                if (mo.linkTypes.isNotEmpty()) newConfig += "l-"
                for (lt in mo.linkTypes) {
                    newConfig += "${lt.type}-${if (lt.isShow()) "t" else "f"}-"
                }
                if (mo.areaTypes.isNotEmpty()) newConfig += "a-"
                for (at in mo.areaTypes) {
                    newConfig += "${at.type}-${if (at.isShow()) "t" else "f"}-"
                }
            }
        }
        newConfig += "b-"
        var i = 0
        for (b in mapActivity.actionButtons) {
            // Map the button position to its number in the configuration
            val nr = when (i) {
                0 -> 1
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 5
                5 -> 6
                6 -> 7
                7 -> 99
                8 -> 9
                9 -> 10
                11 -> 8
                13 -> 11
                14 -> 12
                else -> 0
            }
            if (nr != 0)
                newConfig += "$nr${if (b.selected) "-t-" else "-f-"}"
            i++
        }
        val speed = (mapActivity.prefs.getInt(mapActivity.getString(AppStrings.speedKey), 262) + 738f) / 1000f
        val realSpeed = (speed * speed * speed * 100f).roundToInt()
        newConfig += "speed-$realSpeed"
        return newConfig
    }

    fun saveProfileConfig(mapActivity: MapActivity) {
        if(configuring) return
        // Save changes to current profile
        val profile = mapActivity.prefs.getString("currentProfile", "none")
        val config = buildConfigString(mapActivity)
        mapActivity.prefs.edit().putString("profile_$profile", config).apply()
    }

    fun applyConfig(mapActivity:MapActivity,config:String) {
        lastConfig = config
        configuring = true
        logDebug{"Changing configuration to $config"}
        val parts = config.replace("--","-=").split("-")
        var part = 0
        var mapObjects = false
        var configType = ""
        var configDB = ""
        var configIndex = ""
        var changedDB = 0
        while(part < parts.size) {
            var configValue = parts[part++].replace("=", "-")
            if (configValue.endsWith(".db")) {
                val regionName = mapActivity.getString(AppStrings.regionName)
                configDB = configValue.replace("\$\$", regionName,true)
                for(db in 0 until mapActivity.mapObjects.size){
                    if(mapActivity.mapObjects[db].dbName == configDB) changedDB = db
                }
            } else if (configValue.endsWith(".json")) {
                for(db in 0 until mapActivity.mapTypeNames.size){
                    if(configValue.replace(".json","") == mapActivity.mapTypeNames[db]) {
                        mapActivity.onMapTypeSelected(db)
                        break
                    }
                }
            } else {
                if (configValue == "l" || configValue == "p" || configValue == "a" || configValue == "d" || configValue == "b"
                    || configValue == "lat" || configValue == "lon" || configValue == "scale" || configValue == "speed"
                ) {
                    configType = configValue
                } else if (configValue == "t" || configValue == "f") {
                    val isSet = configValue == "t"
                    if (configType == "b") {
                        if (configIndex == "99") mapActivity.actionButtons[7].selected = isSet
                        else if (configIndex == "8") mapActivity.actionButtons[11].selected = isSet
                        else if (configIndex == "10") mapActivity.actionButtons[9].selected = isSet
                        else if (configIndex == "11") mapActivity.actionButtons[13].selected = isSet
                        else if (configIndex == "12") mapActivity.actionButtons[14].selected = isSet
                        else if(configIndex.toInt()<=mapActivity.actionButtons.size) mapActivity.actionButtons[configIndex.toInt() - 1].selected = isSet
                    } else {
                        if(configDB=="") {
                            Log.e("smma", "**** Config: DB not set")
                            continue
                        }
                        if(configType=="") {
                            Log.e("smma", "**** Config: ConfigType not set")
                            continue
                        }
                    }
                    val modifiedMO = mapActivity.mapObjects[changedDB]
                    if (configType == "d") {
                        modifiedMO.showObjects = isSet
                        mapObjects = true
                        continue
                    } else if (configIndex == "") {
                        Log.e("smma", "**** Config: ConfigIndex not set")
                        continue
                    } else if(configType=="p" || configType=="l" || configType=="a")
                        when (configType) {
                            "p" -> modifiedMO.setPoiShown(
                                configIndex.toInt(),
                                isSet
                            )
                            "l" -> modifiedMO.setLineShown(
                                configIndex.toInt(),
                                isSet
                            )
                            "a" -> modifiedMO.setAreaShown(
                                configIndex.toInt(),
                                isSet
                            )
                        }
                    modifiedMO.applyVisibility()
                } else if (configValue.toIntOrNull() != null) {
                    if(configType=="scale") {
                        mapActivity.prefs.edit().putInt("mapScale", configValue.toInt()).apply()
                    }else if(configType=="speed"){
                        val region = configValue.toFloat() / 100.0
                        val speed = (Math.pow(region, 1.0 / 3.0) * 1000f - 738f).toInt()
                        mapActivity.prefs.edit().putInt(mapActivity.getString(AppStrings.speedKey), speed)
                            .apply()
                    }else {
                        configIndex = configValue
                    }
                } else if (configValue.toFloatOrNull() != null) {
                    if(configType=="lon") mapActivity.prefs.edit().putFloat("lat", configValue.toFloat()).apply()
                    else if(configType=="lat") mapActivity.prefs.edit().putFloat("lon", configValue.toFloat()).apply()
                    else Log.e("smma", "**** Got unexpected float in configuration")
                } else {
                    if(configValue!="") Log.e("smma", "**** Unknown command '$configValue' in configuration")
                }
            }
        }
        if (mapObjects) mapActivity.refreshMap()        // If MapObjects are involved, we need to redraw all
        val center = PointF(mapActivity.prefs.getFloat("lat", mapActivity.getDefaultCenter().x), mapActivity.prefs.getFloat("lon", mapActivity.getDefaultCenter().y))
        mapActivity.mapView.setCenterAndScale(center,mapActivity.prefs.getInt("mapScale",mapActivity.getDefaultScale()))
        mapActivity.refreshActionButtons(false)

        configuring = false
    }

    fun scheduleMenuTip(mapActivity: MapActivity) {
        Handler(Looper.getMainLooper()).postDelayed({
            showMenuTip(mapActivity)
        }, 500)
    }
}
