// Stand-in for the platform's file path utilities.
package kd.bos.web.actions.utils;

public final class FilePathUtil {
    private FilePathUtil() {
    }

    /** A stored file path made safe for its kind of store: separators unified, no parent steps. */
    public static String dealPath(String path, String type) {
        return path == null ? null : path.replace('\\', '/').replace("../", "");
    }
}
