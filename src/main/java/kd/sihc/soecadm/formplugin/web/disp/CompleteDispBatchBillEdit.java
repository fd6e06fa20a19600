/*
 * Form plugin for a batch dispatch completion bill. When a new bill is created, it loads the batch
 * header, fills the dispbatchapprem entry from the stored batch, and then decides which removal
 * records need a row in the dispatchsuspend entry. The appointment, removal, paired-person and
 * shown-suspension id lists are kept as comma-joined strings in the page cache, so that a later
 * change to an effective date can recompute the suspension rows without querying again. For
 * suspension rows, propertyChanged keeps the company, department, position, job, level and grade
 * fields in step, and beforeF7Select narrows their lookups. isWriteBack markers let a value
 * written by code skip the clearing that a user edit would trigger. After a successful
 * completedisp, the serialized bill and its attachments are passed to the same operation on the
 * parent view.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.business.infrastructure.client.IAssignmentWrapperService;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.queryservice.AppremQureyService;
import kd.sihc.soecadm.business.queryservice.disp.DispBatchQueryService;
import kd.sihc.soecadm.business.queryservice.disp.WaitDispQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemAffairsConstants;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;


public final class CompleteDispBatchBillEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TipsListener {

	/**
	 * Page cache key prefixes for the write-back markers. propertyChanged builds the actual keys
	 * from the same literal text followed by the suspension row index, so each row has its own
	 * marker.
	 */
	public static final String IS_WRITE_BACK_1 = "isWriteBack1";
	public static final String IS_WRITE_BACK_2 = "isWriteBack2";

	DispBatchQueryService dispBatchQueryService = ServiceFactory.getService(DispBatchQueryService.class);
	AppremQureyService appremQureyService = ServiceFactory.getService(AppremQureyService.class);
	/**
	 * Page cache keys, each holding a comma-joined string of ids. REMOVALIDS and APPOINTIDS hold
	 * apprem record ids, CURVALIDEACHIDS holds appremper ids of people who have both an
	 * appointment and a qualifying removal, and SHOWSUSEACHIDS holds the apprem ids currently
	 * shown as suspension rows.
	 */
	public static final String REMOVALIDS ="removalIds";
	public static final String CURVALIDEACHIDS ="curValidEachIds";
	public static final String SHOWSUSEACHIDS ="showSusEachIds";
	public static final String APPOINTIDS ="appointIds";
	private static final OutParamConfigService outParamConfigService = ServiceFactory
			.getService(OutParamConfigService.class);

	private static final WaitDispQueryService waitDispQueryService = ServiceFactory.getService(WaitDispQueryService.class);


	/**
	 * Makes this plugin the F7 listener for the seven suspension lookup fields, each with batch
	 * fill turned off. It also registers as the tips listener on the advanced container and its
	 * toolbar, which is what routes beforeShowTips here.
	 */
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		final BasedataEdit company = this.getView().getControl("suspendedcompany");
		company.addBeforeF7SelectListener(this);
		company.setF7BatchFill(false);
		final BasedataEdit department = this.getView().getControl("suspendeddepartment");
		department.addBeforeF7SelectListener(this);
		department.setF7BatchFill(false);
		final BasedataEdit position = this.getView().getControl("suspendedposition");
		position.addBeforeF7SelectListener(this);
		position.setF7BatchFill(false);
		final BasedataEdit job = this.getView().getControl("suspendedjob");
		job.addBeforeF7SelectListener(this);
		job.setF7BatchFill(false);
		final BasedataEdit jobLevel = this.getView().getControl("joblevel");
		jobLevel.addBeforeF7SelectListener(this);
		jobLevel.setF7BatchFill(false);
		final BasedataEdit jobGrade = this.getView().getControl("jobgrade");
		jobGrade.addBeforeF7SelectListener(this);
		jobGrade.setF7BatchFill(false);
		final BasedataEdit cadrecategory = this.getView().getControl("cadrecategory");
		cadrecategory.addBeforeF7SelectListener(this);
		cadrecategory.setF7BatchFill(false);
		final AdvContainer advConAp = (AdvContainer) this.getView().getControl("advconap");
		advConAp.addTipsListener(this);
		final Toolbar toolBar = (Toolbar) this.getView().getControl("advcontoolbarap");
		toolBar.addTipsListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	/**
	 * The order matters: generateDispBatchSuspend reads the dispbatchapprem rows that
	 * generateDispBatchApprem has just created, and it is also where the page cache keys read by
	 * propertyChanged get written.
	 */
	@Override
	public void afterCreateNewData(EventObject object) {
		super.afterCreateNewData(object);
		setBaseInfo(this.getId());

		generateDispBatchApprem(this.getId());

		generateDispBatchSuspend();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String name = args.getProperty().getName();
		// Both current row indexes are read before branching. The effective-date branch uses the
		// apprem entry row, and every other branch uses the suspension entry row.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dispatchsuspend");
		int current = this.getModel().getEntryCurrentRowIndex("dispbatchapprem");

		// Re-evaluates a single pairing when an effective date is edited. generateDispBatchSuspend
		// stores all four cache keys together; with none stored (no wait-dispatch records) there is
		// nothing to re-evaluate.
		if ("actuallyeffectdate".equals(name)) { 	
			

			DynamicObjectCollection dispBatchApprem=this.getModel().getEntryEntity("dispbatchapprem");
			String curValidEachIds = this.getView().getPageCache().get(CURVALIDEACHIDS);
			if (curValidEachIds == null) {
				return;
			}
			// Splitting an empty string yields one blank element, and the blank filter drops it,
			// so an empty cached value becomes an empty set.
			Set<String> curValid = Arrays.stream(curValidEachIds.split(",")).filter(StringUtils::isNotBlank)
					.collect(Collectors.toSet());
			String removalIds = this.getView().getPageCache().get(REMOVALIDS);
			Set<String> removalId = Arrays.stream(removalIds.split(",")).filter(StringUtils::isNotBlank)
					.collect(Collectors.toSet());
			String appointIds = this.getView().getPageCache().get(APPOINTIDS);
			Set<String> appointId = Arrays.stream(appointIds.split(",")).filter(StringUtils::isNotBlank)
					.collect(Collectors.toSet());
			String showSusEachIds = this.getView().getPageCache().get(SHOWSUSEACHIDS);
			Set<String> showSusEachId = Arrays.stream(showSusEachIds.split(",")).filter(StringUtils::isNotBlank)
					.collect(Collectors.toSet());
			// "0" marks a removal, "1" an appointment
			Map<String,Map<String,String>> appointAndRemoval= Maps.newHashMapWithExpectedSize(16);
			Map<String,String> appointAndRemovalGroup= Maps.newHashMapWithExpectedSize(16);
			// Builds a map from person to (apprem id to "0" or "1"), covering only people in
			// curValid. Rows whose apprem id is in neither list get no entry.
			for (DynamicObject dynamicObject : dispBatchApprem) {
				if(curValid.contains(dynamicObject.getString("appremper.id"))) {	
				if(appointAndRemoval.get(dynamicObject.getString("appremper.id"))!=null) {
					appointAndRemovalGroup=appointAndRemoval.get(dynamicObject.getString("appremper.id"));
				}
				if(removalId.contains(dynamicObject.getString("appremid"))) {
					appointAndRemovalGroup.put(dynamicObject.getString("appremid"),"0");
				}else if(appointId.contains(dynamicObject.getString("appremid"))){
					appointAndRemovalGroup.put(dynamicObject.getString("appremid"),"1");
				}
				appointAndRemoval.put(dynamicObject.getString("appremper.id"),appointAndRemovalGroup);
				}
				
			}
		
			// Acts only when the edited row belongs to a paired person. A null type means the
			// edited row is neither the qualifying removal nor an appointment, so nothing needs to
			// change.
			if(curValid.contains(dispBatchApprem.get(current).getString("appremper.id"))) {
				String type=appointAndRemoval.get(dispBatchApprem.get(current).getString("appremper.id")).get(dispBatchApprem.get(current).getString("appremid"));
				if(type==null) {
					return ;
				}
				Date counterpartDate =new Date();
				String counterpartAppremId="";
				boolean hasCounterpart=false;
			// Looks for the counterpart row: same person, different waitdisp, and a type recorded.
			// Its date and apprem id are kept, and if several rows match, the last one wins.
			for (DynamicObject disp : dispBatchApprem) {
				if(disp.getString("appremper.id").equals(dispBatchApprem.get(current).getString("appremper.id")) && !disp.getString("waitdisp").equals(dispBatchApprem.get(current).getString("waitdisp"))) {
				if(appointAndRemoval.get(disp.getString("appremper.id")).get(disp.getString("appremid"))!=null) {
					hasCounterpart=true;
				counterpartDate =disp.getDate("actuallyeffectdate");
				counterpartAppremId=disp.getString("appremid");
				}
				}
			}
			// With no counterpart there is nothing to compare against, so the suspension rows stay
			// as they are.
			if(!hasCounterpart) {
				return;
			}
			Date date=dispBatchApprem.get(current).getDate("actuallyeffectdate");
			// Edited row is the removal. Its suspension row is shown when the counterpart
			// appointment date is later or null. For example, with the appointment on day 10,
			// moving the removal to day 5 shows the row, and moving it to day 12 hides it.
			if(HRStringUtils.equals(type, "0")) {
				if(compareDate(counterpartDate, date)) {
					showSusEachId.add(dispBatchApprem.get(current).getString("appremid"));
				}else {
					showSusEachId.remove(dispBatchApprem.get(current).getString("appremid"));
				}
				
			}else {
				// Edited row is the appointment, and the counterpart is the removal. The removal's
				// suspension row is shown when the new appointment date is after the removal date.
				if(compareDate(date,counterpartDate)) {
					showSusEachId.add(counterpartAppremId);
				}else {
				showSusEachId.remove(counterpartAppremId);
				}
				
			}
			// setDispBatchSuspend adds or deletes rows so the suspension entry matches the
			// recomputed set, and it also rewrites the cached id list. The suspension row index read
			// above may no longer exist, so the suspension branches below are not reached.
			setDispBatchSuspend(showSusEachId);
			return;
		}
			return;
		}
		
		// The remaining branches handle edits in the suspension entry. They stop when that entry
		// has no rows or no current row is selected.
		final DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("dispatchsuspend");
		if (aEntryEntity.isEmpty() || currentRowIndex < 0) {
			return;
		}
		// Cascading runs only when the row's appointment/removal registration can still be found.
		long appRemRegId = aEntryEntity.get(currentRowIndex).getLong("appremregsuid");
		DynamicObject appRemRegInfo = ServiceFactory.getService(AppRemRegQueryService.class)
				.getAppRemRegInfo(appRemRegId);
		if (appRemRegInfo == null)
			return;
		appRemRegInfo.getDynamicObjectCollection("ientryentity");
		// A user change of company clears department and position. When the change was written by
		// the department branch, the marker is consumed instead, so the department just chosen is
		// kept.
		if ("suspendedcompany".equals(name)) {
			String isWriteBack1 = this.getView().getPageCache().get("isWriteBack1" + currentRowIndex);
			if (isWriteBack1 != null) {
				this.getView().getPageCache().remove("isWriteBack1" + currentRowIndex);
				return;
			}
			this.getModel().setValue("suspendeddepartment", null, currentRowIndex);
			this.getModel().setValue("suspendedposition", null, currentRowIndex);
		} else if ("suspendeddepartment".equals(name)) {
			// A department change clears position unless the position branch wrote it, in which
			// case that marker is consumed. Company is then derived from the department's
			// belongcompany, with marker 1 set first so the company branch does not wipe the
			// department.
			String isWriteBack2 = this.getView().getPageCache().get("isWriteBack2" + currentRowIndex);
			if (isWriteBack2 == null) {
				this.getModel().setValue("suspendedposition", null, currentRowIndex);
			} else {
				this.getView().getPageCache().remove("isWriteBack2" + currentRowIndex);
			}
			final DynamicObject aOrg = aEntryEntity.get(currentRowIndex)
					.getDynamicObject("suspendeddepartment");
			if (HRObjectUtils.isEmpty(aOrg)) {
				this.getModel().setValue("suspendedcompany", null, currentRowIndex);
			} else {
				this.getView().getPageCache().put("isWriteBack1" + currentRowIndex, "1");
				this.getModel().setValue("suspendedcompany", aOrg.getDynamicObject("belongcompany"), currentRowIndex);
				// An unchanged company fires no change, so the marker is dropped here as well.
				this.getView().getPageCache().remove("isWriteBack1" + currentRowIndex);
			}
			getParamConfig(currentRowIndex);
		}

		else if ("postpattern".equals(name)) {
			this.getModel().setValue("suspendedposition", null, currentRowIndex);
			this.getModel().setValue("suspendedjob", null, currentRowIndex);
			for (DynamicObject dynamicObject : aEntryEntity) {
				if (dynamicObject.getString("postpattern") == null) {
				}
			}

			getParamConfig(currentRowIndex);
		}else if ("suspendedposition".equals(name)) {
			final DynamicObject aPosition = aEntryEntity.get(currentRowIndex)
					.getDynamicObject("suspendedposition");

			// Only for a position whose isstandardpos is "0": the department is taken from the
			// position's adminorg. Marker 2 is set first so the department branch keeps the
			// position.
			if (!Objects.isNull(aPosition) && "0".equals(aPosition.getString("isstandardpos"))) {
				this.getView().getPageCache().put("isWriteBack2" + currentRowIndex, "1");
				this.getModel().setValue("suspendeddepartment",
						Objects.isNull(aPosition) ? null : aPosition.getDynamicObject("adminorg"), currentRowIndex);
				this.getView().getPageCache().remove("isWriteBack2" + currentRowIndex);
			}
			setJobLevelAndGradeDefaultValue(currentRowIndex);

		} 
		 else if ("suspendedjob".equals(name)) {
			 // The duplicate check runs first, so a rejected job is already cleared before the
			 // level and grade defaults are worked out.
			 isJobRepeat(aEntryEntity, currentRowIndex);
			 setJobLevelAndGradeDefaultValue(currentRowIndex);

		 }
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		final DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("dispatchsuspend");

		int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dispatchsuspend");
		if ("suspendedcompany".equals(name)) {
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
			final QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
			beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
			// Company lookups are also restricted to the two listed admin org type standard ids,
			// combined with the authority filter.
			final QFilter adminOrgTypeQFilter = new QFilter("orgtype.adminorgtypestd.id", "in",
					ImmutableList.of(1010L, 1020L));
			beforeF7SelectEvent.addCustomQFilter(adminOrgFilter.and(adminOrgTypeQFilter));

		} else if ("suspendeddepartment".equals(name)) {
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
			final QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
			beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
		} else if ("suspendedposition".equals(name)) {
			// Positions are filtered by authority on their adminorg. Once a department is chosen,
			// they are further narrowed by that department's business id, so a history version
			// still matches.
			final QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
			beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
			DynamicObject adminOrg = aEntryEntity.get(currentRowIndex)
					.getDynamicObject("suspendeddepartment");
			if (!HRObjectUtils.isEmpty(adminOrg)) {
				ActivityFormCommonService service = new ActivityFormCommonService();
				service.positionFilter(this.getHisDyBoId(adminOrg), beforeF7SelectEvent);
			}
		} else if ("suspendedjob".equals(name)) {
			AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
		} else if ("joblevel".equals(name)) {
			// Level and grade ranges are delegated to the domain service using the current row
			// index. setJobLevelAndGradeDefaultValue relies on the same ranges.
			JobSelectDomainService.handleJobLevelF7SelectEvt(getView(), currentRowIndex, beforeF7SelectEvent);
		} else if ("jobgrade".equals(name)) {
			JobSelectDomainService.handleJobGradeF7SelectEvt(getView(), currentRowIndex, beforeF7SelectEvent);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		final String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (Objects.isNull(afterDoOperationEventArgs.getOperationResult())) {
			return;
		}
		final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		if ("completedisp".equals(operateKey)) {
			if(operationResult.isSuccess()) {
				final AttachmentPanel panel = (AttachmentPanel) this.getControl("attachmentpanelap");
				final List<Map<String, Object>> attachmentData = panel.getAttachmentData();
				final DynamicObject dataEntity = this.getModel().getDataEntity();
				final OperateOption operateOption = OperateOption.create();
				// The parent view receives the whole bill as a Base64 serialized entity and the
				// attachment list as JSON. op_is_pop "1" marks the call as coming from this
				// pop-up.
				operateOption.setVariableValue("pop_data_entity", SerializationUtils.serializeToBase64(dataEntity));
				operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(attachmentData));
				operateOption.setVariableValue("op_is_pop", "1");
				this.getView().getParentView().invokeOperation("completedisp", operateOption);
			}
		}
	}

	/**
	 * Copies the batch number and dispatch date from the stored batch. Nothing is set when no
	 * batch matches, for example when getId returns 0.
	 */
	private void setBaseInfo(Long dispatchId) {
		DynamicObject baseInfo = dispBatchQueryService.queryDispBaseInfoBatchById(dispatchId);
		if (!Objects.isNull(baseInfo)) {
			setValue(baseInfo, "dispbatchnumber");
			setValue(baseInfo, "dispdate");
		}
	}

	/**
	 * Copies a property only when the source has it and its value is non-null, so absent values
	 * leave the model field unchanged.
	 */
	private void setValue(final DynamicObject obj, final String prop) {
		if (obj.containsProperty(prop) && !Objects.isNull(obj.get(prop))) {
			setModelVal(prop, obj.get(prop));
		}
	}

	/**
	 * Decides which removals need a suspension row. Only main-post records of the filtered kind
	 * are kept, split into appointments and removals by appointment type group. Removals are kept
	 * only if their assignment is primary and active. For a person who also has an appointment,
	 * the removal is shown only when the appointment takes effect later. Removals without an
	 * appointment are always shown.
	 */
	private void generateDispBatchSuspend() {
		final DynamicObjectCollection entries = this.getModel().getDataEntity()
				.getDynamicObjectCollection("dispbatchapprem");
		final List<Long> waitDispatchIds = entries.stream().map(entry -> entry.getLong("waitdisp"))
				.collect(Collectors.toList());
		// Maps apprem id to its entry row, keeping the first row on duplicates. It is used later
		// to read each record's effective date from the form rather than from the database.
		final Map<Long, DynamicObject> waitDispatchMap = entries.stream()
				.collect(Collectors.toMap(entry -> entry.getLong("appremid"), Function.identity(), (k1, k2) -> k1));
		DynamicObject[] allWaitDispatchObjs = waitDispQueryService.queryByIds(waitDispatchIds);
		// When no wait-dispatch records exist, this returns before any page cache key has been
		// written.
		if (allWaitDispatchObjs == null || allWaitDispatchObjs.length == 0) {
			return;
		}
		List<Long> waitAppremIds = Arrays.stream(allWaitDispatchObjs).map(dispatchObj -> dispatchObj.getLong("appremid"))
				.collect(Collectors.toList());
		DynamicObject[] appremInfo4Disp = appremQureyService.getAppremInfo4Disp(waitAppremIds);
		// A record is kept only if all three conditions hold: the postype id, the appremper type
		// "0" and ismainpost "1".
		List<DynamicObject> allVerifyWaitDispatchObjs = Arrays.stream(appremInfo4Disp).filter(obj -> {
			boolean conditionOne = obj.getLong("postype_id") == AppRemAffairsConstants.POSTYPE_FULLTIME_ID;
			boolean conditionTwo = "0".equals(obj.getString("appremper.type"));
			boolean conditionThree = "1".equals(obj.getString("ismainpost"));
			return conditionOne && conditionTwo && conditionThree;
		}).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> allAppointAndRemovalMap = allVerifyWaitDispatchObjs.stream()
				.collect(Collectors.groupingBy(obj -> {
					DynamicObject type = obj.getDynamicObject("appointtype");
					if (type != null) {
						return type.getLong("group.id");
					}
					return 0L;
				}));
		List<DynamicObject> appointObjs = allAppointAndRemovalMap.get(ActivityBillCommConstants.TYPE_ID_APPOINT);
		Set<String> appointIds = new LinkedHashSet<>();
		if (CollectionUtils.isNotEmpty(appointObjs)) {
			appointIds = appointObjs.stream().map(entry -> entry.getString("id")).collect(Collectors.toSet());
		}
		this.getView().getPageCache().put(APPOINTIDS, String.join(",", appointIds));
		List<DynamicObject> removalAllObjs = allAppointAndRemovalMap.get(ActivityBillCommConstants.TYPE_ID_REMOVE);
		List<DynamicObject> removalObjs = new ArrayList<>(16);
		Set<String> removalIds = new LinkedHashSet<>();
		if (CollectionUtils.isNotEmpty(removalAllObjs)) {
			// Records without a depemp contribute no assignment id. A removal survives only if its
			// assignment is primary with assignmentstatus "1" or "3".
			List<Long> assignIds = removalAllObjs.stream().filter(item -> item.get("depemp") != null)
					.map(item -> item.getLong("depemp.id")).collect(Collectors.toList());
			DynamicObject[] assignmentsDyns = IAssignmentWrapperService.getInstance().queryAssignmentsByIds(assignIds,
					"isprimary,assignmentstatus");
			List<Long> primaryAssignId = Arrays.stream(assignmentsDyns).filter(item -> item.getBoolean("isprimary"))
					.filter(item -> "1".equals(item.getString("assignmentstatus"))
							|| "3".equals(item.getString("assignmentstatus")))
					.map(item -> item.getLong("id")).collect(Collectors.toList());
			removalObjs = removalAllObjs.stream()
					.filter(entry -> primaryAssignId.contains(entry.getLong("depemp.id"))).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(removalObjs)) {
				removalIds = removalObjs.stream().map(entry -> entry.getString("id")).collect(Collectors.toSet());
			}
		}
		this.getView().getPageCache().put(REMOVALIDS, String.join(",", removalIds));
		Set<String> curValidEachIds = new LinkedHashSet<>();
		// An empty paired-person list is stored up front, so the key exists even when no pairs are
		// found below.
		this.getView().getPageCache().put(CURVALIDEACHIDS, String.join(",", curValidEachIds));
		Set<String> showSusEachIds = new LinkedHashSet<>();
		if (CollectionUtils.isNotEmpty(removalObjs)) {
			Map<Long, DynamicObject> removalObjMap = removalObjs.stream().collect(
					Collectors.toMap(removalObj -> removalObj.getLong("appremper.id"), Function.identity(), (v1, v2) -> v1));
			if (CollectionUtils.isNotEmpty(appointObjs)) {
				for (DynamicObject appoint : appointObjs) {
					Long appointAppRemPer = appoint.getLong("appremper.id");
					DynamicObject removalObj = removalObjMap.get(appointAppRemPer);
					if (removalObj == null) {
						continue;
					}
					Date appointDate = waitDispatchMap.get(appoint.getLong("id")).getDate("actuallyeffectdate");
					Date removalDate = waitDispatchMap.get(removalObj.getLong("id")).getDate("actuallyeffectdate");
					// The removal is shown when the appointment date is after the removal date, or
					// the appointment date is empty. For example, an appointment on day 10 with a
					// removal on day 5 shows the removal.
					if (compareDate(appointDate, removalDate)) {
						showSusEachIds.add(removalObj.getString("id"));
					}
					// The person is recorded as paired whether or not the removal is shown.
					// propertyChanged uses this list to re-run the comparison later.
					curValidEachIds.add(appointAppRemPer.toString());
					this.getView().getPageCache().put(CURVALIDEACHIDS, String.join(",", curValidEachIds));
					}
				
			}
			// Paired people were decided above. Every removal left over belongs to a person with
			// no appointment and is shown unconditionally.
			removalObjs.removeIf(obj -> curValidEachIds.contains(obj.getString("appremper.id")));
		}
		if (CollectionUtils.isNotEmpty(removalObjs)) {
			showSusEachIds.addAll(removalObjs.stream().map(obj -> obj.getString("id")).collect(Collectors.toList()));
		}
		// setDispBatchSuspend drops ids in place, so the value cached afterwards is the filtered
		// set.
		setDispBatchSuspend(showSusEachIds);
		this.getView().getPageCache().put(SHOWSUSEACHIDS, String.join(",", showSusEachIds));
	}

	/**
	 * Turns an apprem record field into a row value. isremjob is derived as "0" when apositionname
	 * is non-empty and "1" otherwise, and reference fields are reduced to their id.
	 */
	private Object getValue(final DynamicObject dy, final String field) {
		if ("isremjob".equals(field)) {
			return StringUtils.isNotEmpty(dy.getString("apositionname")) ? "0" : "1";
		}
		if (dy.get(field) instanceof DynamicObject) {
			return dy.get(field + ".id");
		}
		return dy.get(field);
	}

	/**
	 * Reads the batch id from the paramDispBatchId custom parameter, returning 0 when it is
	 * absent. A non-numeric value throws NumberFormatException.
	 */
	private long getId() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		final Object customParam = showParameter.getCustomParam("paramDispBatchId");
		if (customParam == null) {
			return 0L;
		}
		return Long.parseLong(String.valueOf(customParam));
	}

	/**
	 * Builds all apprem rows in one batch call between beginInit and endInit, then refreshes the
	 * grid. Row values are produced from getFields, so they always line up with the declared field
	 * order.
	 */
	private void generateDispBatchApprem(final Long dispBatchId) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();

		TableValueSetter tableValueSetter = new TableValueSetter();
		tableValueSetter.addField("appremper");
		tableValueSetter.addField("apositionname");
		tableValueSetter.addField("rpositionname");
		tableValueSetter.addField("postype");
		tableValueSetter.addField("ismainpost");
		tableValueSetter.addField("isacrpersonnel");
		tableValueSetter.addField("actuallyeffectdate");
		tableValueSetter.addField("appremid");
		tableValueSetter.addField("appremregid");
		tableValueSetter.addField("waitdisp");
		tableValueSetter.addField("isremjob");
		tableValueSetter.addField("isaddrecord");

		DynamicObject dispBatchIdResult = dispBatchQueryService.queryDispBatchById(dispBatchId);
		for (DynamicObject dy : dispBatchIdResult.getDynamicObjectCollection("dispbatchapprem")) {
			final List<String> fields = tableValueSetter.getFields();
			// The actual effective date starts out as the record's planeffectdate. Every other
			// field goes through getValue.
			tableValueSetter.addRow(fields.stream()
					.map(field -> "actuallyeffectdate".equals(field) ? dy.get("planeffectdate") : getValue(dy, field))
					.toArray());
		}
		model.batchCreateNewEntryRow("dispbatchapprem", tableValueSetter);

		model.endInit();
		this.getView().updateView("dispbatchapprem");
	}

	/**
	 * Reconciles the dispatchsuspend entry with the wanted apprem ids and hides the panel when
	 * none remain. The caller's set is filtered in place, keeping only ids returned by
	 * getAffairstypeByAppremIds.
	 */
	private void setDispBatchSuspend(final Set<String> showSusEachIds) {
		if (showSusEachIds.isEmpty()) {
			this.getModel().deleteEntryData("dispatchsuspend");
			this.getView().setVisible(Boolean.FALSE, "dispatchsuspendflex");
			this.getView().getPageCache().put(SHOWSUSEACHIDS, String.join(",", new LinkedHashSet<>()));
			return;
		}

		List<Long> appremIds = showSusEachIds.stream().map(Long::valueOf).collect(Collectors.toList());
		List<Long> affairstypeByAppremIds = ServiceFactory.getService(AppRemRegQueryService.class)
				.getAffairstypeByAppremIds(appremIds);
		showSusEachIds.removeIf(showSusEachId -> !affairstypeByAppremIds.contains(Long.valueOf(showSusEachId)));
		DynamicObjectCollection existEntryData = this.getModel()
				.getDataEntity(true)
				.getDynamicObjectCollection("dispatchsuspend");
		Set<String> existIds = existEntryData.stream()
				.map(entryData -> String.valueOf(entryData.getLong("appremsuid")))
				.collect(Collectors.toSet());
		DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("dispbatchapprem");
		if (!showSusEachIds.isEmpty()) {
			// New rows are appended at the end, so their index starts at the existing row count
			// and grows with each row added.
			int step = existEntryData.size();
			this.getView().setVisible(Boolean.TRUE, "dispatchsuspendflex");
			HashSet<String> unionSet = new HashSet<>(showSusEachIds);
			if (!existIds.isEmpty()) {
				unionSet.addAll(existIds);
			}
			// Works over the union of wanted and existing ids. For example, existing {A,B} and
			// wanted {B,C} keep B, delete A and add C.
			for (String showId : unionSet) {
				if (existIds.contains(showId) && showSusEachIds.contains(showId)) {
					continue;
				}
				if (existIds.contains(showId) && !showSusEachIds.contains(showId)) {
					Optional<DynamicObject> first = existEntryData.stream()
							.filter(entryData -> String.valueOf(entryData.getLong("appremsuid")).equals(showId))
							.findFirst();
					if (first.isPresent()) {
						int seq = first.get().getInt("seq");
						// seq is 1-based while deleteEntryRow takes a 0-based index, hence seq -
						// 1.
						this.getModel().deleteEntryRow("dispatchsuspend", seq - 1);
					}
				}
				if (!existIds.contains(showId) && showSusEachIds.contains(showId)) {
					Optional<DynamicObject> entryObj = entries.stream()
							.filter(entry -> entry.getString("appremid").equals(showId))
							.findFirst();
					if (entryObj.isPresent()) {
						DynamicObject entry = entryObj.get();
						// A new suspension row copies the person, main-post flag, apprem,
						// registration and wait-dispatch ids from the matching apprem row, plus
						// the batch id.
						this.getModel().createNewEntryRow("dispatchsuspend");
						this.getModel().setValue("apprempersu", entry.get("appremper"), step);
						this.getModel().setValue("appremtype", entry.get("ismainpost"), step);
						this.getModel().setValue("dispbatchsuid", this.getId(), step);
						this.getModel().setValue("appremsuid", entry.get("appremid"), step);
						this.getModel().setValue("appremregsuid", entry.get("appremregid"), step);
						this.getModel().setValue("waitdispsu", entry.get("waitdisp"), step);
						step++;
					}
				}
			}
			// The cached list is rebuilt from the appremsuid values of the entry rows after the
			// loop, rather than from the wanted set.
			Set<String> shownIds = existEntryData.stream()
					.map(entryData -> String.valueOf(entryData.getLong("appremsuid")))
					.collect(Collectors.toSet());
			this.getView().getPageCache().put(SHOWSUSEACHIDS, String.join(",", shownIds));
		} else {
			this.getModel().deleteEntryData("dispatchsuspend");
			this.getView().setVisible(Boolean.FALSE, "dispatchsuspendflex");
			this.getView().getPageCache().put(SHOWSUSEACHIDS, String.join(",", new LinkedHashSet<>()));
		}

	}

	/**
	 * Returns true when d1 is after d2, or d1 is null while d2 is not. A null d2 always gives
	 * false. For example, day 10 against day 5 gives true, and day 5 against day 10 gives false.
	 */
	private boolean compareDate(Date d1, Date d2) {
		if (d2 == null) {
			return false;
		}
		return d1 == null || d1.after(d2);
	}

	/**
	 * For post pattern "2", fills the job with the dismissposi configuration value. Nothing is
	 * filled when that value is empty or its enable is "0".
	 */
	private void getParamConfig(int currentRowIndex) {
		DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("dispatchsuspend");
		String postPattern = aEntryEntity.get(currentRowIndex).getString("postpattern");
		if ("2".equals(postPattern)) {
			DynamicObject pJob = (DynamicObject) outParamConfigService.getConfigParamVal("dismissposi");
			if (ObjectUtils.isNotEmpty(pJob) && !"0".equals(pJob.getString("enable"))) {
				this.getModel().setValue("suspendedjob", pJob, currentRowIndex);
			}
		}
	}

	/**
	 * Returns the boid when the object's type defines one, otherwise the id. Different history
	 * versions of the same record therefore compare equal.
	 */
	private long getHisDyBoId(final DynamicObject dynamicObject) {
		final DynamicProperty boIdProperty = dynamicObject.getDynamicObjectType().getProperty("boid");
		if (null == boIdProperty) {
			return dynamicObject.getLong("id");
		}
		return (Long) boIdProperty.getValue(dynamicObject);
	}



	/**
	 * A level or grade is filled only when exactly one candidate exists. With zero or several
	 * candidates the field is cleared, so the user must choose.
	 */
	private void setJobLevelAndGradeDefaultValue(final int currentRowIndex) {
		List<Long> jobGradeF7Range = JobSelectDomainService.getDispJobGradeF7Range(this.getView(), currentRowIndex);
		List<Long> jobLevelF7Range = JobSelectDomainService.getDispJobLevelF7Range(this.getView(), currentRowIndex);
		if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
			this.getModel().setValue("jobgrade", jobGradeF7Range.get(0), currentRowIndex);
		} else {
			this.getModel().setValue("jobgrade", null, currentRowIndex);
		}
		if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
			this.getModel().setValue("joblevel", jobLevelF7Range.get(0), currentRowIndex);
		} else {
			this.getModel().setValue("joblevel", null, currentRowIndex);
		}
	}
	/**
	 * Applies only to post pattern "2" rows that have both a department and a job. Because of the
	 * && short-circuit, count grows only on rows with the same person, department and job by
	 * business id. The current row itself counts once, so the second match triggers the error and
	 * clears the job.
	 */
	private void isJobRepeat(final DynamicObjectCollection aEntryEntity,final int currentRowIndex) {
		final DynamicObject entity = aEntryEntity.get(currentRowIndex);
		final String aPostPattern = entity.getString("postpattern");
		if (!"2".equals(aPostPattern)) {
			return;
		}
		final DynamicObject aJob = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendedjob");
		final DynamicObject aOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendeddepartment");
		if (aJob == null || aOrg == null) {
			return;
		}
		int count = 0;
		DynamicObject currentPerson = entity.getDynamicObject("apprempersu");
		for (DynamicObject entry : aEntryEntity) {
			DynamicObject appremPerson = entry.getDynamicObject("apprempersu");
			DynamicObject aOrgEx = entry.getDynamicObject("suspendeddepartment");
			DynamicObject aJobEx = entry.getDynamicObject("suspendedjob");
			if (aJobEx != null && aOrgEx != null
					&& this.getHisDyBoId(aOrg) == this.getHisDyBoId(aOrgEx)
					&& this.getHisDyBoId(aJob) == this.getHisDyBoId(aJobEx)
					&& (appremPerson.getLong("id") == (currentPerson.getLong("id")))
					&& ++count > 1
			) {
				getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的职位，请重新选择。", "AppointEntryPlugin_5",
						"sihc-soecadm-formplugin", new Object[0]));
				getModel().setValue("suspendedjob", null, currentRowIndex);
			}
		}
	}
	/**
	 * Cancels with a tip when no apprem row is selected. The op_key parameter disp_batchinput is
	 * set in either case.
	 */
	public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
		final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("dispbatchapprem");
		final int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CommonMsg_0", "sihc-soecadm-formplugin", new Object[0]));
			beforeShowTipsEvent.setCancel(true);
		}
		final Map<String, Object> custom = new HashMap<>(16);
		custom.put("op_key", "disp_batchinput");
		beforeShowTipsEvent.setParamsMap(custom);
	}

	public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

	}
}
