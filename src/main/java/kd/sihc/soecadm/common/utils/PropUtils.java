package kd.sihc.soecadm.common.utils;

/**
 * 属性名工具
 */
public final class PropUtils {

    private PropUtils() {
    }

    /**
     * 引用属性的主键路径，如 company -> company.id
     *
     * @param prop 引用属性
     * @return 主键路径
     */
    public static String getIdDot(String prop) {
        return prop + ".id";
    }
}
