/*
 * Holds one fixed style resource id as a compile-time constant.
 */
package theme;

public abstract class StyleIds {
    public static final int styleRes = 2131427359;
}
