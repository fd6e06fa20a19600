package kd.sihc.soecadm.common.constants;

/**
 * 任免登记常量
 */
public interface AppRemRegConstants {
}
