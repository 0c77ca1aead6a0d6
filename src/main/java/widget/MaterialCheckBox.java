/*
 * A check box that can tint its button from theme colors. The three-argument constructor wraps the
 * context in a theme overlay, applies an explicit buttonTint from XML if one is given, and stores
 * the useMaterialThemeColors attribute. On attach, that flag applies the theme tint only when no
 * tint list is set yet, so an explicit buttonTint wins. The theme tint list is built once and
 * cached.
 */
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {
    /**
     * Fallback style used both for the overlay and for reading attributes when the theme supplies
     * none.
     */
    private static final int defaultStyle = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    /**
     * Rows are, in order, enabled and checked, enabled and unchecked, disabled and checked,
     * disabled and unchecked. A negative attribute means that state must be absent. Row i pairs
     * with colors[i] below.
     */
    private static final int[][] stateList = {
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked},
    };
    /**
     * Built on first use and never rebuilt, so later theme changes do not reach it.
     */
    private ColorStateList materialTint;
    private boolean useMaterialTheme;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        // Delegates with the checkboxStyle theme attribute as the default style.
        this(context, attrs, R.attr.checkboxStyle);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialTint == null) {
            int controlActivatedColor =
                    MaterialColors.getColor(this, R.attr.colorControlActivated);
            int controlNormalColor = MaterialColors.getColor(this, R.attr.colorControlNormal);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            int[][] states = MaterialCheckBox.stateList;
            int[] colors = new int[states.length];
            // Alpha 1 puts colorControlActivated fully over the surface, so an enabled checked box
            // shows the activated color.
            int defaultColor = MaterialColors.layer(colorSurface, controlActivatedColor, 1f);
            colors[0] = defaultColor;
            // An enabled unchecked box blends colorControlNormal over colorSurface at 0.54.
            colors[1] = MaterialColors.layer(colorSurface, controlNormalColor, 0.54f);
            colors[2] = MaterialColors.layer(colorSurface, controlNormalColor, 0.38f);
            // Both disabled rows use 0.38, whether checked or not.
            colors[3] = MaterialColors.layer(colorSurface, controlNormalColor, 0.38f);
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
            // Passing false clears the tint entirely and does not restore a buttonTint that was
            // read from XML.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    public MaterialCheckBox(
            Context context,
            AttributeSet attrs,
            int style) {
        // The overlay-wrapped context goes to the parent, so getContext() below returns the
        // wrapped context rather than the argument.
        super(
                MaterialThemeOverlay.wrap(context, attrs, style, defaultStyle), attrs, style);
        Context context2 = getContext();
        TypedArray attributes =
                ThemeEnforcement.obtainStyledAttributes(
                        context2, attrs, R.styleable.MaterialCheckBox, style,
                        defaultStyle);
        if (attributes.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(
                    this,
                    MaterialResources.getColorStateList(
                            context2, attributes, R.styleable.MaterialCheckBox_buttonTint));
        }
        useMaterialTheme = attributes.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // The TypedArray is recycled after its last read and must not be used after this.
        attributes.recycle();
    }
}
