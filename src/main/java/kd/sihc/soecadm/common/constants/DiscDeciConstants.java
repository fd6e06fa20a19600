package kd.sihc.soecadm.common.constants;

/**
 * 讨论决定常量
 */
public interface DiscDeciConstants {
}
