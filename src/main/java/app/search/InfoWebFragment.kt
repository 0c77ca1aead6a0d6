/*
 * Shows an info page in a WebView inside the main activity's bottom sheet. The page is either a
 * remote URL or HTML assembled from assets, preferences or inline text, with $...$ placeholders
 * filled from version, subscription and language text. Custom URL schemes clicked in the page are
 * caught and turned into purchases, store subscription pages, a weather calibration start, or a
 * redeem-code dialog whose input is sent through DownloadManager. Callers set directory,
 * titleResId or fixedTitle before showing the fragment, and the instance state carries those three
 * across recreation. The weather subscription page may hand off to an external app, and its result
 * is written to preferences before this page is reopened with a thanks title.
 */
package app.search

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.logError
import com.ralsaria.mapslibrary.logWarning
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.weather.AssetController
import app.weather.WeatherReport
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

class InfoWebFragment : Fragment() {

    lateinit var webView: WebView
    lateinit var titleTextView: TextView

    var directory: String = "about"  //default value
    var titleResId = R.string.info //default value

    /**
     * When non-null it is shown instead of the titleResId text.
     */
    var fixedTitle: String? = null

    private lateinit var mainActivity: MainActivity

    /**
     * Holds the last code typed in the redeem dialog, set by onRedeemConfirmed.
     */
    private var redeemCode = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The cast throws if another activity hosts this fragment. Every later step relies on
        // MainActivity's prefs, bottom sheet and subscription helpers.
        mainActivity = activity as MainActivity

        val root = inflater.inflate(R.layout.fragment_html_web_view, container, false)

        titleTextView = root.findViewById(R.id.titleTextView)
        // State is restored before the title is set, so a recreated fragment shows the same page.
        // The !! throws if a saved bundle lacks "directory".
        if (savedInstanceState!=null) {
            directory = savedInstanceState.getString("directory")!!
            titleResId = savedInstanceState.getInt("titleResId")
            fixedTitle = savedInstanceState.getString("fixedTitle")
        }

        if (fixedTitle!=null) {
            titleTextView.text = fixedTitle
        } else {
            titleTextView.setText(titleResId)
        }
        webView = root.findViewById(R.id.htmlWebView)
        webView.settings.javaScriptEnabled = true
        // Forced dark is applied only when the feature exists and the app theme is dark. The
        // locally built page gets its own dark body class further down.
        if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            if (GeoUtils.isDarkTheme(mainActivity)) {
                WebSettingsCompat.setForceDark(webView.settings, 2)
            }
        }
        // Computed once and read later by the $ecmwf$ replacement and the button removal.
        val ecmwfSub = WeatherReport.isCalibrationActive(mainActivity.prefs) && mainActivity.prefs.getBoolean("ECMWFactivated", false)

        webView.webViewClient = object : WebViewClient() {
            // Runs once the WebView has drawn the loaded content, so the sheet does not expand
            // over a blank page.
            private fun onVisualStateReady(fragment: InfoWebFragment, it: Long) {
                fragment.mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (WebViewFeature.isFeatureSupported("VISUAL_STATE_CALLBACK")) {
                    WebViewCompat.postVisualStateCallback(
                        webView,
                        100
                    ) { onVisualStateReady(this@InfoWebFragment, it) }
                } else {
                    mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                }
            }

            // Every navigation comes through here, and the method always returns true, so the
            // WebView never leaves the loaded page. Links become app actions or are handed to
            // another app through ACTION_VIEW.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (url.startsWith("wbuy://")) {
                    WeatherReport.showInfoDialog(mainActivity.mapView)
                    mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    mainActivity
                        .purchase("com.ralsaria.swisspromap.weather.y_a")
                }

                if (url.startsWith("wstart://")) {
                    WeatherReport.showInfoDialog(mainActivity.mapView)
                    mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

                    // The calibration end time is written only when none is stored (the 0
                    // default). Repeated clicks therefore do not extend it. The stored value is
                    // the current time plus a fixed millisecond offset.
                    if (this@InfoWebFragment.mainActivity.prefs.getLong("weatherCalibration",0) == 0L) {
                        this@InfoWebFragment.mainActivity.prefs.edit()
                            .putLong(
                                "weatherCalibration",
                                System.currentTimeMillis() + 1209600000L
                            ).apply()
                    }
                }

                if (url.startsWith("buy://")) {
                    mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    mainActivity.purchase("com.ralsaria.swisspromap.yearly_a")
                } else if (url.startsWith("redeem://")) {
                    showRedeemDialog(requireContext())


                } else if (url.startsWith("showaboinplay://")) {
                    val intent = Intent(
                        "android.intent.action.VIEW",
                        "https://play.google.com/store/account/subscriptions?sku=com.ralsaria.swisspromap.yearly_a&package=com.ralsaria.smma".toUri()
                    )
                    this@InfoWebFragment.mainActivity.startActivity(intent)

                } else if (url.startsWith("showaboweatherinplay://")) {
                    val intent = Intent(
                        "android.intent.action.VIEW",
                        "https://play.google.com/store/account/subscriptions?sku=com.ralsaria.swisspromap.weather.y_a&package=com.ralsaria.smma".toUri()
                    )
                    this@InfoWebFragment.mainActivity.startActivity(intent)
                } else if (isAdded && url != "") {
                    try {
                        val intent = Intent("android.intent.action.VIEW", url.toUri())
                        this@InfoWebFragment.startActivity(intent)
                    } catch (ex: Exception) {
                        logError(this) { "There does not seem to be an activity that can handle the url: " + url }
                    }

                }
                return true
            }
        }

        // Anything not starting with "http" is built locally as an HTML string.
        if (!directory.startsWith("http")) {


            // The stylesheet link is relative, so it resolves against the base URL given to
            // loadDataWithBaseURL. The dark variant differs only by the body class.
            var wwwSite = if (!GeoUtils.isDarkTheme(mainActivity)) "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /><link rel=\"stylesheet\" href=\"swissStyle.css\"></head><body>" else "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /><link rel=\"stylesheet\" href=\"swissStyle.css\"></head><body class=\"my-dark-mode\">"
            // The language string picks the asset file. For example, directory "about" with lang
            // "fr" reads html/about/fr.html.
            val language = getString(R.string.lang)

            if (directory.startsWith("data://")) {
                wwwSite += directory.replace("data://", "")
            } else if (directory.startsWith("legend_"))
                wwwSite += mainActivity.prefs.getString(directory, directory)
            else if (directory.startsWith("%html%"))
                wwwSite += directory.replace("%html%", "")
            else

                wwwSite += AssetController.getInstance(mainActivity)
                    .readAssetAsString("html/" + directory + "/" + language + ".html")

            wwwSite += "</body></html>"


            // A status-specific page is put in front of the whole wrapped page. It is yes_ when
            // settings are visible, free_ when only a trial is active, and no_ otherwise.
            if (directory == "aboinfo") {
                wwwSite = if (mainActivity.getSettingsVisible()) {
                    AssetController.getInstance(mainActivity).readAssetAsString(
                        "html/" + directory + "/yes_" + language + ".html"
                    ) + wwwSite
                } else if (mainActivity.isTrialActive()) {
                    AssetController.getInstance(mainActivity).readAssetAsString(
                        "html/" + directory + "/free_" + language + ".html"
                    ) + wwwSite
                } else {
                    AssetController.getInstance(mainActivity).readAssetAsString(
                        "html/" + directory + "/no_" + language + ".html"
                    ) + wwwSite
                }
            }


            // In the weather variant, yes_ needs both active calibration and the
            // hasOrHadWeatherSubscription flag. Otherwise it is free_ when isWeatherCalibrated is
            // true, and no_ when not.
            if (directory == "aboinfoweather") {
                wwwSite = if (WeatherReport.isCalibrationActive(mainActivity.prefs) && mainActivity.prefs.getBoolean(
                        "hasOrHadWeatherSubscription", false)
                ) {
                    AssetController.getInstance(mainActivity).readAssetAsString(
                        "html/" + directory + "/yes_" + language + ".html"
                    ) + wwwSite
                } else if (mainActivity.isWeatherCalibrated()) {
                    AssetController.getInstance(mainActivity).readAssetAsString(
                        "html/" + directory + "/free_" + language + ".html"
                    ) + wwwSite
                } else {
                    AssetController.getInstance(mainActivity).readAssetAsString(
                        "html/" + directory + "/no_" + language + ".html"
                    ) + wwwSite
                }
            }
            // Substitution runs after the status pages are added, so tokens inside them are filled
            // too. Each replace is literal, so a token absent from the page changes nothing.
            wwwSite = wwwSite.replace("\$version\$", "7.9.1")
            wwwSite = wwwSite.replace("\$id\$", "")
            wwwSite = wwwSite.replace("\$price\$", mainActivity.gpsLatText)
            wwwSite = wwwSite.replace("\$expiration\$", mainActivity.subscriptionStatusText())
            wwwSite = wwwSite.replace("\$wprice\$", mainActivity.gpsLonText)
            wwwSite = wwwSite.replace("\$lang\$", getString(R.string.lang))
            wwwSite = wwwSite.replace("\$wexpiration\$", mainActivity.weatherSubscriptionStatusText(null))
            // $ecmwf$ becomes a bold line only when ecmwfSub is true and is removed otherwise.
            wwwSite = wwwSite.replace("\$ecmwf\$", if (ecmwfSub) "<b><br>" + getString(R.string.ecmwfweatherwebsite) + "</b>" else "")
            if (ecmwfSub)
                // The regex drops the weather store-subscription button and the two breaks after
                // it. The lazy .*? stops at the first </a>, and because '.' does not match
                // newlines, a label spanning lines is left in place.
                wwwSite = wwwSite.replace("<a class=\"buttonstyle\" href=\"showaboweatherinplay://xxx\">.*?</a><br><br>".toRegex(),"")
            // With the asset base URL, relative references such as swissStyle.css load from the
            // app's assets.
            webView.loadDataWithBaseURL(
                "file:///android_asset/html/basepath/",
                wwwSite, "text/html; charset=utf-8", "utf-8", null
            )
        } else {
            // Remote pages expand the sheet at once, and onPageFinished expands it again when
            // loading ends.
            webView.loadUrl(directory)
            mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // Runs on every creation of the weather page, recreation included. Clearing the tips flag
        // first means the external app is launched only once while tips stay off, and only when
        // calibration is inactive.
        if (directory == "aboinfoweather") {
            if (mainActivity.getTipsEnabled()) {
                if (!WeatherReport.isCalibrationActive(mainActivity.prefs)) {
                    mainActivity.setTipsEnabled(false)
                    launchEcmwfApp()
                }
            }
        }
        return root
    }

    /**
     * Saves exactly the three fields that onCreateView reads back. redeemCode is not saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("directory",directory)
        outState.putInt("titleResId",titleResId)
        outState.putString("fixedTitle",fixedTitle)
        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * The extra that the external app's result must set to true for onActivityResult to count
         * it as success.
         */
        private val successExtraKey = "com.ralsaria.pflotsh.ecmwfsuccess"

        /**
         * Builds the JSON body by hand from the device name, the fixed app version, the escaped
         * code and the SDK level, then logs it. It enqueues a download to the map server carrying
         * the raw code and that body. It then hides the sheet and dismisses the dialog, which
         * otherwise stays open.
         */
        private fun onRedeemConfirmed(
            redeemInput: EditText,
            fragment: InfoWebFragment,
            dialog: AlertDialog,
            view: View
        ) {
            fragment.redeemCode = redeemInput.text.toString()
            // the code is user input, so quotes and backslashes are escaped for the JSON body
            val escapedCode = fragment.redeemCode.replace("\\", "\\\\").replace("\"", "\\\"")
            val extras = ("{\n"
                    + "  \"type\" : \"redeem\",\n"
                    + "  \"model\" : \"" + GeoUtils.deviceName() + "\",\n"
                    + "  \"app_version\" : \"7.9.1 (196)\",\n"
                    + "  \"code\" : \"" + escapedCode + "\",\n"
                    + "  \"system_version\" : \"Android " + Build.VERSION.SDK_INT + "\",\n"
                    + "  \"product\" : \"SPM\"\n"
                    + "}")
            logWarning(fragment) { extras }
            // The unescaped code is passed here, and the escaped form appears only inside the
            // body.
            val download = DownloadManager.Download(
                fragment.mainActivity.mapView.mapServer,
                fragment.redeemCode,
                fragment.mainActivity,
                requestResponse = extras
            )
            DownloadManager.enqueue(download, true)
            fragment.mainActivity.bottomSheetBehavior.state =
                BottomSheetBehavior.STATE_HIDDEN
            dialog.dismiss()
        }

        /**
         * Must run from the show listener, because the positive button exists only once the dialog
         * is shown. Replacing its click listener bypasses the default auto-dismiss, so the dialog
         * closes only in onRedeemConfirmed.
         */
        private fun attachRedeemClickListener(
            dialog: AlertDialog,
            redeemInput: EditText,
            fragment: InfoWebFragment,
            dialogInterface: DialogInterface
        ) {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener { view: View ->
                onRedeemConfirmed(
                    redeemInput,
                    fragment,
                    dialog,
                    view
                )
            }
        }
    }

    /**
     * Matched in onActivityResult to pick out the result of launchEcmwfApp.
     */
    private val ecmwfRequestCode = 12

    /**
     * Limits the view intent to one package and checks with resolveActivity that it can be
     * handled. If no handler is found, ECMWFactivated is cleared instead of starting anything.
     */
    private fun launchEcmwfApp() {
        val ecmwfLink = "pflotshecmwf://pflotsh/".toUri()
        val i = Intent(Intent.ACTION_VIEW)
        i.data = ecmwfLink
        i.setPackage("com.ralsaria.pflotsh.ecmwf_a")
        if (i.resolveActivity(mainActivity.packageManager) != null) {
            startActivityForResult(i, ecmwfRequestCode)
        } else {
            //not yet installed.
            mainActivity.prefs.edit().putBoolean("ECMWFactivated", false).apply()
        }
    }
    /**
     * On success the three writes use commit, so they are stored before the new fragment reads
     * them. The calibration end is set to now plus a fixed offset, overwriting any earlier value.
     * A null result or one without the success extra, cancel included, clears ECMWFactivated.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ecmwfRequestCode) {
            if (data!=null && data.getBooleanExtra(successExtraKey,false)) {
                val now = System.currentTimeMillis()
                mainActivity.prefs.edit().putBoolean("ECMWFactivated", true).commit()
                mainActivity.prefs.edit().putBoolean("hasOrHadWeatherSubscription", true).commit()
                mainActivity.prefs.edit().putLong("weatherCalibration", now + 2419200000L)
                    .commit()
                // A fresh instance is needed because directory and titleResId are only read in
                // onCreateView.
                val infoWebFragment = InfoWebFragment()
                infoWebFragment.directory = "aboinfoweather"
                infoWebFragment.titleResId = R.string.thanks
                mainActivity.showFragment(infoWebFragment)
            } else {
                mainActivity.prefs.edit().putBoolean("ECMWFactivated", false).apply()
            }
        }

    }

    /**
     * Both buttons get null listeners. Cancel keeps the default dismiss, while the positive button
     * is rewired once the dialog is shown.
     */
    private fun showRedeemDialog(context: Context) {
        // Создаем EditText для ввода текста
        val redeemInput = EditText(context)
        redeemInput.hint = "xxxx-xxxx-xxxx"
        // Focus is requested before the dialog exists. Showing the keyboard relies on the soft
        // input mode set on the window below.
        redeemInput.requestFocus()

        val dialog = AlertDialog.Builder(
            context,
            R.style.AlertDialog_NoMinWidth
        )
            .setMessage(requireContext().getString(R.string.entercode))
            .setView(redeemInput)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .create()

        // Устанавливаем режим ввода
        dialog.window
            ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        // Добавляем логику обработки нажатия на кнопку
        dialog.setOnShowListener { dialogInterface: DialogInterface ->
            attachRedeemClickListener(
                dialog,
                redeemInput,
                this,
                dialogInterface
            )
        }

        dialog.show()
    }


}
