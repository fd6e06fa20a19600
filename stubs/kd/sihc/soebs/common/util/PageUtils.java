// Stand-in for the sibling app's page utilities.
package kd.sihc.soebs.common.util;

import kd.bos.form.FormShowParameter;

public final class PageUtils {
    private PageUtils() {
    }

    /** The app whose rights a page checks: the one it was opened in, else the given default. */
    public static String getCheckRightAppId(FormShowParameter param, String defaultAppId) {
        return param == null || param.getAppId() == null ? defaultAppId : param.getAppId();
    }
}
