package theme;

import android.content.res.Resources;

/** Looks up a resource's name and integer-array values in the system resource table. */
public abstract class ResourceTable {
    public static String getName(int resId) {
        return Resources.getSystem().getResourceName(resId);
    }

    public static int[] getValues(int resId) {
        return Resources.getSystem().getIntArray(resId);
    }
}
