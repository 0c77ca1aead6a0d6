package com.ralsaria.mapslibrary;

/** Style resource ids under the names the code uses for them. */
public abstract class StyleIds {
    public static final int alertDialog = R.style.AlertDialogTheme;
    public static final int alertDialogTheme = R.style.AlertDialogTheme;
    public static final int colorPickerTheme = R.style.ColorPickerTheme;
    public static final int dialog_theme = R.style.AlertDialogTheme;
    public static final int dialogTheme = R.style.AlertDialogTheme;
    public static final int DialogTheme = R.style.AlertDialogTheme;
}
