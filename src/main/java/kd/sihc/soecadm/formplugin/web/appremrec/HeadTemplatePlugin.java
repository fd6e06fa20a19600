/*
 * Fills a header panel about the person linked to the registration held in the model's appremregid
 * field, before the data binds. Type "1" people are read directly from the person record and get
 * their first attachment shown. Everyone else is treated as an employee, with age and education
 * taken from their cadre file or employee data. setVal shows each flex box only when its value is
 * non-empty and non-zero, and setFlexInvisible hides all four boxes. Click handlers download the
 * cached attachment URL or preview the first attachment.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soecadm.business.queryservice.cadrefile.IQueryCadreFileQueryService;
import kd.sihc.soecadm.business.queryservice.cadrefile.impl.QueryCadreFileImplQueryServiceImpl;

import org.apache.commons.collections4.CollectionUtils;

public final class HeadTemplatePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(HeadTemplatePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("outattachment", "previewvectorap");
    }


    @Override
    public void beforeBindData(EventObject evt){
        // 获取任免登记id
        Long appremregid = (Long) this.getModel().getValue("appremregid");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_appremreg");
        // The registration row is used without a null check, so appremregid must point to an
        // existing record.
        DynamicObject appRemDyn = serviceHelper.queryOne("appremper.id,appremper.type,appremper.gender,appremper.nation,appremper.age,"
                + "appremper.higedu,appremper.name,appremper.number,appremper.employee,org", appremregid);
        Object appremper = appRemDyn.get("appremper");
        // 职务任免对象为空,flex都不可用
        if(HRObjectUtils.isEmpty(appremper)){
            setFlexInvisible();
            return;
        }
        DynamicObject appremer = (DynamicObject)appremper;
        this.getModel().setValue("org", appRemDyn.get("org"));
        String perSource = appremer.getString("type");
        // 人员来源类型为空,flex都不可用
        if(StringUtils.isEmpty(perSource)){
            setFlexInvisible();
            return ;
        }
        // 如果类型为集团外
        if("1".equals(perSource)){
            // 设置性别
            this.setVal("flex_sex","gender", appremer.get("gender"));
            // 设置民族
            this.setVal("flex_folk", "folk",appremer.get("nation"));
            // 设置年龄
            this.setVal("flex_age","age", appremer.get("age"));
            // 设置学历
            this.setVal("flex_education","education",appremer.get("higedu"));
            // 设置姓名
            this.getModel().setValue("fullname", appremer.get("name"));
            // 设置编号
            this.getModel().setValue("fullnumber", appremer.get("number"));
            // 设置附件
            this.getView().setVisible(true, "flex_attachment");
            // Only the first attachment is shown. Its URL is kept in the page cache under
            // "outattachment" so that click can download it later.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecs_appremperson", appremer.getPkValue(), "attachmentpanelap");
            if(!attachments.isEmpty()){
                String name = (String)attachments.get(0).get("name");
                Label lable = (Label)this.getControl("outattachment");
                lable.setText(name);
                this.getView().getPageCache().put("outattachment", (String) attachments.get(0).get("url"));
            }else{
                this.getView().setVisible(false, "flex_attachment");
            }
        }else{
            // 如果集团内部
            long employeeId = appremer.getLong("employee.id");
            // 查询履历表
            IQueryCadreFileQueryService service = new QueryCadreFileImplQueryServiceImpl();
            List<DynamicObject> cadreFileList = service.getCadreFileListByPersonId(employeeId);
            // 查询人员
            DynamicObject employeeDyn = IEmployeeWrapperService.getInstance().queryEmployeeById(employeeId);
            QFilter eduFilters = new QFilter("employee", "=", employeeId);
            // 履历表数据为空,年纪设置
            if(CollectionUtils.isEmpty(cadreFileList)){
                this.setVal("flex_age","age", employeeDyn.get("age"));
                eduFilters.and(new QFilter("ishighestdegree","=","1"));
            }else{
                Date birthday = cadreFileList.get(0).getDate("birthday");
                // dateDiff with "yyyy" gives whole years up to today. A null birthday gives 0,
                // which becomes "0", so setVal hides the age box.
                BigDecimal age = birthday == null ? BigDecimal.ZERO : BigDecimal.valueOf(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
                this.setVal("flex_age","age", age.toString());
                eduFilters.and(new QFilter("iscadrehighestdegree","=","1"));
            }
            this.getModel().setValue("fullname", employeeDyn.get("name"));
            this.getModel().setValue("fullnumber", employeeDyn.get("empnumber"));
            this.setVal("flex_sex","gender", employeeDyn.get("gender.id"));
            this.setVal("flex_folk","folk", employeeDyn.get("folk.id"));
            // 查询学历配置
            DynamicObject[] edus = IEmployeeWrapperService.getInstance().queryEmployeeEduExp("education", eduFilters);
            // Only the first matching education record is used; if there is none, or it has no
            // education, the box is hidden.
            if(Objects.nonNull(edus) && edus.length != 0 && Objects.nonNull(edus[0].getDynamicObject("education"))){
                this.getModel().setValue("education", edus[0].getDynamicObject("education").getLong("id"));
            }else{
                this.getView().setVisible(false, "flex_education");
            }
            getView().setVisible(false, "flex_attachment");
        }
        // Values set while loading are marked unchanged, so the form does not count them as user
        // edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Label && "outattachment".equals(((Label) source).getKey())) {
            getView().download(this.getPageCache().get("outattachment"));
        }
        if (source instanceof Vector && "previewvectorap".equals(((Vector) source).getKey())) {
            // The person's attachments are fetched again on each preview click rather than taken
            // from the cache.
            long appremperId = this.getModel().getDataEntity().getLong("appremper.id");
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecs_appremperson", appremperId, "attachmentpanelap");
            if(attachments == null || attachments.size() == 0){
                return;
            }
            this.getView().previewAttachment(attachments.get(0));
        }
    }

    /**
     * A value counts as missing when it is null, Long 0, Integer 0 or the string "0". A missing
     * value hides the box and is not written to the model; other zero types, such as BigDecimal
     * zero, still count as present.
     */
    private void setVal(String boxName,String fieldName,Object value){
        boolean hasValue = Objects.nonNull(value) && !Objects.equals(Long.valueOf(0L),value)
                && !Objects.equals("0",value) && !Objects.equals(0,value);
        this.getView().setVisible(hasValue, boxName);
        if(hasValue){
            this.getModel().setValue(fieldName, value);
        }
    }

    /**
     * Only the four detail boxes are hidden; the visibility of flex_attachment is left unchanged.
     */
    private void setFlexInvisible(){
        getView().setVisible(false, "flex_sex");
        getView().setVisible(false, "flex_folk");
        getView().setVisible(false, "flex_age");
        getView().setVisible(false, "flex_education");

    }
}
