/* Stand-in for the host platform: resource texts; one language, the text given, with its arguments. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return loadKDString(text, resId, project, args);
    }
}
