package com.ralsaria.smma;

import android.webkit.WebSettings;
import androidx.webkit.WebSettingsCompat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow: the WebView of a device with a current WebView APK, which accepts the darkening setting
 * (Robolectric's WebView has no APK features, so the library refuses it).
 */
@Implements(WebSettingsCompat.class)
public class DarkeningWebSettings {
    @Implementation
    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
    }
}
