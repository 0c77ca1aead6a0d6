// Stand-in for the Google Places SDK's entry point (com.google.android.libraries.places.api.Places). The served
// client (6.x) has no initialize(Context, String), needs Java 21 and calls Google at once; this one answers from
// the small list of places below, with the members SearchFragment calls.
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.PlacesClient

object Places {
    private var apiKey: String? = null

    // name;address;lat;lon;type
    private val PLACES = """
        Zürich;8001 Zürich, Schweiz;47.3769;8.5417;locality
        Zürichsee;Zürichsee, Schweiz;47.2225;8.7523;natural_feature
        Zermatt;3920 Zermatt, Schweiz;46.0207;7.7491;locality
        Bern;3011 Bern, Schweiz;46.9480;7.4474;locality
        Bundeshaus;Bundesplatz 3, 3005 Bern, Schweiz;46.9466;7.4442;landmark
        Basel;4051 Basel, Schweiz;47.5596;7.5886;locality
        Luzern;6003 Luzern, Schweiz;47.0502;8.3093;locality
        Kapellbrücke;Kapellbrücke, 6002 Luzern, Schweiz;47.0516;8.3075;landmark
        Lugano;6900 Lugano, Schweiz;46.0037;8.9511;locality
        Genève;1204 Genève, Suisse;46.2044;6.1432;locality
        St. Gallen;9000 St. Gallen, Schweiz;47.4245;9.3767;locality
        Interlaken;3800 Interlaken, Schweiz;46.6863;7.8632;locality
        Matterhorn;Matterhorn, 3920 Zermatt, Schweiz;45.9763;7.6586;natural_feature
        Eiger;Eiger, 3818 Grindelwald, Schweiz;46.5775;8.0053;natural_feature
        Pilatus;Pilatus, 6010 Kriens, Schweiz;46.9787;8.2539;natural_feature
        Rheinfall;Rheinfall, 8212 Neuhausen, Schweiz;47.6779;8.6155;natural_feature
        Château de Chillon;Avenue de Chillon 21, 1820 Veytaux, Suisse;46.4141;6.9275;landmark
        Jungfraujoch;Jungfraujoch, 3801 Fieschertal, Schweiz;46.5475;7.9853;landmark
    """.trimIndent().lines().map { it.split(";") }

    fun isInitialized() = apiKey != null

    /**
     * The context is ignored, and the key is only stored: the client this stub creates answers
     * from PLACES, while the SDK's client sends requests to Google.
     */
    fun initialize(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }

    fun createClient(context: Context): PlacesClient {
        check(isInitialized()) { "Places must be initialized first." }
        return PlacesClient(PLACES.map { Place(it[0], it[1], LatLng(it[2].toDouble(), it[3].toDouble()), it[4]) })
    }
}
