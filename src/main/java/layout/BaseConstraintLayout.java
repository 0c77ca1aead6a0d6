/*
 * Abstract ConstraintLayout that implements LayoutCallbacks, passes a null Context to its parent
 * and shares one static flag.
 */
package layout;

import view.LayoutCallbacks;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements LayoutCallbacks {
    public static boolean enabled = false;

    protected BaseConstraintLayout() {
        super(null);

    }
}
