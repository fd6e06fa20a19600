// Stand-in for the sibling app's page utilities.
package kd.sihc.soebs.common.util;

import kd.bos.form.FormShowParameter;

public final class PageUtils {
    private PageUtils() {
    }

    /** The page id of a form opened for one object: the object, app, form and root page joined. */
    public static String getPageId(String id, String appId, String formId, String rootPageId) {
        return rootPageId + "_" + appId + "_" + formId + "_" + id;
    }

    /** The app whose rights a page checks: the one it was opened in, else the given default. */
    public static String getCheckRightAppId(FormShowParameter param, String defaultAppId) {
        return param == null || param.getAppId() == null ? defaultAppId : param.getAppId();
    }
}
