/*
 * Holds colour resource ids, not colour values; resolving one needs a Context, for example through
 * ContextCompat.getColor. Several names share one resource, so changing that resource changes
 * every name that points to it.
 */
package com.ralsaria.mapslibrary;

/** Color resource ids under the names the code uses for them. */
public abstract class ColorRes {
    public static final int accent = R.color.colorAccent;
    /**
     * alert, deleteColor and dialogNegativeText all point to dangerBackgroundColor and always show
     * the same colour.
     */
    public static final int alert = R.color.dangerBackgroundColor;
    public static final int background = R.color.background;
    public static final int deleteColor = R.color.dangerBackgroundColor;
    public static final int dialogNegativeText = R.color.dangerBackgroundColor;
    public static final int exportBackground = R.color.exportBackground;
    public static final int exportText = R.color.exportText;
    /**
     * foreground, primaryText and TEXT are three names for text_primary.
     */
    public static final int foreground = R.color.text_primary;
    public static final int GRAPH_FILL = R.color.graph_fill;
    public static final int highlight = R.color.btnOrange;
    public static final int html_entry_background = R.color.html_entry_background;
    public static final int primary = R.color.colorPrimary;
    public static final int primaryText = R.color.text_primary;
    public static final int ROUTE_ACCENT = R.color.route_accent;
    /**
     * secondary and secondaryText both name the secondaryText resource.
     */
    public static final int secondary = R.color.secondaryText;
    public static final int secondaryText = R.color.secondaryText;
    public static final int SPEED_HIGH = R.color.speed_high;
    public static final int SPEED_LOW = R.color.speed_low;
    public static final int SPEED_MID = R.color.speed_mid;
    public static final int swipeBackground = R.color.swipeBackground;
    public static final int swipeTextDay = R.color.swipeTextDay;
    public static final int TEXT = R.color.text_primary;
    public static final int textColorDark = R.color.textColorDark;
    public static final int textColorLight = R.color.textColorLight;
    public static final int TRACK_MARK = R.color.track_mark;
    public static final int weatherBackground = R.color.weatherBackground;
}
