/*
 * Holds one static int per string resource, each set to the R.string entry of the same name, so
 * callers can name strings through this class instead of R. The class is abstract and declares
 * only static fields, so it is never created and is used only through those fields.
 */
package com.ralsaria.mapslibrary;

/** String resource ids under the names the code uses for them. */
public abstract class StringResources {
    /**
     * Each field copies the id of the resource with the same name; renaming a field leaves the
     * resource untouched, while renaming a resource means changing its field here.
     */
    public static final int alternativeRoutes = R.string.alternativeRoutes;
    public static final int availableLevelInfo = R.string.availableLevelInfo;
    public static final int back = R.string.back;
    public static final int cancel = R.string.cancel;
    public static final int chooseDate = R.string.chooseDate;
    public static final int dateActive = R.string.dateActive;
    public static final int delete = R.string.delete;
    public static final int deleteTrackTitle = R.string.deleteTrackTitle;
    public static final int discard = R.string.discard;
    public static final int editEstimateTimes = R.string.editEstimateTimes;
    public static final int editOptionsTitle = R.string.editOptionsTitle;
    public static final int editResetTimes = R.string.editResetTimes;
    public static final int editSimplify = R.string.editSimplify;
    public static final int editTrimEnd = R.string.editTrimEnd;
    public static final int editTrimStart = R.string.editTrimStart;
    public static final int massDownloadComplete = R.string.massDownloadComplete;
    /**
     * This is the module's own R.string.ok, a different resource from android.R.string.ok, which
     * showAlert puts on its button.
     */
    public static final int ok = R.string.ok;
    public static final int planCurrentMode = R.string.planCurrentMode;
    public static final int planDefault = R.string.planDefault;
    public static final int planFaster = R.string.planFaster;
    public static final int planForest = R.string.planForest;
    public static final int planSlower = R.string.planSlower;
    public static final int planVariant14 = R.string.planVariant14;
    public static final int planVariant2 = R.string.planVariant2;
    public static final int planVariant8 = R.string.planVariant8;
    public static final int saveChanges = R.string.saveChanges;
    public static final int shareGpx = R.string.shareGpx;
}
