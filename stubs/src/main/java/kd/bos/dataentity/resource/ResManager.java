/* Stands in for the host platform: localized texts. There are no resource files, so a text is the default the code gives, formatted with its arguments. */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** A text known only by its resource id: the id stands for it. */
    public static String getKDString(String resourceId, String systemType, Object... args) {
        return resourceId;
    }
}
