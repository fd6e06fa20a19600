/*
 * Turns bill data packages into lookup maps that pair a bill with its person's name. One map is
 * keyed by bill id and holds the bill number alongside the name; the other is keyed by bill
 * number. Bills with an empty number are left out of both maps.
 */
package kd.sihc.soecadm.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 单据编号转人员姓名：数据包需含 id、billno（单据编号）、fullname（人员姓名）
 */
public final class NumberNameConvertUtils {

    private NumberNameConvertUtils() {
    }

    /**
     * 单据主键 -> (单据编号, 人员姓名)
     *
     * @param dynamicObjects 数据包
     * @return 有单据编号的单据
     */
    public static Map<Long, Pair<String, String>> getIdBllNoNameMap(DynamicObject[] dynamicObjects) {
        Map<Long, Pair<String, String>> idBillNoNameMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String billNo = dynamicObject.getString("billno");
            // isNotEmpty drops null and empty numbers but keeps whitespace-only ones; e.g. rows
            // (1, A1, X) and (2, empty) give {1 → (A1, X)}, and a later row with the same id
            // replaces an earlier one.
            if (StringUtils.isNotEmpty(billNo)) {
                idBillNoNameMap.put(dynamicObject.getLong("id"), Pair.of(billNo, dynamicObject.getString("fullname")));
            }
        }
        return idBillNoNameMap;
    }

    /**
     * 单据编号 -> 人员姓名
     *
     * @param dynamicObjects 数据包
     * @return 有单据编号的单据
     */
    public static Map<String, String> getNumberNameMap(DynamicObject[] dynamicObjects) {
        Map<String, String> numberNameMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String billNo = dynamicObject.getString("billno");
            if (StringUtils.isNotEmpty(billNo)) {
                // When two bills share a number, only the name read last is kept.
                numberNameMap.put(billNo, dynamicObject.getString("fullname"));
            }
        }
        return numberNameMap;
    }
}
