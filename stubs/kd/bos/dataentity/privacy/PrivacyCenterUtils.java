// Stand-in for the platform's privacy masking: no field is masked here, values pass through.
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class PrivacyCenterUtils {
    private PrivacyCenterUtils() {
    }

    public static boolean isDesensitizeField(IDataEntityProperty property, String lang, String scene, DynamicObject data) {
        return false;
    }

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject data, Object value) {
        return value;
    }
}
