/*
 * Gives the view ids from R.id the names the code uses. Each constant holds the same integer as
 * its R.id field, so findViewById works with either. Being abstract, the class is only a holder of
 * these fields and can't be instantiated itself.
 */
package com.ralsaria.mapslibrary;

/** Id resource ids under the names the code uses for them. */
public abstract class AppIds {
    public static final int closeButton = R.id.closeButton;
    public static final int contentLayout = R.id.contentLayout;
    public static final int filterButton = R.id.filterButton;
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int listContainer = R.id.listContainer;
    public static final int nestedScrollView = R.id.nestedScrollView;
    public static final int okButton = R.id.okButton;
    public static final int searchText = R.id.searchText;
    public static final int titleText = R.id.titleText;
    public static final int trackDate = R.id.trackDate;
    public static final int trackIcon = R.id.trackIcon;
    public static final int trackList = R.id.trackList;
    public static final int trackName = R.id.trackName;
}
