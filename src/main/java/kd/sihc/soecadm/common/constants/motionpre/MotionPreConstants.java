package kd.sihc.soecadm.common.constants.motionpre;

/**
 * 动议准备常量
 */
public interface MotionPreConstants {
}
