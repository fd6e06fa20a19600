/*
 * Fills a form header from the person in the "appremper" field before data is bound, showing or
 * hiding the sex, folk, age, education and attachment panels depending on whether each value
 * exists. A type of "1" reads values straight from that object. Any other non-empty type looks the
 * person up by employee id, taking age from the first cadre file's birthday when one exists and
 * otherwise from the employee record, plus the first matching education row. The created and
 * modified times are then written into labels, and the model is marked unchanged so the filled
 * values do not count as edits.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soecadm.business.queryservice.cadrefile.IQueryCadreFileQueryService;
import kd.sihc.soecadm.business.queryservice.cadrefile.impl.QueryCadreFileImplQueryServiceImpl;

import org.apache.commons.collections4.CollectionUtils;

public final class HeadTemplatePlugin extends AbstractFormPlugin {

	private static final Log logger  = LogFactory.getLog(HeadTemplatePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("outattachment","previewvectorap");
    }
    
    @Override
    public void beforeBindData(EventObject evt) {
    	Object appremper = getModel().getValue("appremper");
        
		// With no person, the four info panels are hidden and the method returns early, so the
		// time labels and the data-changed reset are skipped too.
		if (HRObjectUtils.isEmpty(appremper)) {
			setFlexInvisible();
			return;
		}
		
        DynamicObject appremer = (DynamicObject) appremper;
        
        String perSource = appremer.getString("type");
		if(StringUtils.isEmpty(perSource)) {
			setFlexInvisible();
			return;
		} else if("1".equals(perSource)) {
			setVal("flex_sex", "gender", appremer.get("gender"));
			setVal("flex_folk", "folk", appremer.get("nation"));
			setVal("flex_age", "age", appremer.get("age"));
			setVal("flex_education", "education", appremer.get("higedu"));
			this.getView().setVisible(Boolean.FALSE, "flex_attachment");
		} else {
			long employeeId = appremer.getLong("employee.id");
			
			IQueryCadreFileQueryService service = new QueryCadreFileImplQueryServiceImpl();

			List<DynamicObject> cadreFileList = service.getCadreFileListByPersonId(employeeId);
			
			DynamicObject employeeDyn = IEmployeeWrapperService.getInstance().queryEmployeeById(employeeId);
			
			QFilter eduFilters = new QFilter("employee","=",employeeId);
			// With no cadre file, the employee's own age is shown and education is filtered by the
			// general highest-degree flag. With cadre files, age comes from the first file's
			// birthday and the cadre-specific flag is used.
			if(CollectionUtils.isEmpty(cadreFileList)) {
				setVal("flex_age", "age", employeeDyn.get("age"));
	            eduFilters.and(new QFilter("ishighestdegree","=","1"));
			} else {
				Date birthday = cadreFileList.get(0).getDate("birthday");
	            // A null birthday yields zero, whose string "0" makes setVal hide the age panel.
	            // Otherwise the value is the year difference from HRDateTimeUtils.dateDiff with
	            // the "yyyy" unit.
	            BigDecimal age = Objects.isNull(birthday)?BigDecimal.ZERO:BigDecimal.valueOf(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
	            setVal("flex_age", "age", age.toString());
	            eduFilters.and(new QFilter("iscadrehighestdegree","=","1"));
			}
			
			// 性别民族
			setVal("flex_sex", "gender",employeeDyn.get("gender.id"));
			setVal("flex_folk", "folk",employeeDyn.get("folk.id"));
			
			// 最高学历
			DynamicObject[] edus = IEmployeeWrapperService.getInstance().queryEmployeeEduExp("education", eduFilters);
			// Only the first returned education row is used; the panel is hidden when there is no
			// row or the row has no education reference.
			if(Objects.nonNull(edus) && edus.length != 0 && Objects.nonNull(edus[0].getDynamicObject("education"))) {
				getModel().setValue("education", edus[0].getDynamicObject("education").getLong("id"));
			} else {
				this.getView().setVisible(Boolean.FALSE, "flex_education");
			}
			this.getView().setVisible(Boolean.FALSE, "flex_attachment");
		}
		setTimeLable();
		// Resetting the flag after the programmatic setValue calls keeps the form from reporting
		// unsaved changes.
		this.getModel().setDataChanged(false);
    }
    
    private void setTimeLable() {
    	Date createTime = (Date)getModel().getValue("createtime");
    	Label createtimelabel = this.getView().getControl("createtimelabel");
        createtimelabel.setText(HRInteDateTimeUtil.formatDate("soecadm_activitypostpl","createtime", createTime));
        Date modifyTime = (Date)getModel().getValue("modifytime");
        Label modifylabel = this.getView().getControl("modifytimelabel");
        modifylabel.setText(HRInteDateTimeUtil.formatDate("soecadm_activitypostpl","modifytime", modifyTime));
    }

    /**
     * A panel is shown only when the value is non-null and is not 0L, integer 0 or the string "0",
     * which treats empty base-data ids as missing. For example, a gender id of 0L hides flex_sex
     * and leaves the gender field unset.
     */
    private void setVal(String boxName,String fieldName,Object value) {
    	boolean hasValue = Objects.nonNull(value)&& !Objects.equals(0L, value) && !Objects.equals("0",value) && !Objects.equals(0, value) ;
        this.getView().setVisible(hasValue,boxName);
        if(hasValue) {
        	getModel().setValue(fieldName, value);
        }
    }
    
    /**
     * The attachment panel's visibility is left unchanged here.
     */
    private void setFlexInvisible() {
    	this.getView().setVisible(Boolean.FALSE, "flex_sex");
        this.getView().setVisible(Boolean.FALSE, "flex_folk");
        this.getView().setVisible(Boolean.FALSE, "flex_age");
        this.getView().setVisible(Boolean.FALSE, "flex_education");
    }
    
}
