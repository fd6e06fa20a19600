/*
 * Controls how the appointment and removal registration bill form looks. When listeners are
 * registered, the generic "cadrefile" base-data control is swapped for a CadreBasedataEdit copy.
 * Before binding, a new bill first gets a license-count check. A fixed set of panels is then
 * hidden, and only the ones that fit the bill status are shown again. Several visibility and
 * required-field rules are handed to the shared form service, and the time labels are filled in.
 * After binding, a non-draft bill gets a title built from the person's name. A change to
 * "cadrefile" pushes its id, name and number to the client field.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.edit.QueryEdit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.business.util.CertPromptUtil;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.enums.cert.HRCertPromptInfoTypeEnum;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.formplugin.web.edit.CadreBasedataEdit;

/**
 * @Description 任免登记-单据视图主页面
 */
public final class AppRemRegPageShowPlugin extends AbstractFormPlugin implements AppRemRegConstants {
    /**
     * One service instance per class, looked up once. beforeBindData and setPageModuleShow both
     * use it for visibility rules and the flow confirmation.
     */
    private final static AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 给动态控件注册拦截监听
        this.createDynamicBaseDataEdit().ifPresent(item -> {
            List<Control> items = new ArrayList<>(1);
            items.add(item);
            this.getView().createControlIndex(items);
        });
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The count check runs only for a new bill. A prompt form opens only when the check
        // succeeded and its result is not the NORMAL name, so that the user sees a reminder that
        // the limit is near. A failed check shows nothing here.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) { // 新增态校验数量
            // 校验是否数量上限
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            CertResDTO<String> certResDTO = ((SIHCCertApplicationServiceImpl) ServiceFactory.getService(SIHCCertApplicationServiceImpl.class))
                    .verifyCertCount(appId, getView().getEntityId());
            if (certResDTO.getSuccess() && !HRCertPromptInfoTypeEnum.NORMAL.getName().equals(certResDTO.getResult())) { // 校验通过 + 数量达到提醒值时提醒
                FormShowParameter showParameter = CertPromptUtil.getCertCountFormShowParameter(certResDTO.getResult());
                getView().showForm(showParameter);
            }
        }
        // Everything is hidden first so that setPageModuleShow and the steps after it only turn on
        // what applies. This must run before setPageModuleShow, or it would hide the panels that
        // method shows.
        this.getView().setVisible(false, new String[]{"isacrpersonnel", "appremtype", "outperpanelap", "appremflowflex",
                "currentinfoflex", "prodismissalflex", "propositionflex", "changepositionflex",
                "viewinfoflex", "billinfoflex"});
        // （1）业务单据状态页面逻辑（2）工作流页面逻辑
        String billStatus = (String) this.getView().getModel().getValue("billstatus");
        // A status of "A" keeps the editable draft layout. Any other value, including null, takes
        // the read-only workflow layout.
        setPageModuleShow(billStatus);
        // 设置国安提交提示隐藏
        APP_REM_REG_FORM_SERVICE.accRemTypeSetVisMust(this.getView());
        //设置任免类型控制国安配合是否必填
        APP_REM_REG_FORM_SERVICE.accAppRemTypeSetVisMust(this.getView());
        //设置是否国安配合必输标识：后台控制，前台不必输
        APP_REM_REG_FORM_SERVICE.setIsAcrMustInput(this.getView());
        //设置录用标识
        APP_REM_REG_FORM_SERVICE.isRecEnter(this.getView());
        //按钮显示控制
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The status is read again here for button visibility. A new bill hides the initiate
        // label, and view mode hides the pre-submit bar and the entry operation panel.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(false, new String[]{"initiatelab"});
        } else if (OperationStatus.VIEW.equals(status)) {
            this.getView().setVisible(false, new String[]{"bar_presubmit", "aentryentityopflex"});
        }
        setTimeLable();
        String isAcrpersonel = (String) this.getModel().getValue("isacrpersonnel");
        // This runs after setPageModuleShow, so it wins. A value of "1" hides the change-position
        // panel even when centryentity has rows.
        if (HRStringUtils.equals(isAcrpersonel, "1")) {
            this.getView().setVisible(false, new String[]{"changepositionflex"});
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String billStatus = (String) this.getView().getModel().getValue("billstatus");
        // The title is set only for non-draft bills. For example, a person named P gives
        // "任免登记单-P", and a null name leaves just the prefix. The "appremper" object is read
        // without a null check.
        if (!"A".equals(billStatus)) {
            DynamicObject appRemPer = (DynamicObject) this.getView().getModel().getDataEntity().get("appremper");
            String title = appRemPer.get("name") != null ? appRemPer.getString("name") : "";
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("任免登记单-", "AppRemRegPageShowPlugin_0", "sihc-soecadm-formplugin", new Object[0]) + title));
        }
    }

    /**
     * 设置创建时间和修改时间
     */
    private void setTimeLable() {
        //创建时间
        Date createTime = (Date) this.getModel().getValue("createtime");
        // Each label shows the model date formatted with the settings of that field on entity
        // "soecadm_appremreg". Creation time and modification time go through the same path.
        Label createtimelabel = this.getView().getControl("createtimelabel");
        createtimelabel.setText(HRInteDateTimeUtil.formatDate("soecadm_appremreg", "createtime", createTime));
        //最后更新时间
        Date modifyTime = (Date) this.getModel().getValue("modifytime");
        Label modifylabel = this.getView().getControl("modifytimelabel");
        modifylabel.setText(HRInteDateTimeUtil.formatDate("soecadm_appremreg", "modifytime", modifyTime));
    }

    /**
     * 页面调整逻辑
     * @param billStatus 单据状态
     */
    private void setPageModuleShow(String billStatus) {
        //未审核状态与审核状态页面视图布局不同
        if (!"A".equals(billStatus)) {
            // In a non-draft bill the editing panels are disabled and the flow, view and bill-info
            // panels are shown again. Panels that only make sense while drafting stay hidden.
            this.getView().setEnable(false, new String[]{"appremflex", "currentinfoflex", "prodismissalflex",
                    "propositionflex"});
            //新增和流程提交必须显示的表单
            this.getView().setVisible(true, new String[]{"appremflowflex", "viewinfoflex", "billinfoflex", "bar_refresh"});
            //新增过程以及流程审批过程处于不显示状态的
            this.getView().setVisible(false, new String[]{"aentryentityopflex", "emptypromptflex", "currentinfoflex"});
            DynamicObject billObj = this.getModel().getDataEntity(true);
            DynamicObjectCollection cEntryEntity = billObj.getDynamicObjectCollection("centryentity");
            // The change-position panel comes back only when centryentity has at least one row. A
            // later isacrpersonnel check in beforeBindData can still hide it.
            if (cEntryEntity.size() > 0) {
                this.getView().setVisible(true, new String[]{"changepositionflex"});
            }
            setPenMobInfoVis();
            long billId = this.getView().getModel().getDataEntity().getLong("id");
            // The close callback carries the action id "flowflag" and this plugin as its target.
            // It goes to showFlowConfirm together with the bill id read from the model.
            CloseCallBack closeCallBack = new CloseCallBack(this, "flowflag");
            APP_REM_REG_FORM_SERVICE.showFlowConfirm(this.getView(), "billDetail", billId, closeCallBack);
        } else {
            // Draft bills never show refresh. In EDIT or VIEW state the empty prompt is hidden and
            // bill info is shown. In ADDNEW state bill info stays hidden from the earlier reset.
            this.getView().setVisible(false, new String[]{"bar_refresh"});
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
                this.getView().setVisible(false, new String[]{"emptypromptflex"});
                this.getView().setVisible(true, new String[]{"billinfoflex"});
            }
        }
    }

    /**
     * The pattern selectors are always hidden, and each pattern only picks which position field to
     * show. The first panel needs a non-empty company, a non-empty pattern and an appremtype other
     * than "1". Pattern "0" shows pstposition, "1" shows pposition, and any other value such as
     * "2" shows pjob.
     */
    private void setPenMobInfoVis() {
        Object pPostPattern = this.getView().getModel().getValue("ppostpattern");
        Object pCompany = this.getView().getModel().getValue("pcompany");
        String appremType = (String) this.getModel().getValue("appremtype");
        this.getView().setVisible(Boolean.FALSE, new String[]{"ppostpattern"});
        if (!HRObjectUtils.isEmpty(pCompany) && pPostPattern != null && !StringUtils.isEmpty(pPostPattern.toString()) && !HRStringUtils.equals(appremType, "1")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"penpositionflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"pstposition", "pposition", "pjob"});
            if ("0".equals(pPostPattern.toString())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"pstposition"});
            } else if ("1".equals(pPostPattern.toString())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"pposition"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"pjob"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"penpositionflex"});
        }
        // The second panel follows the same pattern rule with the m-fields. It has no company or
        // appremtype condition: a non-empty mpostpattern alone shows mobilizeflex.
        Object mPostPattern = this.getView().getModel().getValue("mpostpattern");
        this.getView().setVisible(Boolean.FALSE, new String[]{"mpostpattern"});
        if (mPostPattern != null && !StringUtils.isEmpty(mPostPattern.toString())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"mobilizeflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"mstposition", "mposition", "mjob"});
            if ("0".equals(mPostPattern.toString())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"mstposition"});
            } else if ("1".equals(mPostPattern.toString())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"mposition"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"mjob"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"mobilizeflex"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);

        String name = evt.getProperty().getName();
        if ("cadrefile".equals(name)) {
            ChangeData[] dataArray = evt.getChangeSet();
            // Only the first change entry is used. A missing or empty change set, or a cleared
            // value, leaves the client field as it is.
            if (dataArray == null || dataArray.length < 1) {
                return;
            }

            ChangeData data = dataArray[0];
            DynamicObject newValue = (DynamicObject) data.getNewValue();
            if (ObjectUtils.isEmpty(newValue)) {
                return;
            }

            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);

            // The client receives a three-item array: the id, the employee name and the employee
            // number. For example, id 1001 gives [1001, name, number] as the "v" property of
            // "cadrefile".
            Object[] returnValue = new Object[3];
            returnValue[0] = newValue.getLong("id");
            returnValue[1] = newValue.getString("employee.name");
            returnValue[2] = newValue.getString("employee.empnumber");
            clientViewProxy.setFieldProperty("cadrefile", "v", returnValue);
        }
    }

    /**
     * 创建一个 {@link CadreBasedataEdit} 用以代替通用的 BasedataEdit
     * @return 替换用的干部基础资料控件
     */
    private Optional<CadreBasedataEdit> createDynamicBaseDataEdit() {
        // Display, search, layout, key, lock, style, multi-select and bill form id are copied from
        // the existing control. The cast assumes that control is a QueryEdit. The result is empty
        // when there is no view, no "cadrefile" control, or it is already a CadreBasedataEdit.
        if (!ObjectUtils.isEmpty(this.getView())) {
            BasedataEdit cadreBDControl = this.getView().getControl("cadrefile");
            // 检测用户是否存在 CadreBasedataEdit 实例对象
            if (!ObjectUtils.isEmpty(cadreBDControl) && !(cadreBDControl instanceof CadreBasedataEdit)) {
                CadreBasedataEdit cadreBdEdit = new CadreBasedataEdit();
                cadreBdEdit.setView(cadreBDControl.getView());
                cadreBdEdit.setModel(cadreBDControl.getModel());
                cadreBdEdit.setDisplayProp(cadreBDControl.getDisplayProp());
                cadreBdEdit.setEditSearchProp(cadreBDControl.getEditSearchProp());
                cadreBdEdit.setLayoutId(cadreBDControl.getLayoutId());
                cadreBdEdit.setKey(cadreBDControl.getKey());
                cadreBdEdit.setLock(cadreBDControl.getLock());
                cadreBdEdit.setDisplayStyle(cadreBDControl.getDisplayStyle());
                cadreBdEdit.setF7MultipleSelect(cadreBDControl.isF7MultipleSelect());
                cadreBdEdit.setBillFormId(((QueryEdit) cadreBDControl).getBillFormId());
                return Optional.of(cadreBdEdit);
            }
        }
        return Optional.empty();
    }
}
