/*
 * Collects attachment descriptors for an appointment/removal registration's record-sheet
 * attachment page. getAppRemRegAtt walks every configured activity and finds that activity's bills
 * linked to the registration. It turns their bos_attachment rows into maps tagged with a type
 * name. Extension-supplied attachments are reshaped separately and marked with their own source.
 * Smaller helpers check which attachment ids still exist, read one attachment's name and url, or
 * list a bill panel's attachments through the platform attachment service.
 */
package kd.sihc.soecadm.business.application.service.allattachmentdownload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 纪实表附件：任免登记及其各活动单据的附件
 */
public class AllAttachmentDownloadApplicationService {

    private static final HRBaseServiceHelper ATTACHMENT_HELPER = new HRBaseServiceHelper("bos_attachment");

    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("soecadm_activity");

    /**
     * 任免登记的附件：各流程活动单据的附件，按活动排列
     *
     * @param appRemRegId      任免登记主键
     * @param includeAppRemReg 是否含任免登记本身的附件（排在最前）
     * @return 附件，每个含 typeName、name、attPkId、interid、billtype、attachmentpanel
     */
    public List<Map<String, Object>> getAppRemRegAtt(Long appRemRegId, boolean includeAppRemReg) {
        List<Map<String, Object>> attachments = new ArrayList<>(16);
        // The registration's own attachments are added first under a localized type name, so they
        // lead the list.
        if (includeAppRemReg) {
            addBillAttachments(attachments, ResManager.loadKDString("任免登记", "AllAttachmentDownloadApplicationService_0",
                    "sihc-soecadm-business"), "soecadm_appremreg", Arrays.asList(appRemRegId));
        }
        // No filter is applied, so every activity row is read; sorting by id fixes the order of
        // attachment groups.
        for (DynamicObject activity : ACTIVITY_HELPER.query("name,activitypage", null, "id")) {
            String billType = activity.getString("activitypage.number");
            // Activities without a bill page are skipped, since there is no entity to query.
            if (billType.isEmpty()) {
                continue;
            }
            // A helper is built for each activity's bill entity, and only bills whose appremregid
            // points at this registration are kept.
            List<Object> billIds = Arrays.stream(new HRBaseServiceHelper(billType).query("id",
                    new QFilter[]{new QFilter("appremregid", "=", appRemRegId)}))
                    .map(DynamicObject::getPkValue).collect(Collectors.toList());
            addBillAttachments(attachments, activity.getString("name"), billType, billIds);
        }
        return attachments;
    }

    private void addBillAttachments(List<Map<String, Object>> attachments, String typeName, String billType, List<Object> billIds) {
        // An empty id list returns at once, so no query runs with an empty in-condition.
        if (billIds.isEmpty()) {
            return;
        }
        // Both conditions must hold: entity equals the bill type and finterid is one of the bill
        // ids; rows are sorted by id.
        DynamicObject[] rows = ATTACHMENT_HELPER.query("entity,finterid,fattachmentpanel,name", new QFilter[]{
                new QFilter("entity", "=", billType), new QFilter("finterid", "in", billIds)}, "id");
        for (DynamicObject row : rows) {
            Map<String, Object> attachment = new LinkedHashMap<>(8);
            attachment.put("typeName", typeName);
            attachment.put("name", row.getString("name"));
            attachment.put("attPkId", row.getPkValue());
            // interid and attachmentpanel are kept as text, so getAttachments can later open the
            // panel by bill type, bill id and panel.
            attachment.put("interid", row.getString("finterid"));
            attachment.put("billtype", billType);
            attachment.put("attachmentpanel", row.getString("fattachmentpanel"));
            attachments.add(attachment);
        }
    }

    /**
     * 扩展插件给出的附件转成附件页的附件
     *
     * @param extraAttachments 扩展附件，每个含 attPkId 和 typeName
     * @return 仍存在的附件，来源标为 bd_attachment，按附件主键取附件
     */
    public List<Map<String, Object>> generateListMapOfExtraAttachments(List<Map<String, Object>> extraAttachments) {
        List<Map<String, Object>> attachments = new ArrayList<>(extraAttachments.size());
        for (Map<String, Object> extra : extraAttachments) {
            // attPkId is cast to Long, so extensions must supply Long keys. An id with no
            // attachment gives an empty map and is dropped: three extras with one deleted yield
            // two entries.
            Map<String, Object> info = getAttachmentFieldInfo((Long) extra.get("attPkId"));
            if (info.isEmpty()) {
                continue;
            }
            Map<String, Object> attachment = new LinkedHashMap<>(8);
            attachment.put("typeName", extra.get("typeName"));
            attachment.put("name", info.get("name"));
            attachment.put("attPkId", info.get("attPkId"));
            // These entries carry attachmentSource instead of the billtype, interid and
            // attachmentpanel fields used for bill attachments.
            attachment.put("attachmentSource", "bd_attachment");
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * 仍存在的附件
     *
     * @param attIds 附件主键
     * @return 其中仍存在的附件主键
     */
    public List<Long> getExistsAttIdList(List<Long> attIds) {
        // Ids with no attachment are simply absent, and the result follows the query, not the
        // positions of the input list.
        return Arrays.stream(ATTACHMENT_HELPER.query("id", new QFilter[]{new QFilter("id", "in", attIds)}))
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 按附件主键取附件
     *
     * @param attId 附件主键
     * @return 附件（attPkId、name、url），不存在时为空
     */
    public Map<String, Object> getAttachmentFieldInfo(Long attId) {
        Map<String, Object> attachment = new LinkedHashMap<>(4);
        // queryOne by primary key reads only name and url. A missing row leaves the map empty
        // rather than null, which generateListMapOfExtraAttachments tests with isEmpty.
        DynamicObject row = ATTACHMENT_HELPER.queryOne("name,url", attId);
        if (row != null) {
            attachment.put("attPkId", row.getPkValue());
            attachment.put("name", row.getString("name"));
            attachment.put("url", row.getString("url"));
        }
        return attachment;
    }

    /**
     * 单据附件面板的附件
     *
     * @param billType        单据实体编码
     * @param interId         单据主键
     * @param attachmentPanel 附件面板标识
     * @return 附件
     */
    public static List<Map<String, Object>> getAttachments(String billType, String interId, String attachmentPanel) {
        // interId must be numeric text, since Long.valueOf throws NumberFormatException otherwise;
        // "1024" becomes 1024L.
        return AttachmentServiceHelper.getAttachments(billType, Long.valueOf(interId), attachmentPanel);
    }
}
