package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import color.ColorHelper;
import material.MaterialAttrs;
import material.MaterialStyleables;
import material.MaterialStyles;
import overlay.ThemeOverlayHelper;
import resources.ResourceHelper;

public class MaterialCheckBox extends AppCompatCheckBox {
    private static final int defaultStyle = MaterialStyles.compoundButtonDefault;
    /**
     * Row order matters: each row pairs with the same index in the colors array built below, and a
     * ColorStateList picks the first row that matches, so the enabled rows come before the
     * disabled ones.
     */
    private static final int[][] stateList = {
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked},
    };
    private ColorStateList materialTint;
    private boolean useMaterialTheme;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, MaterialAttrs.compoundButtonStyle);
    }

    /**
     * Built on first use and kept in materialTint, so the theme colors read by the first call are
     * the ones reused later.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialTint == null) {
            int controlActivatedColor =
                    ColorHelper.getColor(this, MaterialAttrs.colorControlActivated);
            int controlNormalColor = ColorHelper.getColor(this, MaterialAttrs.colorControlNormal);
            int colorSurface = ColorHelper.getColor(this, MaterialAttrs.colorSurface);
            int[][] states = MaterialCheckBox.stateList;
            int[] colors = new int[states.length];
            // The weights 1, 0.54, 0.38 and 0.38 follow the stateList rows: checked, unchecked,
            // then the two disabled rows.
            int defaultColor = ColorHelper.blend(colorSurface, controlActivatedColor, 1f);
            colors[0] = defaultColor;
            colors[1] = ColorHelper.blend(colorSurface, controlNormalColor, 0.54f);
            colors[2] = ColorHelper.blend(colorSurface, controlNormalColor, 0.38f);
            colors[3] = ColorHelper.blend(colorSurface, controlNormalColor, 0.38f);
            materialTint = new ColorStateList(states, colors);
        }
        return materialTint;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The theme colors are applied on attach only when the flag read from XML is set and
        // CompoundButtonCompat.getButtonTintList(this) returns null.
        if (useMaterialTheme && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean v) {
        useMaterialTheme = v;
        if (v) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    public MaterialCheckBox(
            Context context,
            AttributeSet attrs,
            int style) {
        // The context is wrapped before super runs, so the parent reads its attributes through the
        // overlay, and getContext() below returns the wrapped context.
        super(
                ThemeOverlayHelper.wrap(context, attrs, style, defaultStyle), attrs, style);
        Context context2 = getContext();
        TypedArray attributes =
                ThemeEnforcement.obtainStyledAttributes(
                        context2, attrs, MaterialStyleables.compoundButton, style,
                        defaultStyle);
        if (attributes.hasValue(MaterialStyleables.compoundButtonTint)) {
            CompoundButtonCompat.setButtonTintList(
                    this,
                    ResourceHelper.getColorStateList(
                            context2, attributes, MaterialStyleables.compoundButtonTint));
        }
        // Only the flag is kept here. The theme tint itself is applied later, in
        // onAttachedToWindow.
        useMaterialTheme = attributes.getBoolean(MaterialStyleables.compoundButtonUseMaterialThemeColors, false);
        // A TypedArray must not be read after recycle, so every attribute is read above this line.
        attributes.recycle();
    }
}
