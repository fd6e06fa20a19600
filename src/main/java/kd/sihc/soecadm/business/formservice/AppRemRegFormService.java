/*
 * Opens the pages that follow from an appointment-removal registration and drives the registration
 * page's visibility, required flags and entry rows. The show methods pass the registration id to
 * the opened page as a custom parameter. The visibility methods read appremtype or persource from
 * the model. initEntryEntity fills rows from the employee's relations through fillPostEntry, and
 * generatePositionName turns such rows into display text.
 */
package kd.sihc.soecadm.business.formservice;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.sihc.soecadm.business.application.service.appremrec.IAppRemRecApplicationService;
import kd.sihc.soecadm.business.application.service.appremrec.impl.AppRemRecApplicationService;
import kd.sihc.soecadm.business.util.CertVerifyUtils;
import java.util.StringJoiner;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.FieldEdit;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;

/**
 * 任免登记表单服务：从列表或单据打开的后续页面
 */
public class AppRemRegFormService {

    /**
     * One record service shared by all instances, used only to find the record belonging to a
     * registration.
     */
    private static final IAppRemRecApplicationService APP_REM_REC_SERVICE = new AppRemRecApplicationService();

    /**
     * 弹出任免流程确认页（流程图）
     *
     * @param view 当前页面
     * @param openSource 打开来源：billList（列表）、billSubmit（提交）、billDetail（单据）
     * @param appRemRegId 任免登记主键
     * @param closeCallBack 关闭回调
     */
    public void showFlowConfirm(IFormView view, String openSource, Long appRemRegId, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soecadm_showflow");
        showParameter.setCustomParam("appremregid", appRemRegId);
        showParameter.setCustomParam("openSource", openSource);
        // 单据详情中流程图嵌在流程面板里，其他来源弹窗
        if ("billDetail".equals(openSource)) {
            // Embedded mode fills the appremflowflex panel of the current page instead of opening
            // a dialog.
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("appremflowflex");
        } else {
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * 弹出确认调动页，关闭后回调到调用的插件（soecadm_confirmtra）
     *
     * @param view 当前页面
     * @param appRemRegId 任免登记主键
     * @param plugin 调用的插件
     */
    public void showConfirmTraPage(IFormView view, Long appRemRegId, IFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soecadm_confirmtra");
        showParameter.setCustomParam("id", appRemRegId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback's action id is the form id, so the plugin can tell this page's close from
        // others.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "soecadm_confirmtra"));
        view.showForm(showParameter);
    }

    /**
     * 新页签预览任免纪实表，任免登记主键取自当前页面的 appremregid 参数
     *
     * @param view 当前页面
     */
    public void showAppRemRecPreView(IFormView view) {
        showAppRemRec(view, OperationStatus.VIEW);
    }

    /**
     * 新页签编辑任免纪实表，任免登记主键取自当前页面的 appremregid 参数
     *
     * @param view 当前页面
     */
    public void showAppRemRecEditView(IFormView view) {
        showAppRemRec(view, OperationStatus.EDIT);
    }

    private void showAppRemRec(IFormView view, OperationStatus status) {
        // The registration id must already be a custom parameter of the current page and is read
        // as a Long.
        Long appRemRegId = view.getFormShowParameter().getCustomParam("appremregid");
        DynamicObject appRemRec = APP_REM_REC_SERVICE.queryOne("id", new QFilter("appremregid", "=", appRemRegId));
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("soecadm_appremrec");
        // With no record yet, the page opens with a null key and still receives appremregid.
        showParameter.setPkId(appRemRec == null ? null : appRemRec.getPkValue());
        showParameter.setCustomParam("appremregid", appRemRegId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(status);
        view.showForm(showParameter);
    }

    /**
     * 选择人员时的许可数量校验，不通过时弹出许可提示
     *
     * @param view 当前页面
     * @param appId 应用
     * @param entityId 实体
     * @param employee 所选人员
     * @param optName 操作名称，作许可提示的标题
     * @return 校验是否通过
     */
    public boolean verifyCertByEmployee(IFormView view, String appId, String entityId, DynamicObject employee, String optName) {
        // The result is CertVerifyUtils' count check for the app and entity, with optName as the
        // prompt title.
        return CertVerifyUtils.verifyCertCount(view, appId, entityId, optName);
    }

    /**
     * 按任免类型设置拟免职信息的显隐：任免（0）、免职（2）时显示
     *
     * @param view 任免登记页面
     */
    public void accRemTypeSetVisMust(IFormView view) {
        String appRemType = (String) view.getModel().getValue("appremtype");
        // Type "1" or an unset type hides the dismissal panel.
        view.setVisible("0".equals(appRemType) || "2".equals(appRemType), "prodismissalflex");
    }

    /**
     * 按任免类型设置拟任职信息、干部管理权的显隐和必录：任免（0）、任职（1）时显示且干部管理权必录
     *
     * @param view 任免登记页面
     */
    public void accAppRemTypeSetVisMust(IFormView view) {
        String appRemType = (String) view.getModel().getValue("appremtype");
        boolean isAppoint = "0".equals(appRemType) || "1".equals(appRemType);
        // The type field itself is always made visible.
        view.setVisible(true, "appremtype");
        view.setVisible(isAppoint, "propositionflex", "isacrpersonnel");
        FieldEdit isAcrPersonnel = view.getControl("isacrpersonnel");
        // The required flag follows visibility, so a hidden field is never required.
        isAcrPersonnel.setMustInput(isAppoint);
    }

    /**
     * 干部管理权前台不必录，由提交前校验控制
     *
     * @param view 任免登记页面
     */
    public void setIsAcrMustInput(IFormView view) {
        FieldEdit isAcrPersonnel = view.getControl("isacrpersonnel");
        isAcrPersonnel.setMustInput(false);
    }

    /**
     * 录用标识：人员来源不是内部员工（0）时为外部录用人员，显示外部人员信息
     *
     * @param view 任免登记页面
     */
    public void isRecEnter(IFormView view) {
        String perSource = (String) view.getModel().getValue("persource");
        // An unset source hides the external-person panel, the same as internal source "0".
        view.setVisible(perSource != null && !"0".equals(perSource), "outperpanelap");
    }

    /**
     * 任免前（aentryentity）或任免后（rentryentity）的岗位职务名称：各行的行政组织名称加岗位（无岗位时职务）名称，以“、”连接
     *
     * @param dataEntity 任免登记
     * @param entryName 分录
     * @return 岗位职务名称，没有时为空串
     */
    public String generatePositionName(DynamicObject dataEntity, String entryName) {
        // The entry name's first letter is the field prefix: "aentryentity" gives aposition, ajob
        // and aorg.
        String prefix = entryName.substring(0, 1);
        StringJoiner names = new StringJoiner("、");
        for (DynamicObject entry : dataEntity.getDynamicObjectCollection(entryName)) {
            DynamicObject post = entry.getDynamicObject(prefix + "position");
            if (post == null) {
                // Position wins over job, and a row with neither is skipped.
                post = entry.getDynamicObject(prefix + "job");
            }
            if (post == null) {
                continue;
            }
            DynamicObject org = entry.getDynamicObject(prefix + "org");
            // Names join without a separator: org "Sales" and position "Lead" give "SalesLead". A
            // missing org gives just the post name.
            names.add((org == null ? "" : org.getString("name")) + post.getString("name"));
        }
        // With no usable rows the joiner gives an empty string.
        return names.toString();
    }

    /**
     * 按所选人员重建待免职（rentryentity）和现任职（ientryentity）分录：待免职取业务状态有效的任免经历（任免类型为任职（1）时不生成）；
     * 现任职干部取任免经历，非干部取任职经历
     *
     * @param view 任免登记页面
     * @param isCadre 是否干部
     */
    public void initEntryEntity(IFormView view, boolean isCadre) {
        IDataModel model = view.getModel();
        // An employee must already be selected; a null employee throws NullPointerException here.
        long employeeId = ((DynamicObject) model.getValue("employee")).getLong("id");
        DynamicObject[] appRemRels = AppRemHRPIService.getSupAppRemRel(employeeId);
        // Rows are only appended, and existing entry rows are not cleared by this method.
        if (!"1".equals(model.getValue("appremtype"))) {
            fillPostEntry(model, "rentryentity", "r", appRemRels, "isprimappoint");
        }
        // Cadres use the same appointment-removal relations for both entries. Others use valid
        // employee-organization relations, whose main-post flag is isprimary.
        if (isCadre) {
            fillPostEntry(model, "ientryentity", "i", appRemRels, "isprimappoint");
        } else {
            fillPostEntry(model, "ientryentity", "i", AppRemHRPIService.getValidBusinessStatusEmpOrgRel(employeeId), "isprimary");
        }
    }

    /**
     * Copies company, organization, position or job, post type, main-post flag and relation id
     * from each relation into a new row. Field names are built from the prefix.
     */
    private static void fillPostEntry(IDataModel model, String entryName, String prefix, DynamicObject[] rels, String mainPostField) {
        for (DynamicObject rel : rels) {
            int row = model.createNewEntryRow(entryName);
            model.setValue(prefix + "company", rel.get("company"), row);
            model.setValue(prefix + "org", rel.get("adminorg"), row);
            // 有岗位时为岗位模式（1），只有职务时为职务模式（2）
            if (rel.get("position") != null) {
                model.setValue(prefix + "position", rel.get("position"), row);
                model.setValue(prefix + "postpattern", "1", row);
            } else if (rel.get("job") != null) {
                model.setValue(prefix + "job", rel.get("job"), row);
                model.setValue(prefix + "postpattern", "2", row);
            }
            model.setValue(prefix + "postype", rel.get("postype"), row);
            // Builds isrmainpost or isimainpost, turning the boolean into "1" or "0".
            model.setValue("is" + prefix + "mainpost", rel.getBoolean(mainPostField) ? "1" : "0", row);
            // Keeps the source relation id on the row.
            model.setValue(prefix + "empposorgrelid", rel.getLong("id"), row);
        }
    }
}
