package kd.sihc.soecadm.formplugin.web.attach;

/**
 * 设置页签附件常量
 */
public interface SoeCadmAttachConstants {
}
