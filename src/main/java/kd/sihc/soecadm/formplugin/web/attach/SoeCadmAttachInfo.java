/*
 * Mutable holder for the four values that a tab's attachments are tied to: the source bill key,
 * the bill's entity number, the tab key and the source page id. It has no logic beyond getters and
 * setters.
 */
package kd.sihc.soecadm.formplugin.web.attach;

/**
 * 设置页签通用对象：来源单据ID、单据编码、页签标识和来源页面ID
 */
public class SoeCadmAttachInfo {

    /**
     * Kept as Object, so readers cast it to whatever key type was stored.
     */
    private Object id;

    private String entityNumber;

    private String attachKey;

    private String pageId;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAttachKey() {
        return attachKey;
    }

    public void setAttachKey(String attachKey) {
        this.attachKey = attachKey;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
