/*
 * Manages a candidate card that sits inside a parent page. Users add internal or external people
 * to the "mpsubentry" entry and pick an administrative organisation, and most of the row work is
 * delegated to MotionPreService. Clicks open picker dialogs, and their results come back through
 * closedCallBack. When the parent page maps this card to a meeting page, closedCallBack copies the
 * same people or organisation into that page's "mmeetpsubentry" entry and fields. The parent's
 * page cache links the two pages through "cache_child_view" and "cache_meet_child_view". It also
 * holds "processData", which is written when people are added and read when the isprocess
 * operation runs.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.process.OrgProcessHandleDomainService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;
import kd.sihc.soecadm.common.enums.appremreg.MotionTypeEnum;

public final class MotionPJCardFormPlugin extends AbstractFormPlugin implements MotionPreConstants {

	private static final Log LOG = LogFactory.getLog(MotionPJCardFormPlugin.class);
	/**
	 * Loads the full employee record for each picked internal person, because
	 * saveOrUpdateByEmployee takes the record and not only the id.
	 */
	private static final HRBaseServiceHelper EMPLOYEE = new HRBaseServiceHelper("hrpi_employee");
	/**
	 * Loads the chosen organisation so that its belongcompany value can fill the company fields.
	 */
	private static final HRBaseServiceHelper SERVICE_ADMINORGHR = new HRBaseServiceHelper("haos_adminorghrf7");

	/**
	 * Service instances are static, so they are fetched once when the class loads and shared by
	 * every form instance.
	 */
	private static final AppRemPersonExternalService appRemPersonExternalService =
			ServiceFactory.getService(AppRemPersonExternalService.class);
	private static final MotionPreService MOTIONPRE_SERVICE =
			ServiceFactory.getService(MotionPreService.class);
	private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE =
			kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(MotionPreQueryService.class);

	/**
	 * Maps employee ids to their pending organisation-process data; an employee with no entry
	 * counts as having no process.
	 */
	private static final OrgProcessHandleDomainService ORGPROCESS_HANDLEDOMAIN_SERVICE =
			kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(OrgProcessHandleDomainService.class);

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// These keys must match the branches tested in click, or a button's click will not reach
		// this plugin.
		this.addClickListeners("btnaddin", "btnaddout", "deletepj", "addadminorg", "btn_up", "btn_down");
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		// Runs in a fixed order: position info, then process-column visibility with the initial
		// flag true, then entry folding with "0", and last the openfromrec hiding. Later refreshes
		// pass false and "1" instead.
		MOTIONPRE_SERVICE.setPosInfo("0", this.getView());
		MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(this.getView(), "mpsubentry", "isprocess", true);
		MOTIONPRE_SERVICE.initEntryFold("0", "mpsubentry", this.getView());
		this.initPageWithRec();
	}

	@Override
	public void initialize() {
		super.initialize();
		final EntryGrid entryGrid = this.getControl("mpsubentry");
		// Status and openfromrec are read once here and captured by the lambda, which then runs
		// for every cell as grid data is packaged for the client.
		final OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		final Object customParam = this.getView().getFormShowParameter().getCustomParam("openfromrec");
		entryGrid.addPackageDataListener((pkEvent) -> {
			if (pkEvent.getSource() instanceof OperationColumn
					&& "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
				@SuppressWarnings("unchecked")
				final List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
				for (final OperationColItem operationColItem : operationColItems) {
					if ("deleteentry".equalsIgnoreCase(operationColItem.getOperationKey())) {
						// Any non-null openfromrec value hides and locks the row delete action,
						// the same as view mode. This matches initPageWithRec, which hides the add
						// and delete buttons in that case.
						if (OperationStatus.VIEW.equals(operationStatus) || customParam != null) {
							operationColItem.setVisible(false);
							operationColItem.setLocked(true);
						}
					}
				}
			}

			if (pkEvent.getSource() instanceof OperationColumn
					&& "operationprocess".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
				@SuppressWarnings("unchecked")
				final List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
				for (final OperationColItem operationColItem : operationColItems) {
					if ("isprocess".equalsIgnoreCase(operationColItem.getOperationKey())) {
						// The process link is shown only for rows whose isprocess value is true,
						// which closedCallBack sets from orgProcessWithEmployees.
						if (!pkEvent.getRowData().getBoolean("isprocess")) {
							operationColItem.setVisible(false);
							operationColItem.setLocked(true);
						}
					}
				}
			}
		});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		final FormOperate formOperate = (FormOperate) args.getSource();
		final String key = formOperate.getOperateKey();

		// Only pjbatchfill is intercepted; the event args go to the service so it can act on the
		// pending operation.
		if (HRStringUtils.equals(key, "pjbatchfill")) {
			MOTIONPRE_SERVICE.openBatchFillPage(this.getView(), args, key);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final Control source = (Control) evt.getSource();
		final String key = source.getKey();

		final IFormView parentView = this.getView().getParentView();

		if ("btnaddin".equals(key)) {
			// Both add buttons do nothing when the card has no parent view, because their
			// callbacks read the parent's model and page cache.
			if (parentView != null) {
				MOTIONPRE_SERVICE.showInPerBox(new CloseCallBack(this, "closecallback_inperbox"), "0", this.getView());
			}
		} else if ("btnaddout".equals(key)) {
			// Checks the current user's permission on soecs_appremperson under the app id in the
			// show parameter. On failure it shows the error and returns before the dialog opens.
			if (parentView != null) {
				// 权限控制
				final boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
						this.getView().getFormShowParameter().getCheckRightAppId(), "soecs_appremperson",
						"4715a0df000000ac");
				if (!hasPerm) {
					this.getView()
							.showErrorNotification(
									ResManager.loadKDString("无“任免人员”的“修改”权限，请联系管理员。", "AddExTerPerFormPlugin_1",
											"sihc-soecadm-formplugin"));
					return;
				}
				MOTIONPRE_SERVICE.showOutPerBox("soecadm_addexterper",
						new CloseCallBack(this, "closecallback_outperbox"), this.getView());
			}
		} else if ("deletepj".equals(key)) {
			MOTIONPRE_SERVICE.deleteCard(this.getView());
		}else if ("addadminorg".equals(key)) {
			this.openAdminOrgHrF7();
		} else if ("btn_down".equals(key)) {
			// The arrow buttons toggle each other, so only one is visible at a time; perenrtyflex
			// is shown while btn_up is visible and hidden while btn_down is.
			this.getView().setVisible(true, "btn_up");
			this.getView().setVisible(false, "btn_down");
			this.getView().setVisible(true, "perenrtyflex");
		} else if ("btn_up".equals(key)) {
			this.getView().setVisible(false, "btn_up");
			this.getView().setVisible(true, "btn_down");
			this.getView().setVisible(false, "perenrtyflex");
		}
	}

	/**
	 * Opens the organisation tree picker and passes a serialized QFilter in the custom param
	 * "bizQFilterKey" to limit which organisations it lists. The result returns through
	 * "closecallback_adminorghr".
	 */
	private void openAdminOrgHrF7() {
		ListShowParameter showListForm = ShowFormHelper.createShowListForm("haos_adminorghrf7", false);
		showListForm.setFormId("haos_adminorgtreelistf7");
		showListForm.setShowApproved(false);
		showListForm.setShowUsed(true);
		showListForm.setCloseCallBack(new CloseCallBack(this, "closecallback_adminorghr"));
		// 行政组织限制
		final Object motionType = this.getView().getModel().getValue("motiontypemode");
		// For any motion type other than job, the choice is narrowed to the organisations linked
		// to the chosen position. If that set is empty, no filter is attached at all.
		if (!MotionTypeEnum.MOTION_TYPE_JOB.getKey().equals(motionType)) {
			final DynamicObject choosePosition = (DynamicObject) this.getView().getModel().getValue("position");
			final Set<Long> idList = MOTIONPRE_QUERY_SERVICE.queryAdminOrgBySPIdnew(choosePosition.getLong("id"));
			if (idList.size() > 0) {
				AuthorizedOrgResult authorizedOrgResult = AuthorityDomainService
						.getUserAdminOrg(RequestContext.get().getCurrUserId(), "soecadm", "soecadm_motionpre",
								"47150e89000000ac");
				// "1 = 1" is an always-true filter, used when the user has permission on every
				// organisation.
				QFilter qFilter = new QFilter("1", "=", 1);
				if (!authorizedOrgResult.isHasAllOrgPerm()) {
					// Keeps only the permitted organisations that are also linked to the position.
					// For example, permitted {10, 20, 30} and position orgs {20, 40} give
					// adminorg.id in [20].
					final List<Long> permOrgIds = authorizedOrgResult.getHasPermOrgs().stream().filter(idList::contains)
							.collect(Collectors.toList());
					qFilter = new QFilter("adminorg.id", "in", permOrgIds);
				}
				showListForm.getCustomParams().put("bizQFilterKey", qFilter.toSerializedString());
			}
		} else {
			// For the job motion type the position is not consulted; only the user's authorised
			// organisations limit the list.
			AuthorizedOrgResult authorizedOrgResult = AuthorityDomainService
					.getUserAdminOrg(RequestContext.get().getCurrUserId(), "soecadm", "soecadm_motionpre",
							"47150e89000000ac");
			QFilter qFilter = new QFilter("1", "=", 1);
			if (!authorizedOrgResult.isHasAllOrgPerm()) {
				qFilter = new QFilter("adminorg.id", "in", authorizedOrgResult.getHasPermOrgs());
			}
			showListForm.getCustomParams().put("bizQFilterKey", qFilter.toSerializedString());
		}
		this.getView().showForm(showListForm);
		// Records "adminorg" on this form's own show parameter and caches that parameter so the
		// value persists past this request.
		final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		formShowParameter.setCustomParam("custom_parent_f7_prop", "adminorg");
		this.getView().cacheFormShowParameter();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		final Object returnData = closedCallBackEvent.getReturnData();

		// Read before dispatching, because both person branches use it to decide whether to copy
		// rows into the meeting page. The action ids match the CloseCallBacks created in click and
		// openAdminOrgHrF7.
		Boolean isMotionMeet = (boolean) this.getView().getParentView().getModel().getValue("ismotionmeet");
		if ("closecallback_inperbox".equals(closedCallBackEvent.getActionId())) {
			if (!HRObjectUtils.isEmpty(returnData)) {

				// 判断选择的人员是否需要校验
				final String optName = ResManager.loadKDString("添加内部人选", "MotionPreFormPlugin_5",
						"sihc-soecadm-formplugin");
				// If the certificate check of the chosen people fails, the method returns before
				// any row is added or any process data is cached.
				boolean verifyResult =
						MOTIONPRE_SERVICE.verifyCertByChooseData(this.getView(),(ListSelectedRowCollection) returnData, optName, this.getView().getParentView().getEntityId());
				if (!verifyResult) {
					return;
				}


				final ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
				// Passes the number of selected rows so the service can reject the batch if it
				// would exceed the allowed number of people.
				Boolean more = MOTIONPRE_SERVICE.checkPerNum(selectedRows.size(), "mpsubentry", "motiontypemode", this.getView());
				if (!more) {
					return;
				}
				final AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
				// Row creation on this card happens between beginInit and the endInit after
				// batchCreateNewEntryRow.
				model.beginInit();
				final TableValueSetter tableValueSetter = new TableValueSetter();
				// Fields are declared before rows; each row array lines up with the declared
				// fields in order.
				tableValueSetter.addField("appremperson", new Object[0]);
				tableValueSetter.addField("isprocess", new Object[0]);

				final TableValueSetter tableValueSetterM = new TableValueSetter();
				tableValueSetterM.addField("mappremperson",new Object[0]);
				tableValueSetterM.addField("misprocess", new Object[0]);

				// "cache_child_view" is JSON mapping this page id to a flex key. getMPageId then
				// uses that key to find the matching meeting page id in "cache_meet_child_view".
				final IPageCache pageCache = this.getView().getParentView().getPageCache();
				final String cache = pageCache.get("cache_child_view");
				final Map<String, String> cacheMap = SerializationUtils.fromJsonString(cache, Map.class);
				final String flexKey = cacheMap.get(this.getView().getPageId());
				String pageIdM =MOTIONPRE_SERVICE.getMPageId(pageCache, "cache_meet_child_view", flexKey) ;
				// Person ids already in the meeting entry, held as strings, are used below to skip
				// duplicates.
				List<String> appRemPerIdList = MOTIONPRE_SERVICE.getAppRemPerIdList(pageIdM, "mmeetpsubentry", "mappremperson", this.getView());
				// The picker's primary keys are employee ids, cast to Long, so process data can be
				// fetched for all of them in one call.
				List<Long> employeeIds = selectedRows.stream().map((selectedRow) -> {
					return (Long) selectedRow.getPrimaryKeyValue();
				}).collect(Collectors.toList());
				Map<Long, Object> orgProcessWithEmployees = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessWithEmployees(employeeIds);
				// Stored in the parent page cache under "processData" so the isprocess operation
				// can read it later.
				MOTIONPRE_SERVICE.saveProcessWithPageCache(this.getView().getParentView(), "processData", orgProcessWithEmployees);
				Iterator<ListSelectedRow> it =selectedRows.iterator();
				while (it.hasNext()){
					ListSelectedRow selectedRow = it.next();
					Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
					DynamicObject dynamicObject = EMPLOYEE.loadDynamicObject(new QFilter("id", "=", primaryKeyValue));
					// Each employee is turned into an appointment-person id, and that id, not the
					// employee id, fills the row.
					final Long appRemPerId = appRemPersonExternalService.saveOrUpdateByEmployee(dynamicObject);
					// True only when the map holds a non-null value for this employee.
					boolean existProcess = orgProcessWithEmployees.get((Long) primaryKeyValue) != null;
					tableValueSetter.addRow(new Object[] { appRemPerId, existProcess });
					// The match is on string form: id 123 is compared with "123" from the meeting
					// entry, so a person already listed there gets no second row.
					if (!appRemPerIdList.contains(String.valueOf(appRemPerId))) {
						tableValueSetterM.addRow(new Object[]{appRemPerId, existProcess});
					}
				}
				model.batchCreateNewEntryRow("mpsubentry", tableValueSetter);
				model.endInit();
				// Visibility and folding are recomputed after the new rows exist, and the grid is
				// then refreshed.
				MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(this.getView(), "mpsubentry", "isprocess", false);
				MOTIONPRE_SERVICE.initEntryFold("1", "mpsubentry", this.getView());
				this.getView().updateView("mpsubentry");
				// The meeting page is updated only if one is mapped to this card and the parent's
				// ismotionmeet is true.
				if (HRStringUtils.isNotEmpty(pageIdM) && isMotionMeet) {
					IFormView meetView = this.getView().getParentView().getView(pageIdM);
					AbstractFormDataModel meetModel = (AbstractFormDataModel) meetView.getModel();
					meetModel.batchCreateNewEntryRow("mmeetpsubentry", tableValueSetterM);
					meetModel.endInit();
					MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(meetView, "mmeetpsubentry", "misprocess", false);
					MOTIONPRE_SERVICE.initEntryFold("1", "mmeetpsubentry", meetView);
					meetView.updateView("mmeetpsubentry");
					// Sends the meeting page's changes to the client as well, since that page was
					// changed from this card's request.
					this.getView().sendFormAction(meetView);
				}

			}
		} else if ("closecallback_outperbox".equals(closedCallBackEvent.getActionId())) {
			if (!HRObjectUtils.isEmpty(returnData)) {
				// External people come back one at a time, with the appointment-person id as
				// returnData, so the count checked is 1.
				Boolean more = MOTIONPRE_SERVICE.checkPerNum(1, "mpsubentry", "motiontypemode", this.getView());
				if (!more) {
					return;
				}
				final AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
				model.beginInit();
				final TableValueSetter tableValueSetter = new TableValueSetter();
				tableValueSetter.addField("appremperson", new Object[0]);
				tableValueSetter.addRow(new Object[] { returnData });
				model.batchCreateNewEntryRow("mpsubentry", tableValueSetter);
				model.endInit();
				MOTIONPRE_SERVICE.initEntryFold("1", "mpsubentry", this.getView());
				this.getView().updateView("mpsubentry");
				final IPageCache pageCache = this.getView().getParentView().getPageCache();
				final String cache = pageCache.get("cache_child_view");
				final Map<String, String> cacheMap = SerializationUtils.fromJsonString(cache, Map.class);
				final String flexKey = cacheMap.get(this.getView().getPageId());
				String pageIdM =MOTIONPRE_SERVICE.getMPageId(pageCache, "cache_meet_child_view", flexKey) ;
				if (HRStringUtils.isNotEmpty(pageIdM) && isMotionMeet) {
					IFormView meetView = this.getView().getParentView().getView(pageIdM);
					List<String> appRemPerIdList = MOTIONPRE_SERVICE.getAppRemPerIdList(pageIdM, "mmeetpsubentry", "mappremperson", this.getView());
					// The same string-based duplicate check as for internal people keeps the
					// meeting entry free of repeats.
					if (!appRemPerIdList.contains(String.valueOf(returnData))) {
						TableValueSetter tableValueSetterM = new TableValueSetter();
						tableValueSetterM.addField("mappremperson",new Object[0]);
						tableValueSetterM.addRow(new Object[]{returnData});
						AbstractFormDataModel meetModel = (AbstractFormDataModel) meetView.getModel();
						meetModel.batchCreateNewEntryRow("mmeetpsubentry", tableValueSetterM);
						meetModel.endInit();
						MOTIONPRE_SERVICE.initEntryFold("1", "mmeetpsubentry", meetView);
						meetView.updateView("mmeetpsubentry");
						this.getView().sendFormAction(meetView);
					}
				}
			}
		} else if ("closecallback_adminorghr".equals(closedCallBackEvent.getActionId())) {
			if (!HRObjectUtils.isEmpty(returnData)) {
				final ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
				// Only the first selected row is used.
				final ListSelectedRow listSelectedRow = selectedRows.get(0);
				this.getView().getModel().setValue("adminorg", listSelectedRow.getPrimaryKeyValue());
				final QFilter qFilter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
				// Company is filled from the organisation's belongcompany; if the organisation
				// cannot be loaded, the company is left unchanged.
				DynamicObject adminOrgHr = SERVICE_ADMINORGHR.loadDynamicObject(qFilter.toArray());
				if (!HRObjectUtils.isEmpty(adminOrgHr)) {
					this.getView().getModel().setValue("company", adminOrgHr.get("belongcompany"));
				}
				final IPageCache pageCache = this.getView().getParentView().getPageCache();
				final String cache = pageCache.get("cache_child_view");
				Map<String, String> cacheMap = SerializationUtils.fromJsonString(cache, Map.class);
				final String flexKey = cacheMap.get(this.getView().getPageId());
				String pageIdM =MOTIONPRE_SERVICE.getMPageId(pageCache, "cache_meet_child_view", flexKey) ;
				// Unlike the person branches, this one updates the meeting page whenever it is
				// mapped, whatever ismotionmeet holds.
				if (HRStringUtils.isNotEmpty(pageIdM)) {
					IFormView meetView = this.getView().getParentView().getView(pageIdM);
					meetView.getModel().setValue("madminorg",listSelectedRow.getPrimaryKeyValue());
					if (!HRObjectUtils.isEmpty(adminOrgHr)) {
						meetView.getModel().setValue("mcompany", adminOrgHr.get("belongcompany"));
					}
					this.getView().sendFormAction(meetView);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final FormOperate formOperate = (FormOperate) args.getSource();
		final String key = formOperate.getOperateKey();
		// After a row is deleted, visibility and folding are recomputed the same way as after rows
		// are added.
		if (HRStringUtils.equals(key, "deleteentry")) {
			MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(this.getView(), "mpsubentry", "isprocess", false);
			MOTIONPRE_SERVICE.initEntryFold("1", "mpsubentry", this.getView());
		} else if (HRStringUtils.equals(key, "isprocess")) {
			// The operation acts on the focused row, so the employee is read from that row's
			// appremperson.employee.id.
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("mpsubentry");
			LOG.info("afterDoOperation  isprocess entryCurrentRowIndex:{}", entryCurrentRowIndex);
			DynamicObject dynamicObject = this.getModel().getDataEntity(true).getDynamicObjectCollection("mpsubentry")
					.get(entryCurrentRowIndex);
			Long employeeId = dynamicObject.getLong("appremperson.employee.id");
			LOG.info("afterDoOperation  isprocess employeeId:{}", employeeId);
			// Gets the process text from "processData" in the parent cache or by querying. Only
			// non-empty text opens the modal processingtip form, with the text passed as
			// processInfo.
			String processInfo = MOTIONPRE_SERVICE.getProcessByPageCaheOrQuery(this.getView().getParentView(),
					"processData", employeeId, "soecadm_motionpre");
			if (HRStringUtils.isNotEmpty(processInfo)) {
				LOG.info("afterDoOperation  isprocess caheOrQuery:{}", processInfo);
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("soecadm_processingtip");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setCustomParam("processInfo", processInfo);
				this.getView().showForm(parameter);
			}
		}
	}

	/**
	 * 通过 openfromrec 参数隐藏控件
	 */
	private void initPageWithRec() {
		final Object customParam = this.getView().getFormShowParameter().getCustomParam("openfromrec");
		final OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		// Hiding applies only in EDIT status; in view mode the delete action is hidden by the grid
		// listener in initialize.
		if (customParam != null && OperationStatus.EDIT.equals(operationStatus)) {
			this.getView().setVisible(false, "addadminorg", "btnaddin", "btnaddout", "deletepj", "pjbatchfill");
		}
	}
}
