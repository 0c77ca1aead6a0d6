/*
 * Holds one fixed dimension resource id as a compile-time constant.
 */
package theme;

public abstract class DimenIds {
    public static final int dimenRes = 2131165355;
}
