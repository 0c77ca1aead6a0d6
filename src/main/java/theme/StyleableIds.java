/*
 * Groups fixed attribute resource ids into int arrays. Each array except iconAttrs is followed by
 * constants that give the position of every entry.
 */
package theme;

public abstract class StyleableIds {
    public static final int[] tintAttrs = {2130903174, 2130903178, 2130904132};
    public static final int[] iconAttrs={2130904371, 2130904372, 2130904373};
    public static final int tintIndex0 = 0, tintIndex1 = 1, tintIndex2 = 2;

    public static final int[] cornerAttrs = {2130903175, 2130903179,
    2130904133};
    public static final int cornerIndex0 = 0, cornerIndex1 = 1, cornerIndex2 = 2;

    public static final int[] shapeAttrs = {2130903059, 2130903445,
            2130903572, 2130903573, 2130903710,
            2130904029, 2130904070, 2130904130,
            2130904134, 2130904135};
    /**
     * shapeIndex0 to shapeIndex9 match the ten entries of shapeAttrs in order.
     */
    public static final int shapeIndex0 = 0, shapeIndex1 = 1, shapeIndex2 = 2, shapeIndex3 = 3,
            shapeIndex4 = 4, shapeIndex5 = 5, shapeIndex6 = 6, shapeIndex7 = 7, shapeIndex8 = 8,
            shapeIndex9 = 9;
}
