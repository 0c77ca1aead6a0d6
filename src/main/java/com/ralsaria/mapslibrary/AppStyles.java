package com.ralsaria.mapslibrary;

/** Style resource ids under the names the code uses for them. */
public abstract class AppStyles {
    public static final int dialogTheme = R.style.AlertDialogTheme;
}
