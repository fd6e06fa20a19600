/*
 * List plugin for supplementary appointment and removal records. A hyperlink on a row whose record
 * is an added record still in status "A" opens the supplement form instead of the default page. It
 * opens in edit or view mode depending on the user's permission. After a successful "addrecord"
 * operation, a license-count check runs first. It then opens a new supplement form, preselecting
 * the org when the list is filtered to exactly one org.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.util.CertPromptUtil;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * @Description 干部任免附议登记-列表插件
 */
public final class AppRemRegSupListPlugin extends HRCoreBaseBillList implements AppRemRegConstants {
    /**
     * One query service shared by all instances. It loads the registration record behind the
     * clicked row.
     */
    private static final AppRemRegQueryService QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The focused row's primary key is cast to Long. If the record lookup comes back empty,
        // the default hyperlink behaviour goes ahead.
        Long id = (Long) this.getFocusRowPkId();
        //业务校验
        DynamicObject appRemRegInfo = QUERY_SERVICE.getAppRemRegInfo(id);
        if (ObjectUtils.isEmpty(appRemRegInfo)) {
            return;
        }
        boolean isAddRecord = appRemRegInfo.getBoolean("isaddrecord");
        // Both conditions must hold: the record is an added one and its appremstatus is "A". Any
        // other record keeps the default link target.
        if (isAddRecord && HRStringUtils.equals(appRemRegInfo.getString("appremstatus"), "A")) {
            //取消原有操作（打开追加记录登记页面）
            args.setCancel(true);
            //打开附议界面
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.setFormId("soecadm_appremreg_sup");
            formShowParameter.setPkId(id);
            // The page id is built from the record id, the rights-check app, the form id and the
            // root page. The tab is then tied to this record.
            formShowParameter.setPageId(PageUtils.getPageId(id.toString(),
                    this.getView().getFormShowParameter().getCheckRightAppId(), "soecadm_appremreg_sup",
                    this.getView().getFormShowParameter().getRootPageId()));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //确认权限,如果有修改权限，则切换为修改状态
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getCheckRightAppId(),
                    "soecadm_appremreg_sup", "4715a0df000000ac");
            if (hasPerm) {
                formShowParameter.setStatus(OperationStatus.EDIT);
            } else {
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
            this.getView().showForm(formShowParameter);

        }
    }

    /**
     * 关键人员附议处理
     *
     * @param args AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // This runs only after "addrecord" succeeds. Failed operations and other keys fall through
        // to the base behaviour alone.
        if (HRStringUtils.equals(operateKey, "addrecord") && args.getOperationResult().isSuccess()) {
            // 校验是否数量上限
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            IListView listView = (IListView) this.getView();
            CertResDTO<String> certResDTO = ((SIHCCertApplicationServiceImpl) ServiceFactory.getService(SIHCCertApplicationServiceImpl.class))
                    .verifyCertCount(appId, listView.getBillFormId());
            // A failed check shows the prompt and stops, so no supplement form opens. A successful
            // check goes on whatever its result value is.
            if (!certResDTO.getSuccess()) { // 校验不通过，返回提醒
                FormShowParameter showParameter = CertPromptUtil.getCertCountFormShowParameter(certResDTO.getResult());
                this.getView().showForm(showParameter);
                return;
            }
            //打开附议界面
            BaseShowParameter formShowParameter = new BaseShowParameter();
            // No primary key is set, so the supplement form opens as a new record.
            formShowParameter.setFormId("soecadm_appremreg_sup");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ControlFilters filters = ((IListView) this.getView()).getControlFilters();
            List<Object> filter = filters.getFilter("org.id");
            // The org id is passed only when the list filter holds exactly one value that is not
            // empty. With zero or several orgs the form opens without a preselected org.
            if (filter.size() == 1) {
                String id = filter.get(0).toString();
                if (HRStringUtils.isNotEmpty(id)) {
                    formShowParameter.setCustomParam("SELECT_ORG_ID", id);
                }
            }
            this.getView().showForm(formShowParameter);
        }
    }
}
