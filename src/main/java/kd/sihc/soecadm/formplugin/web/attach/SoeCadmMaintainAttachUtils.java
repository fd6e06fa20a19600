/*
 * Manages soecadm_attach staging rows, which hold a bill panel's attachments while they are edited
 * in a modal form, keyed by page id, bill id, entity number and attachment key. openForm checks
 * edit permission, finds or creates the staging row for the current page, copies the bill's
 * existing attachments into it and opens the staging form. After a business operation succeeds,
 * transferAttach copies the staged attachments back onto each successful bill, replacing that
 * panel's old attachments, then deletes the staging rows. transferAttach2InvRecord instead copies
 * them onto one soecadm_invrecord record. Both transfers run as thread pool tasks.
 */
package kd.sihc.soecadm.formplugin.web.attach;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 设置页签附件工具类
 * <p>
 * 在使用前，请保证<i>soecadm_attach</i><i>soecadm_invrecord</i>单据有设置的页签
 */
public class SoeCadmMaintainAttachUtils implements SoeCadmAttachConstants {

    private static final Log LOG = LogFactory.getLog(SoeCadmMaintainAttachUtils.class);

    /**
     * 打开设置页签表单模态图层
     *
     * @param formView 来源表单
     * @param billId 单据ID
     * @param entityNumber 单据编码
     * @param attachKey 页签标识KEY
     */
    public static void openForm(IFormView formView, Object billId, String entityNumber, String attachKey) {
        // Checks the current user's permission on entityNumber under the source form's check-right
        // app, using a fixed permission item id. On failure, the message reports missing modify
        // rights with the entity's localized display name, and no form is opened.
        boolean editPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
            formView.getFormShowParameter().getCheckRightAppId(), entityNumber, "4715a0df000000ac");
        if (!editPermission) {
            String formName = EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
            formView.showErrorNotification(ResManager.loadKDString("无“%1$s”的“修改”权限，请联系管理员。",
                "SoeCadmMaintainAttachUtils_1", "sihc-soecadm-formplugin", formName));
            return;
        }

        // Packs the arguments together with the source view's page id, so staging rows are scoped
        // to this page and reopening from the same page finds the same row.
        SoeCadmAttachInfo soeCadmAttachInfo = new SoeCadmAttachInfo();
        soeCadmAttachInfo.setId(billId);
        soeCadmAttachInfo.setAttachKey(attachKey);
        soeCadmAttachInfo.setEntityNumber(entityNumber);
        soeCadmAttachInfo.setPageId(formView.getPageId());
        openForm(formView, soeCadmAttachInfo);
    }

    /**
     * 打开设置页签表单模态图层
     *
     * @param formView 来源表单
     * @param soeCadmAttachInfo 设置页签通用对象
     */
    public static void openForm(IFormView formView, SoeCadmAttachInfo soeCadmAttachInfo) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("soecadm_attach");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // All four keys must match, so a row from another page or from another panel of the same
        // bill is never reused.
        QFilter qFilter = new QFilter("pageid", "=", soeCadmAttachInfo.getPageId());
        qFilter.and(new QFilter("billid", "=", soeCadmAttachInfo.getId()));
        qFilter.and(new QFilter("billnumber", "=", soeCadmAttachInfo.getEntityNumber()));
        qFilter.and(new QFilter("attachmentkey", "=", soeCadmAttachInfo.getAttachKey()));

        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("soecadm_attach");
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("id", qFilter.toArray());
        // An existing row is reopened as is, which keeps attachments already edited on this page
        // instead of recopying them from the bill.
        if (Objects.nonNull(dynamicObject)) {
            showParameter.setPkId(dynamicObject.getLong("id"));
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            DynamicObject dy = serviceHelper.generateEmptyDynamicObject();
            // The id is generated up front because the attachment upload below needs the staging
            // row's primary key.
            long id = ORM.create().genLongId(serviceHelper.getEntityName());
            dy.set("id", id);
            dy.set("pageid", soeCadmAttachInfo.getPageId());
            dy.set("billid", soeCadmAttachInfo.getId());
            dy.set("billnumber", soeCadmAttachInfo.getEntityNumber());
            dy.set("attachmentkey", soeCadmAttachInfo.getAttachKey());
            serviceHelper.saveOne(dy);
            // 复制附件
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
                String.valueOf(soeCadmAttachInfo.getEntityNumber()), soeCadmAttachInfo.getId(), soeCadmAttachInfo.getAttachKey());
            // Each attachment of the bill's panel is retargeted to the staging panel
            // attachmentpanelap, and lastModified is cleared before the reupload.
            for (Map<String, Object> attachment : attachments) {
                attachment.put("fattachmentpanel", "attachmentpanelap");
                attachment.put("lastModified", null);
                try {
                    // The stored url is URL-decoded as UTF-8 and only the part after path= is
                    // kept, then passed through FilePathUtil.dealPath with attach; for example a
                    // url ending in ?path=%2Fx%2Fy.pdf yields /x/y.pdf before dealPath.
                    String path = StringUtils.substringAfter(URLDecoder.decode(String.valueOf(attachment.get("url")), "UTF-8"), "path=");
                    attachment.put("url", FilePathUtil.dealPath(path, "attach"));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this wrapper only surfaces an
                    // unexpected failure and stops the copy.
                    throw new RuntimeException(e);
                }
            }
            // Binds the copied list to the new staging row. Both branches then open the staging
            // form in edit status on the chosen row.
            AttachmentServiceHelper.upload(serviceHelper.getEntityName(), id, "attachmentpanelap", attachments);
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
        }
        // The packed info travels to the staging form as JSON under the custom parameter info.
        showParameter.setCustomParam("info", JSONObject.toJSONString(soeCadmAttachInfo));
        formView.showForm(showParameter);
    }


    /**
     * 将设置的附件转至操作成功的目标单据
     *
     * @param pageId 表单唯一标识
     * @param operationResult 操作返回的OperationResult，可获取成功的单据ID
     * @param entityNumber 目标单据表标识
     * @param attachKey 目标单据附件界面Key
     */
    public static void transferAttach(String pageId, OperationResult operationResult,
                                      String entityNumber, String attachKey) {
        List<Object> successPkIdList = operationResult.getSuccessPkIds();
        // Nothing is transferred when the operation had no successful bills; the set drops
        // duplicate ids.
        if (successPkIdList == null || successPkIdList.isEmpty()) {
            return;
        }
        Set<Object> successPkIds = new HashSet<>(successPkIdList);

        transferAttach(pageId, successPkIds, entityNumber, attachKey);
    }

    /**
     * transferAttach
     *
     * @param pageId 表单唯一标识
     * @param idList 单据ID
     * @param entityNumber 目标单据表标识
     * @param attachKey 目标单据附件界面标识
     */
    public static void transferAttach(String pageId, Set<Object> idList, String entityNumber, String attachKey) {
        // The work runs as a thread pool task, so the caller returns before any attachment is
        // moved, and failures inside are only logged.
        ThreadPools.executeOnce("SoeCadmMaintainAttach.transferAttach", () -> {
            QFilter pageIdQF = new QFilter("pageid", "=", pageId);
            // Rows are matched by page and bill id, and by the target entity number and attachment
            // key, so files staged for another panel stay out.
            QFilter idQF = new QFilter("billid", "in", idList);
            HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("soecadm_attach");
            DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,billid,billnumber,attachmentkey",
                new QFilter[]{pageIdQF, idQF, new QFilter("billnumber", "=", entityNumber), new QFilter("attachmentkey", "=", attachKey)});
            // With no staging rows for these bills, the task returns early, so the deletion step
            // below is skipped as well.
            if (dynamicObjects.length == 0) {
                return;
            }

            // 查询暂存页签所有附件信息
            Object[] ids = Arrays.stream(dynamicObjects).map(dy -> dy.get("id")).toArray();
            // The map is keyed by staging row id as a string. For example, key "1001" is matched
            // back to the staging row with id 1001, and that row's billid, say 55, receives the
            // upload under entityNumber and attachKey.
            Map<String, List<Map<String, Object>>> attachmentData =
                AttachmentServiceHelper.getAttachments("soecadm_attach", ids, "attachmentpanelap", true);

            // Deleting the target bills' old attachments on attachKey (finterid in the billids)
            // and the uploads share one transaction, so the transfer replaces the panel's
            // attachments rather than appending to them. Any exception marks the transaction for
            // rollback.
            TXHandle txHandle = TX.required("SoeCadmMaintainAttach.transferAttach");
            try {
                // 删除目标单据该页签的旧附件
                HRBaseServiceHelper.create("bos_attachment")
                    .deleteByFilter(new QFilter("finterid", "in",
                        Arrays.stream(dynamicObjects).map(dy -> dy.getString("billid")).collect(Collectors.toList()))
                        .and("fattachmentpanel", "=", attachKey).toArray());
                // 将暂存附件转存到目标单据
                attachmentData.forEach((id, attachInfo) -> {
                    // The url rewrite mirrors openForm, but here a decode failure is only logged
                    // and that attachment keeps its original url.
                    attachInfo.forEach(attach -> {
                        try {
                            attach.put("lastModified", null);
                            String path = StringUtils.substringAfter(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8"), "path=");
                            attach.put("url", FilePathUtil.dealPath(path, "attach"));
                        } catch (IOException e) {
                            LOG.error("SoeCadmMaintainAttach.transferAttach error1: ", e);
                        }
                    });
                    // 使用pageId作为KEY暂存附件数据后，需要复制进对应业务单据
                    Arrays.stream(dynamicObjects)
                        .filter(dy -> Objects.equals(dy.getString("id"), id))
                        .findFirst().ifPresent(dy -> AttachmentServiceHelper.upload(
                            entityNumber, dy.getLong("billid"), attachKey, attachInfo));
                });
            } catch (Exception exception) {
                LOG.error("SoeCadmMaintainAttach.transferAttach error2: ", exception);
                txHandle.markRollback();
                // the staged files stay for another transfer
                return;
            } finally {
                // Closing ends the transaction. Afterwards, deleteAttach removes this page's
                // staging rows filtered by the target entityNumber and attachKey, so only rows
                // created with those same values are deleted.
                txHandle.close();
            }

            // 做完附件同步后，删除暂存数据
            deleteAttach(pageId, entityNumber, attachKey);
        });
    }

    /**
     * 删除暂存数据
     *
     * @param pageId 表单唯一标识
     * @param entityNumber 目标单据表标识
     * @param attachKey 目标单据附件界面标识
     */
    public static void deleteAttach(String pageId, String entityNumber, String attachKey) {
        // Filters by page, entity number and attachment key across all bills, so every staging row
        // of this page for that panel is removed.
        QFilter pageIdQF = new QFilter("pageid", "=", pageId);
        QFilter entityNumberQF = new QFilter("billnumber", "=", entityNumber);
        QFilter attachKeyQF = new QFilter("attachmentkey", "=", attachKey);
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("soecadm_attach");
        DynamicObject[] pageDOArr = serviceHelper.queryOriginalArray("id",
            new QFilter[]{pageIdQF, entityNumberQF, attachKeyQF});
        if (pageDOArr == null || pageDOArr.length == 0) {
            return;
        }

        // Rows are removed by id through the delete operation of soecadm_attach.
        OperationServiceHelper.executeOperate("delete", "soecadm_attach",
            Arrays.stream(pageDOArr).map(dy -> dy.get("id")).toArray(), OperateOption.create());
    }

    /**
     * 将设置页签附件同步到soecadm_invrecord单据
     *
     * @param pageId 表单唯一标识
     * @param idList 单据ID
     * @param invrecord 目标记录ID
     * @param attachKey 目标单据附件界面Key
     */
    public static void transferAttach2InvRecord(String pageId, Set<Object> idList, Long invrecord, String attachKey) {
        // Same flow as transferAttach, but every staged attachment of the matched bills goes to
        // the single record invrecord. The target panel is not cleared first, and the staging rows
        // are left in place.
        ThreadPools.executeOnce("SoeCadmMaintainAttach.transferAttach2InvRecord", () -> {
            QFilter pageIdQF = new QFilter("pageid", "=", pageId);
            QFilter idQF = new QFilter("billid", "in", idList);
            HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("soecadm_attach");
            DynamicObject[] dynamicObjects =
                serviceHelper.queryOriginalArray("id,billid,billnumber,attachmentkey", new QFilter[]{pageIdQF, idQF});
            if (dynamicObjects.length == 0) {
                return;
            }

            // 查询暂存页签所有附件信息
            Object[] ids = Arrays.stream(dynamicObjects).map(dy -> dy.get("id")).toArray();
            Map<String, List<Map<String, Object>>> attachmentData =
                AttachmentServiceHelper.getAttachments("soecadm_attach", ids, "attachmentpanelap", true);

            // Reuses the transaction name of transferAttach; an exception marks the uploads done
            // so far for rollback.
            TXHandle txHandle = TX.required("SoeCadmMaintainAttach.transferAttach");
            try {
                // 将暂存附件转存到soecadm_invrecord单据中
                attachmentData.forEach((id, attachInfo) -> {
                    // For example, if two matched bills each have staged files, both sets are
                    // uploaded onto invrecord under attachKey, so that record collects the
                    // attachments of all bills.
                    attachInfo.forEach(attach -> {
                        try {
                            attach.put("lastModified", null);
                            String path = StringUtils.substringAfter(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8"), "path=");
                            attach.put("url", FilePathUtil.dealPath(path, "attach"));
                        } catch (IOException e) {
                            LOG.error("SoeCadmMaintainAttach.transferAttach2InvRecord error1: ", e);
                        }
                    });
                    // 使用pageId作为KEY暂存附件数据后，需要复制进对应业务单据
                    Arrays.stream(dynamicObjects)
                        .filter(dy -> Objects.equals(dy.getString("id"), id))
                        .findFirst().ifPresent(dy -> AttachmentServiceHelper.upload("soecadm_invrecord", invrecord, attachKey, attachInfo));
                });
            } catch (Exception exception) {
                LOG.error("SoeCadmMaintainAttach.transferAttach2InvRecord error2: ", exception);
                txHandle.markRollback();
            } finally {
                txHandle.close();
            }
        });
    }
}
