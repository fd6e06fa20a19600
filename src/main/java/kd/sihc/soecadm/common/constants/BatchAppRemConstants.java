package kd.sihc.soecadm.common.constants;

/**
 * 批量任免常量
 */
public interface BatchAppRemConstants {
}
