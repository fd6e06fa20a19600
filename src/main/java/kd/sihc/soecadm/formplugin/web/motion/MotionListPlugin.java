/*
 * List plugin for motions. Before rows are shown it blanks the conclusion of pending motions. Any
 * operation on more than 200 selected rows is refused. For "enter" it opens a single or batch
 * entry popup, passing the selected bills serialized and split by activity status. Afterwards it
 * refreshes the list, rewrites result messages for entry operations and moves batch attachments.
 * The page cache key childPageId ties these steps together: beforeDoOperation stores the popup
 * page id and afterDoOperation reads it back to find that popup's attachments.
 */
package kd.sihc.soecadm.formplugin.web.motion;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.sihc.soecadm.business.domain.motion.service.MotionDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

public final class MotionListPlugin extends HRDynamicListBasePlugin {
    private static final MotionDomainService motionDomainService =
        ServiceFactory.getService(MotionDomainService.class);

    @Override
    public void beforePackageData(BeforePackageDataEvent beforePackageDataEvent) {
        // These are the rows for the current page, before they are packaged for display.
        DynamicObjectCollection pageData = beforePackageDataEvent.getPageData();
        // 遍历获取字段的值
        for (DynamicObject dynamicObject : pageData) {
            // 获取动态对象的属性集合
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            // 拿到所有字段的key
            List<String> props = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
            // Rows whose entity type has no activitystatus property are left unchanged.
            boolean hasField = props.contains("activitystatus");
            // 判断是否有字段key = activitystatus
            if (!hasField) {
                continue;
            }
            String activitystatus = dynamicObject.getString("activitystatus");
            // A pending row shows an empty conclusion even if one is stored; for example, a row
            // with status "0" and a saved conclusion displays blank.
            if (HRStringUtils.equals("0", activitystatus)) {
                dynamicObject.set("motionconclusion", null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();

        // The limit is checked before any bill is loaded and applies to every operation: 201
        // selected rows cancel it with a tip.
        if (selectedRows.size() > ListSelectCountCheck.MAX_SELECT_COUNT) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。", "MotionListPlugin_0",
                "sihc-soecadm-formplugin", ListSelectCountCheck.MAX_SELECT_COUNT));
            args.setCancel(true);
            return;
        }
        List<Long> motionIds =
            selectedRows.stream().map(selectedRow -> (Long)selectedRow.getPrimaryKeyValue())
                .collect(Collectors.toList());
        // The bills are loaded and split for every operation, although only "enter" uses the
        // result.
        DynamicObject[] motionBills = motionDomainService.getMotionBillsByIds(motionIds);
        List<DynamicObject> pendingMotionBills =
            Arrays.stream(motionBills).filter(motion -> motion.getString("activitystatus").equals("0"))
                .collect(Collectors.toList());
        List<DynamicObject> notPendingMotionBills =
            Arrays.stream(motionBills).filter(motion -> !motion.getString("activitystatus").equals("0"))
                .collect(Collectors.toList());
        // 选择录入动议按钮，根据选中数据条数，动议单个录入或多个批量录入
        if ("enter".equals(operateKey) && pendingMotionBills.size() != 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            // The form depends on the total number of selected rows, not on how many are pending.
            // Three selected rows with one pending open the batch form; one pending row opens the
            // single form. When no selected row is pending, "enter" is neither handled nor
            // cancelled here.
            formShowParameter.setFormId(selectedRows.size() > 1 ? "soecadm_motionbatch" : "soecadm_motionsingle");
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            // The open style may be null, so modal display is set only when it exists.
            Optional.ofNullable(openStyle).ifPresent(style -> style.setShowType(ShowType.Modal));
            formShowParameter.setCaption(
                ResManager.loadKDString("录入动议结论", "MotionListPlugin_2", "sihc-soecadm-formplugin"));
            // 将动议数据封装成自定义参数传递给弹出页面
            formShowParameter.setCustomParam("pendingMotionBills",
                SerializationUtils.serializeToBase64(pendingMotionBills));
            // Both lists go to the popup, so it receives every selected bill already split into
            // pending and not pending.
            formShowParameter.setCustomParam("notPendingMotionBills",
                SerializationUtils.serializeToBase64(notPendingMotionBills));
            // 设置当前表单弹出页的回调
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "enter"));
            // The popup page id is cached so that afterDoOperation can later pass it to
            // transferAttach for batch_save and batch_complete.
            getView().getPageCache().put("childPageId", formShowParameter.getPageId());
            getView().showForm(formShowParameter);
            // Cancelling stops the standard enter operation, leaving the popup to handle entry.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Refresh is excluded because invokeOperation("refresh") fires afterDoOperation again,
        // which would otherwise loop forever.
        if (!"refresh".equals(operateKey) && !"stdtplexport".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
        if ("complete".equals(operateKey) || "batch_save".equals(operateKey) || "batch_complete".equals(operateKey)
                || "enter".equals(operateKey)) {
            // Only the entry-related keys get their operation messages reformatted for
            // soecadm_motion.
            OperateResultNumberConvertName.processOperateInfoMessage(afterDoOperationEventArgs,
                "soecadm_motion");
        }
        // 批量录入动议时附件转移
        if ("batch_save".equals(operateKey) || "batch_complete".equals(operateKey)) {
            // The attachments come from the popup page id cached when the popup was opened, and
            // they go to the recommendattachmentpanel of the saved motions.
            SoeCadmMaintainAttachUtils.transferAttach(getView().getPageCache().get("childPageId"),
                    afterDoOperationEventArgs.getOperationResult(), "soecadm_motion",
                    "recommendattachmentpanel");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Every popup close reloads the list, whether or not anything was saved.
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListShowParameter showParameter = (ListShowParameter)getView().getFormShowParameter();
        // When the list is opened as a lookup, the f7selectedlistap control is hidden.
        if (showParameter.isLookUp()) {
            getView().setVisible(false, "f7selectedlistap");
        }
    }

}
