/*
 * Handles two events on the motion list: a click on a bill hyperlink opens the motion in a new
 * main tab, and a delete or new operation is checked first against selection size or license
 * count. The hyperlink path reloads the focused row's bill. If the bill carries a cannothyperlink
 * property the platform handles the click; otherwise the default open is cancelled and the plugin
 * opens the form itself. Bills whose motionstatus equals the MOTION_DONE key open read-only in
 * soecadm_motionpre_view after a data-rule check through MOTIONPRE_SERVICE. All other bills open
 * in soecadm_motionpre after an org permission check, in edit or view mode depending on the user's
 * modify permission.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.util.CertPromptUtil;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.appremreg.MotionStatusEnum;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;

/**
 * @Description
 * 动议列表插件
 */
public final class MotionPreListPlugin extends HRCoreBaseBillList {

    /**
     * Static, so one query service instance serves every list view using this plugin.
     */
    private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE = new MotionPreQueryService();
    private static final MotionPreService MOTIONPRE_SERVICE = new MotionPreService();

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        IListView listview = (IListView) this.getView();
        //获取当前选中行信息
        long motionBillId = (Long) listview.getFocusRowPkId();
        // Re-reading the bill by its focused primary key catches rows deleted since the list was
        // loaded; a null result cancels the click and asks the user to refresh.
        DynamicObject bill = MOTIONPRE_QUERY_SERVICE.queryDynamicObjectByFilter(new QFilter("id", "=", motionBillId));
        if (bill == null) {
            args.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "MotionPreListPlugin_0", "sihc-soecadm-formplugin"));
            return;
        }

        // 含有 cannothyperlink 属性时按默认方式处理超链接
        if (bill.containsProperty("cannothyperlink")) {
            return;
        }
        // From here the default open is suppressed, so the permission failures below end with only
        // an error notification and no form opened.
        args.setCancel(true);

        // 获取动议实体显示名称
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("soecadm_motionpre");
        // The entity's localized display name fills the %s in both permission error messages.
        String displayName = entityType.getDisplayName().getLocaleValue();
        //标题
        String caption = ResManager.loadKDString("动议-%s", "MotionListPlugin_3", "sihc-soecadm-formplugin", bill.getString("billno"));

        // Only the MOTION_DONE key takes the view-form branch; any other status, including null,
        // takes the else branch.
        boolean isDone = MotionStatusEnum.MOTION_DONE.getKey().equals(bill.getString("motionstatus"));
        if (isDone) {
            // 无权限，进行提示
            boolean hasRight = MOTIONPRE_SERVICE.isHasRight(bill, "soecadm_motionpre", "47150e89000000ac", motionBillId);
            if (!hasRight) {
                getView().showErrorNotification(ResManager.loadKDString("不能查看。您没有【%s】【查询】的数据规则权限，请联系管理员。", "MotionPreListPlugin_2", "sihc-soecadm-formplugin", displayName));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            // 设置新开页签
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("soecadm_motionpre_view");
            // The page id joins the list page id, the entity number and the bill id, so repeated
            // clicks on the same bill from this list produce the same page id.
            showParameter.setPageId(this.getView().getPageId() + "soecadm_motionpre" + motionBillId);
            // 设置主键
            showParameter.setCustomParam("billId", motionBillId);
            //设置打开状态
            showParameter.setStatus(OperationStatus.VIEW);
            //标题
            showParameter.setCaption(caption);
            // 显示
            this.getView().showForm(showParameter);
        } else {
            // Motions that are not done are checked for org permission on the one loaded bill.
            boolean hasBURight = AuthorityExternalService.checkOrgPermission(new DynamicObject[]{bill});
            if (!hasBURight) {
                getView().showErrorNotification(ResManager.loadKDString("不能查看。您没有【%s】【查询】的数据规则权限，请联系管理员。", "MotionPreListPlugin_2", "sihc-soecadm-formplugin", displayName));
                return;
            }
            // This path passes the bill through setPkId, while the done path passes billId as a
            // custom parameter to the separate view form.
            BaseShowParameter showParameter = new BaseShowParameter();
            // 设置新开页签
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPageId(this.getView().getPageId() + "soecadm_motionpre" + motionBillId);
            // 设置主键
            showParameter.setPkId(motionBillId);
            // 设置单据ID
            showParameter.setFormId("soecadm_motionpre");
            // 判断是否有修改权限
            boolean modifyPerm = PermissionServiceHelper.checkPermission(
                    RequestContext.get().getCurrUserId(),
                    AppMetadataCache.getAppInfo(PageUtils.getCheckRightAppId(getView().getFormShowParameter(), "soecadm"))
                            .getId(),
                    "soecadm_motionpre",
                    "4715a0df000000ac");
            // 设置打开状态
            showParameter.setStatus(OperationStatus.EDIT);
            // EDIT is the default status; without modify permission the bill opens in VIEW
            // instead.
            if (!modifyPerm){
                showParameter.setStatus(OperationStatus.VIEW);
            }

            // 业务数据权限标识
            showParameter.setHasRight(true);
            //标题
            showParameter.setCaption(caption);
            // 显示
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IListView listView = (IListView) this.getView();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //删除
        if (HRStringUtils.equals("delete",operateKey)) {
            int size = listView.getSelectedRows().size();
            if (size > ListSelectCountCheck.MAX_SELECT_COUNT) {
                listView.showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。", "MotionPreListPlugin_1", "sihc-soecadm-formplugin", ListSelectCountCheck.MAX_SELECT_COUNT));
                args.setCancel(true);
            }
        } else if ("new".equals(operateKey)) { // 新增，校验许可数量
            // New bills require a license count check for this app and the list's bill form; on
            // failure a prompt form built from the result is shown and the operation is cancelled.
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            CertResDTO<String> certResDTO = ((SIHCCertApplicationServiceImpl) ServiceFactory
                    .getService(SIHCCertApplicationServiceImpl.class))
                    .verifyCertCount(appId, listView.getBillFormId());
            if (!certResDTO.getSuccess()) {
                FormShowParameter showParameter = CertPromptUtil
                        .getCertCountFormShowParameter(certResDTO.getResult());
                this.getView().showForm(showParameter);
                args.setCancel(true);
            }
        }
    }
}
