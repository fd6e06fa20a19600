package kd.sihc.soecadm.common.constants;

/**
 * 干部任免工程名常量
 */
public interface SOECADMProjectNameConstants {
}
