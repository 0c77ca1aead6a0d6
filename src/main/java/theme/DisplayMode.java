/*
 * Declares a two-value enum, ALWAYS and LAST, with no extra state.
 */
package theme;

public enum DisplayMode {
    ALWAYS, LAST
}
