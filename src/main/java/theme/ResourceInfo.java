/*
 * Holds a resource id together with the name and int values that ResourceTable returns for it at
 * construction.
 */
package theme;

public class ResourceInfo {
    private String name;
    private int resId;


    private int[] values;


    public ResourceInfo(int resId) {
        this.resId = resId;
        name = ResourceTable.getName(resId);
        values = ResourceTable.getValues(resId);
    }

    public int getResId() {
        return resId;
    }
}
