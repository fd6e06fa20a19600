// Stand-in for the platform's code-rule service: the next bill number after those stored.
package kd.bos.servicehelper.coderule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Db;

public final class CodeRuleServiceHelper {
    private static final Pattern TRAILING_NUMBER = Pattern.compile("^(.*?)(\\d+)$");

    private CodeRuleServiceHelper() {
    }

    /** The stored bill number with the highest trailing number, counted on by one; the first is "<ENTITY>-0001". */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String mainOrgId) {
        String prefix = entityNumber.toUpperCase() + "-";
        String digits = "0000";
        long max = 0L;
        for (DynamicObject row : Db.rows(entityNumber)) {
            Matcher m = TRAILING_NUMBER.matcher(row.getString("billno"));
            if (m.matches() && Long.parseLong(m.group(2)) >= max) {
                max = Long.parseLong(m.group(2));
                prefix = m.group(1);
                digits = m.group(2);
            }
        }
        return prefix + String.format("%0" + digits.length() + "d", max + 1);
    }
}
