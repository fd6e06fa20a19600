/*
 * Drives the motion preparation page. Each chosen motion object gets a motion card and a meeting
 * card: one row in each card entry at the same index, each shown as a child page in its own panel.
 * The page cache holds, as JSON, a map from each card's page id to "pjcardflex" plus that row
 * index. Card pages keep the live data, so initEntryDataBeforeSave must copy them back to the
 * entry rows before a save, a submit or a redraw. The rest fills person rows from cadre
 * appointments, caches and stores organisation-process reminders per employee, runs submit checks,
 * and sets or tests the management scope and data rules.
 */
package kd.sihc.soecadm.business.formservice.apprempre;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.helper.SOECADMOrgProcessServiceHelper;
import kd.sihc.soebs.business.domain.config.AppConfigService;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.domain.process.OrgProcessHandleDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.util.CertVerifyUtils;
import kd.sihc.soecadm.business.util.FieldMontageUtils;
import kd.sihc.soecadm.business.util.JudgeFilterServiceHelper;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.enums.appremreg.MotionStatusEnum;
import kd.sihc.soecadm.common.enums.appremreg.MotionTypeEnum;

/**
 * 动议准备表单服务
 */
public class MotionPreService {

    /**
     * Shared query helpers, one per entity; being static, every page that uses this service uses
     * the same instances.
     */
    private static final HRBaseServiceHelper APPOINTREMOVEREL_HELPER = new HRBaseServiceHelper("hrpi_appointremoverel");

    private static final HRBaseServiceHelper MOTIONPRE_HELPER = new HRBaseServiceHelper("soecadm_motionpre");

    private static final HRBaseServiceHelper CADREFILE_HELPER = new HRBaseServiceHelper("soebs_cadrefile");

    private static final HRBaseServiceHelper BILL_ORG_PROCESS_HELPER = new HRBaseServiceHelper("soecadm_billorgprocess");

    /**
     * 动议卡片、会议卡片分录（同为卡片页面的表单标识），卡片所在的面板和记录卡片页面的页面缓存
     */
    private static final String ENTRY_CARD = "soecadm_motionpjcard";
    /**
     * The meeting card's entry and form id. Its panel and cache keys sit beside those of the
     * motion card, so each method can handle the two card kinds as a parallel pair.
     */
    private static final String ENTRY_MEET_CARD = "soecadm_motmeetpjcard";
    private static final String PANEL_CARD = "dynpjflexpanelap";
    private static final String PANEL_MEET_CARD = "mdynpjflexpanelap";
    private static final String CACHE_CARD = "cache_child_view";
    private static final String CACHE_MEET_CARD = "cache_meet_child_view";

    /**
     * 卡片的面板标识：前缀加卡片行号，同一行号的动议卡片与会议卡片共用
     */
    private static final String FLEX_KEY_PREFIX = "pjcardflex";

    /**
     * 卡片分录 -> 卡片上的人选分录
     */
    private static final Map<String, String> CARD_PERSON_ENTRY = new HashMap<>(2);

    /**
     * 批量填充操作 -> 填充的分录
     */
    private static final Map<String, String> BATCH_FILL_ENTRY = new HashMap<>(3);

    /**
     * 动议对象最多个数；每张卡片的人选最多个数（干部类别卡片另计）
     */
    private static final int MAX_MOTION_OBJECT_NUM = 20;
    private static final int MAX_PJ_PERSON_NUM = 20;
    private static final int MAX_CATEGORY_PERSON_NUM = 100;

    static {
        // A card form id is also its entry key, so showCard and writeBackCards can find the person
        // sub-entry from either one. The batch-fill keys map to the grid control whose selection
        // openBatchFillPage checks.
        CARD_PERSON_ENTRY.put(ENTRY_CARD, "mpsubentry");
        CARD_PERSON_ENTRY.put(ENTRY_MEET_CARD, "mmeetpsubentry");
        BATCH_FILL_ENTRY.put("batchfill", "motionrentry");
        BATCH_FILL_ENTRY.put("mbatchfill", "mmotionrentry");
        BATCH_FILL_ENTRY.put("pjbatchfill", "mpsubentry");
    }

    /**
     * 人员业务状态有效的任免经历，主任职在前，其余按开始日期倒序
     *
     * @param employeeId 员工id
     * @return 任免经历
     */
    public List<DynamicObject> sortedAppRemRelList(Long employeeId) {
        // Only records with business status "1" are returned. With the "isprimappoint desc"
        // ordering the primary appointment comes first, and ties follow the latest start date.
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        filter.and(new QFilter("businessstatus", "=", "1"));
        // Arrays.asList wraps the query array in a fixed-size list, so callers can read and
        // iterate it but cannot add or remove items.
        return Arrays.asList(APPOINTREMOVEREL_HELPER.query("id,employee,company,adminorg,position,job,postype,isprimappoint,empposrel,startdate",
                new QFilter[]{filter}, "isprimappoint desc,startdate desc"));
    }

    // ---------------------------------------------------------------- 卡片

    /**
     * 按卡片分录逐行在面板中显示卡片页面，卡片页面的数据取自分录行；页面缓存记下卡片页面 -> 面板标识
     *
     * @param view 动议准备页面
     * @param cardRows 卡片分录行
     * @param panelKey 面板
     * @param formId 卡片表单
     * @param cacheKey 页面缓存
     */
    public void initFlexFormShow(IFormView view, DynamicObjectCollection cardRows, String panelKey, String formId, String cacheKey) {
        // A new map replaces the whole cache entry, so cards shown before this call drop out of
        // the cache. deleteCard therefore closes every card first and then rebuilds both caches.
        Map<String, String> cardCache = new LinkedHashMap<>();
        for (int index = 0; index < cardRows.size(); index++) {
            // The panel key comes from the row position: the third row, index 2, is recorded as
            // "pjcardflex2". deleteCard and writeBackCards parse that number back to find the
            // entry row.
            cardCache.put(showCard(view, panelKey, formId, cardRows.get(index)), FLEX_KEY_PREFIX + index);
        }
        view.getPageCache().put(cacheKey, SerializationUtils.toJsonString(cardCache));
    }

    /**
     * 关闭全部卡片页面并清除卡片页面缓存
     *
     * @param view 动议准备页面
     */
    public void deleteAllChildCard(IFormView view) {
        // Both caches are cleared together because motion and meeting cards are always created and
        // deleted in pairs.
        for (String cacheKey : Arrays.asList(CACHE_CARD, CACHE_MEET_CARD)) {
            for (String pageId : getCardCache(view.getPageCache(), cacheKey).keySet()) {
                IFormView cardView = view.getView(pageId);
                // If a card page has already been closed, getView returns null and only its cache
                // entry is dropped.
                if (cardView != null) {
                    cardView.close();
                }
            }
            view.getPageCache().remove(cacheKey);
        }
    }

    /**
     * 选择岗位、职务或干部类别后，每个对象新增一张动议卡片和一张会议卡片并显示
     *
     * @param view 动议准备页面
     * @param selectedRows 选中的对象
     * @param panelKey 动议卡片面板
     * @param meetPanelKey 会议卡片面板
     * @param cardEntry 动议卡片分录
     * @param meetCardEntry 会议卡片分录
     * @param motionType 动议对象类型
     */
    public void pjcChooseCallbackShow(IFormView view, ListSelectedRowCollection selectedRows, String panelKey, String meetPanelKey,
            String cardEntry, String meetCardEntry, MotionTypeEnum motionType) {
        IDataModel model = view.getModel();
        // Unlike initFlexFormShow, this starts from the existing caches and adds to them, so cards
        // already on screen stay registered.
        Map<String, String> cardCache = getCardCache(view.getPageCache(), CACHE_CARD);
        Map<String, String> meetCardCache = getCardCache(view.getPageCache(), CACHE_MEET_CARD);
        // Rows are created inside the model's beginInit/endInit bracket. The card for each row is
        // shown straight after the row exists, because showCard reads its data from that row.
        model.beginInit();
        for (ListSelectedRow selectedRow : selectedRows) {
            // The motion row and the meeting row are created one after the other for each object,
            // so their indexes stay equal. deleteCard depends on this when it deletes the same
            // index from both entries.
            int index = newCardRow(model, cardEntry, "", motionType, selectedRow.getPrimaryKeyValue());
            int meetIndex = newCardRow(model, meetCardEntry, "m", motionType, selectedRow.getPrimaryKeyValue());
            cardCache.put(showCard(view, panelKey, cardEntry, model.getEntryRowEntity(cardEntry, index)), FLEX_KEY_PREFIX + index);
            meetCardCache.put(showCard(view, meetPanelKey, meetCardEntry, model.getEntryRowEntity(meetCardEntry, meetIndex)),
                    FLEX_KEY_PREFIX + meetIndex);
        }
        model.endInit();
        // Both maps are written back as JSON; getCardCache returns copies, so changes are kept
        // only through these puts.
        view.getPageCache().put(CACHE_CARD, SerializationUtils.toJsonString(cardCache));
        view.getPageCache().put(CACHE_MEET_CARD, SerializationUtils.toJsonString(meetCardCache));
    }

    /**
     * 删除卡片：卡片页面的数据先写回分录，再删除该行的动议卡片和会议卡片，重新显示卡片
     *
     * @param cardView 卡片页面
     */
    public void deleteCard(IFormView cardView) {
        IFormView view = cardView.getParentView();
        // Only motion card page ids are looked up here. A page missing from that cache, such as a
        // meeting card, makes the method return without changes.
        String flexKey = getCardCache(view.getPageCache(), CACHE_CARD).get(cardView.getPageId());
        if (flexKey == null) {
            return;
        }
        // Example: "pjcardflex4" gives index 4, the motion row and the meeting row at position 4.
        int index = Integer.parseInt(flexKey.substring(FLEX_KEY_PREFIX.length()));
        // Edits still held in all open card pages are copied to the entry rows first; otherwise
        // they would be lost when every card is closed and redrawn from the rows below.
        initEntryDataBeforeSave(view);
        IDataModel model = view.getModel();
        // Deleting the same index from both entries keeps the pair aligned. Later rows move up by
        // one, which is why all cards are reshown with fresh "pjcardflex" numbers.
        model.deleteEntryRow(ENTRY_CARD, index);
        model.deleteEntryRow(ENTRY_MEET_CARD, index);
        deleteAllChildCard(view);
        initFlexFormShow(view, model.getEntryEntity(ENTRY_CARD), PANEL_CARD, ENTRY_CARD, CACHE_CARD);
        initFlexFormShow(view, model.getEntryEntity(ENTRY_MEET_CARD), PANEL_MEET_CARD, ENTRY_MEET_CARD, CACHE_MEET_CARD);
    }

    /**
     * 保存、提交前把各卡片页面的数据写回卡片分录
     *
     * @param view 动议准备页面
     */
    public void initEntryDataBeforeSave(IFormView view) {
        // Both card kinds are written back; writeBackCards skips any cached page that is closed or
        // whose index is past the end of the entry.
        writeBackCards(view, CACHE_CARD, ENTRY_CARD);
        writeBackCards(view, CACHE_MEET_CARD, ENTRY_MEET_CARD);
    }

    /**
     * 与面板标识对应的会议卡片页面
     *
     * @param pageCache 动议准备页面的页面缓存
     * @param cacheKey 会议卡片的页面缓存
     * @param flexKey 面板标识
     * @return 会议卡片页面，没有时为null
     */
    public String getMPageId(IPageCache pageCache, String cacheKey, String flexKey) {
        // Reverse lookup over the cache values. Because the two card kinds share panel numbers, a
        // motion card's flex key finds the meeting card for the same row.
        for (Map.Entry<String, String> card : getCardCache(pageCache, cacheKey).entrySet()) {
            if (card.getValue().equals(flexKey)) {
                return card.getKey();
            }
        }
        return null;
    }

    /**
     * 卡片页面分录中已有的任免人员id
     *
     * @param pageId 卡片页面
     * @param entry 人选分录
     * @param field 任免人员字段
     * @param cardView 同一动议准备页面下的另一张卡片页面
     * @return 任免人员id（文本）
     */
    public List<String> getAppRemPerIdList(String pageId, String entry, String field, IFormView cardView) {
        List<String> appRemPerIds = new ArrayList<>();
        // The other card is found through the parent page of the given card view. An empty pageId,
        // or a page that no longer exists, gives an empty list.
        IFormView pageView = HRStringUtils.isEmpty(pageId) ? null : cardView.getParentView().getView(pageId);
        if (pageView == null) {
            return appRemPerIds;
        }
        for (DynamicObject row : pageView.getModel().getEntryEntity(entry)) {
            DynamicObject appRemPerson = row.getDynamicObject(field);
            if (appRemPerson != null) {
                // Ids are returned as text, so callers compare them with string keys rather than
                // Long values.
                appRemPerIds.add(String.valueOf(appRemPerson.getPkValue()));
            }
        }
        return appRemPerIds;
    }

    /**
     * 卡片抬头显示动议对象：“行政组织-动议对象”
     *
     * @param cardType 0 动议卡片，1 会议卡片（字段前缀 m）
     * @param cardView 卡片页面
     */
    public void setPosInfo(String cardType, IFormView cardView) {
        // Only "0" selects the motion card fields; every other value is read as a meeting card and
        // uses the "m" prefix.
        String prefix = "0".equals(cardType) ? "" : "m";
        Label posInfo = cardView.getControl("posinfolabel");
        posInfo.setText(FieldMontageUtils.getAdminOrgNameAndPJName(cardView.getModel().getDataEntity(), prefix));
    }

    /**
     * 人选分录有组织流程的行时显示组织流程操作列；打开页面时按组织流程提醒规则，规则为“仅选人时提醒”时不显示
     *
     * @param view 卡片页面
     * @param entry 人选分录
     * @param processField 是否有组织流程字段
     * @param isInit 是否打开页面时
     */
    public void checkAndSetVisibleWithProcess(IFormView view, String entry, String processField, boolean isInit) {
        boolean hasProcess = false;
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            // The OR over all rows makes the column visible when at least one person row has an
            // organisation process; an empty entry leaves it hidden.
            hasProcess |= row.getBoolean(processField);
        }
        // The rule is read only when the page opens. When it is "1", the column stays hidden on
        // open even if rows have processes, and it shows only after a later call with isInit
        // false.
        if (isInit && "1".equals(getOrgProcessService().getOrgProcessRule(true))) {
            hasProcess = false;
        }
        // Meeting card fields start with "m", so the column key follows the field prefix:
        // "moperationprocess" for meeting cards and "operationprocess" otherwise.
        view.setVisible(hasProcess, (processField.startsWith("m") ? "m" : "") + "operationprocess");
    }

    /**
     * 人选分录的折叠：没有人选时收起且不显示展开、收起按钮；打开页面（0）时收起，增删人选后（1）展开
     *
     * @param foldType 0 打开页面，1 增删人选后
     * @param entry 人选分录
     * @param view 卡片页面
     */
    public void initEntryFold(String foldType, String entry, IFormView view) {
        boolean hasRows = !view.getModel().getEntryEntity(entry).isEmpty();
        // Outcomes: no rows hides the panel and both buttons. Rows with foldType "1" show the
        // panel and the up button. Rows with foldType "0" hide the panel and show only the down
        // button.
        boolean unfold = hasRows && "1".equals(foldType);
        view.setVisible(unfold, "perenrtyflex", "btn_up");
        view.setVisible(hasRows && !unfold, "btn_down");
    }

    /**
     * 卡片人选个数校验：已有人选加新选人选超过上限时提示
     *
     * @param addSize 新选人选个数
     * @param entry 人选分录
     * @param motionTypeField 动议对象类型字段
     * @param cardView 卡片页面
     * @return 未超过上限时为true
     */
    public Boolean checkPerNum(int addSize, String entry, String motionTypeField, IFormView cardView) {
        // A cadre category card allows up to 100 persons; any other motion type allows up to 20.
        boolean isCategory = MotionTypeEnum.MOTION_TYPE_CADRECATEGORY.getKey().equals(cardView.getModel().getValue(motionTypeField));
        int maxNum = isCategory ? MAX_CATEGORY_PERSON_NUM : MAX_PJ_PERSON_NUM;
        // Example: 18 persons on a position card plus 3 newly chosen makes 21, which is over 20,
        // so the tip is shown and false is returned; with 17 existing it passes.
        if (cardView.getModel().getEntryEntity(entry).size() + addSize > maxNum) {
            cardView.showTipNotification(ResManager.loadKDString("每个动议对象最多可添加%s位人选。", "MotionPreService_0",
                    "sihc-soecadm-business", maxNum));
            return false;
        }
        return true;
    }

    /**
     * 动议对象个数校验：已有卡片加新选对象超过上限时提示
     *
     * @param view 动议准备页面
     * @param chooseSize 新选对象个数
     * @return 未超过上限时为true
     */
    public Boolean checkPosNum(IFormView view, int chooseSize) {
        // Only motion card rows are counted; each has a matching meeting row, so this is also the
        // number of motion objects. Example: 19 cards plus 2 chosen makes 21 > 20, which is
        // rejected.
        if (view.getModel().getEntryEntity(ENTRY_CARD).size() + chooseSize > MAX_MOTION_OBJECT_NUM) {
            view.showTipNotification(ResManager.loadKDString("最多可添加%s个动议对象。", "MotionPreService_1",
                    "sihc-soecadm-business", MAX_MOTION_OBJECT_NUM));
            return false;
        }
        return true;
    }

    /**
     * 干部类别只能动议一个：已有干部类别卡片时提示
     *
     * @param view 动议准备页面
     * @return 还没有干部类别卡片时为true
     */
    public Boolean checkCategoryNum(IFormView view) {
        for (DynamicObject card : view.getModel().getEntryEntity(ENTRY_CARD)) {
            // The first category card found triggers the tip, so at most one category card can
            // exist when callers check this before adding.
            if (MotionTypeEnum.MOTION_TYPE_CADRECATEGORY.getKey().equals(card.getString("motiontypemode"))) {
                view.showTipNotification(ResManager.loadKDString("只能添加一个干部类别。", "MotionPreService_2", "sihc-soecadm-business"));
                return false;
            }
        }
        return true;
    }

    /**
     * 选择动议对象的过滤条件：排除已在卡片上的对象
     *
     * @param motionTypeKey 动议对象类型
     * @param view 动议准备页面
     * @return 过滤条件
     */
    public QFilter getQfilter(String motionTypeKey, IFormView view) {
        // The position field is the default, used when no enum key matches the given type key.
        String field = MotionTypeEnum.MOTION_TYPE_POSITION.getField();
        for (MotionTypeEnum type : MotionTypeEnum.values()) {
            if (type.getKey().equals(motionTypeKey)) {
                field = type.getField();
            }
        }
        List<Object> chosenIds = new ArrayList<>();
        // Ids are collected from the existing motion cards only. The filter then leaves out any
        // object already on a card, so the same position, job or category cannot be chosen twice.
        for (DynamicObject card : view.getModel().getEntryEntity(ENTRY_CARD)) {
            DynamicObject chosen = card.getDynamicObject(field);
            if (chosen != null) {
                chosenIds.add(chosen.getPkValue());
            }
        }
        return new QFilter("id", "not in", chosenIds);
    }

    // ---------------------------------------------------------------- 人选

    /**
     * 打开内部人选选择列表
     *
     * @param closeCallBack 回调
     * @param listStyle 列表样式
     * @param cardView 卡片页面
     */
    public void showInPerBox(CloseCallBack closeCallBack, String listStyle, IFormView cardView) {
        // The employee list opens with multi-select on. listStyle is parsed as an int, so text
        // that is not a number throws NumberFormatException before any list is shown.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrpi_employee", true, Integer.parseInt(listStyle));
        showListForm.setCloseCallBack(closeCallBack);
        cardView.showForm(showListForm);
    }

    /**
     * 打开外部人选新增页面
     *
     * @param formId 外部人选表单
     * @param closeCallBack 回调，返回任免人员id
     * @param cardView 卡片页面
     */
    public void showOutPerBox(String formId, CloseCallBack closeCallBack, IFormView cardView) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // The form opens modal; the new person's id comes back through the given close callback.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        cardView.showForm(showParameter);
    }

    /**
     * 按选择的人员校验许可数量，不通过时显示许可提示
     *
     * @param view 页面
     * @param selectedRows 选择的人员
     * @param optName 操作名称
     * @param entityId 单据实体
     * @return 许可数量足够时为true
     */
    public boolean verifyCertByChooseData(IFormView view, ListSelectedRowCollection selectedRows, String optName, String entityId) {
        return verifyCert(view, optName, entityId);
    }

    /**
     * 按选择的干部档案校验许可数量，不通过时显示许可提示
     *
     * @param view 页面
     * @param selectedRows 选择的干部档案
     * @param optName 操作名称
     * @param entityId 单据实体
     * @return 许可数量足够时为true
     */
    public boolean verifyCertByChooseDataWithRemCadre(IFormView view, ListSelectedRowCollection selectedRows, String optName,
            String entityId) {
        return verifyCert(view, optName, entityId);
    }

    private boolean verifyCert(IFormView view, String optName, String entityId) {
        // The application id is read from the platform metadata cache under "soecadm". The license
        // count check is done, and its tip shown, by CertVerifyUtils.
        return CertVerifyUtils.verifyCertCount(view, AppMetadataCache.getAppInfo("soecadm").getId(), entityId, optName);
    }

    /**
     * 选择干部后，按干部有效的任免经历新增人员行（已在分录中的任职不重复新增）
     *
     * @param view 动议准备页面
     * @param selectedRows 选择的干部档案
     * @param entry 人员分录
     * @param appRemRelField 任免经历字段
     */
    public void initRemPersonEntryWhenChoosed(IFormView view, ListSelectedRowCollection selectedRows, String entry, String appRemRelField) {
        // Meeting person fields carry an "m" prefix, so the prefix is taken from the appointment
        // field name passed in.
        String prefix = appRemRelField.startsWith("m") ? "m" : "";
        IDataModel model = view.getModel();
        // The set starts with the appointment-position ids already in the entry. Set.add returning
        // false then skips existing rows and also duplicates between cadres chosen in the same
        // call.
        Set<Long> empPosRelIds = new LinkedHashSet<>();
        for (DynamicObject row : model.getEntryEntity(entry)) {
            empPosRelIds.add(row.getLong(prefix + "empposrel.id"));
        }
        model.beginInit();
        for (ListSelectedRow selectedRow : selectedRows) {
            // A cadre file that can no longer be loaded is skipped instead of stopping the whole
            // selection.
            DynamicObject cadreFile = CADREFILE_HELPER.loadSingle(selectedRow.getPrimaryKeyValue());
            if (cadreFile == null) {
                continue;
            }
            // Rows are added in the order of sortedAppRemRelList, so each cadre's primary
            // appointment comes first.
            for (DynamicObject appRemRel : sortedAppRemRelList(cadreFile.getLong("employee.id"))) {
                if (!empPosRelIds.add(appRemRel.getLong("empposrel.id"))) {
                    continue;
                }
                int index = model.createNewEntryRow(entry);
                model.setValue(prefix + "empposrel", appRemRel.getLong("empposrel.id"), index);
                model.setValue(appRemRelField, appRemRel.getPkValue(), index);
                // Each new row is marked with "1" in isremjob; mustInputCheck then requires an
                // appointment type and reason group for those rows on removal motions.
                model.setValue(prefix + "isremjob", "1", index);
            }
        }
        model.endInit();
        view.updateView(entry);
    }

    /**
     * 人员行补上任职对应的任免经历（任免人员与任免信息的关联）
     *
     * @param motionPre 动议准备
     */
    public void setRemAppRemRel(DynamicObject motionPre) {
        // Both the motion person entry and the meeting person entry ("m" prefix) are handled in
        // the same pass.
        for (String prefix : Arrays.asList("", "m")) {
            for (DynamicObject row : motionPre.getDynamicObjectCollection(prefix + "motionrentry")) {
                DynamicObject empPosRel = row.getDynamicObject(prefix + "empposrel");
                // Only rows that have a position but no appointment record are filled; rows
                // already linked keep their value.
                if (empPosRel == null || row.getDynamicObject(prefix + "appremrel") != null) {
                    continue;
                }
                // The record is looked up by the row's empposrel id; if none matches, the field is
                // set to whatever the helper returns for no match.
                row.set(prefix + "appremrel", APPOINTREMOVEREL_HELPER.loadDynamicObject(
                        new QFilter("empposrel.id", "=", empPosRel.getPkValue())));
            }
        }
    }

    /**
     * 是否使用干部档案（应用参数未关闭干部档案）
     *
     * @param view 页面
     * @return 使用干部档案时为true
     */
    public boolean isUseCadreFile(IFormView view) {
        // The result comes only from the application config flag that closes cadre files, negated.
        return !AppConfigService.getInstance().getIsCloseCadrefile();
    }

    /**
     * 勾选动议会议时，把动议人员中会议人员还没有的任职加入会议人员
     *
     * @param view 动议准备页面
     */
    public void addMeetEntryPersonsFromMotionAddedPersons(IFormView view) {
        IDataModel model = view.getModel();
        // Seeded with the meeting rows' positions so that only motion persons missing from the
        // meeting entry are copied; calling this twice adds nothing the second time.
        Set<Long> meetEmpPosRelIds = new LinkedHashSet<>();
        for (DynamicObject meetRow : model.getEntryEntity("mmotionrentry")) {
            meetEmpPosRelIds.add(meetRow.getLong("mempposrel.id"));
        }
        model.beginInit();
        for (DynamicObject row : model.getEntryEntity("motionrentry")) {
            if (!meetEmpPosRelIds.add(row.getLong("empposrel.id"))) {
                continue;
            }
            int index = model.createNewEntryRow("mmotionrentry");
            // The five fields are copied under their "m"-prefixed names; other fields on the
            // meeting row keep their defaults.
            for (String field : Arrays.asList("empposrel", "appremrel", "isremjob", "rappointtype", "rapptreasongroup")) {
                model.setValue("m" + field, row.get(field), index);
            }
        }
        model.endInit();
        view.updateView("mmotionrentry");
    }

    /**
     * 取消动议会议时清空会议人员
     *
     * @param view 动议准备页面
     */
    public void clearMeetEntryPersons(IFormView view) {
        // All meeting person rows are removed at once, then the grid is refreshed so the page
        // shows the empty entry.
        view.getModel().deleteEntryData("mmotionrentry");
        view.updateView("mmotionrentry");
    }

    // ---------------------------------------------------------------- 组织流程

    /**
     * 选人时查到的组织流程记入页面缓存：员工id -> 组织流程提醒内容
     *
     * @param view 动议准备页面
     * @param cacheKey 页面缓存
     * @param orgProcessWithEmployees 员工id -> 组织流程
     */
    public void saveProcessWithPageCache(IFormView view, String cacheKey, Map<Long, Object> orgProcessWithEmployees) {
        // New entries are merged into what is already cached. An employee already in the cache has
        // its text replaced by the newer lookup.
        Map<String, String> processCache = getCardCache(view.getPageCache(), cacheKey);
        OrgProcessHandleDomainService orgProcessService = getOrgProcessService();
        for (Map.Entry<Long, Object> process : orgProcessWithEmployees.entrySet()) {
            // Each map value is cast to a list of organisation-process objects, so callers must
            // pass lists of DynamicObject. Keys are stored as text to match
            // getProcessByPageCaheOrQuery.
            processCache.put(String.valueOf(process.getKey()),
                    orgProcessService.getOrgProcessDetail(orgProcessService.getOrgProcessDTOs((List<DynamicObject>) process.getValue())));
        }
        view.getPageCache().put(cacheKey, SerializationUtils.toJsonString(processCache));
    }

    /**
     * 人员的组织流程提醒内容：先取页面缓存，没有时取单据上记录的组织流程
     *
     * @param view 动议准备页面
     * @param cacheKey 页面缓存
     * @param employeeId 员工id
     * @param entityNumber 单据实体
     * @return 提醒内容，没有时为空
     */
    public String getProcessByPageCaheOrQuery(IFormView view, String cacheKey, Long employeeId, String entityNumber) {
        // The cache is read first, so reminders found while choosing persons are shown even before
        // the bill has been saved.
        Object detail = getCardCache(view.getPageCache(), cacheKey).get(String.valueOf(employeeId));
        if (detail != null) {
            return detail.toString();
        }
        Object billId = view.getModel().getDataEntity().getPkValue();
        // An unsaved bill has no stored process records, so an empty string is returned instead of
        // querying.
        if (billId == null) {
            return "";
        }
        // The bill primary key is cast to Long, so this path needs a numeric id.
        return getOrgProcessService().getOrgProcessDetail(
                SOECADMOrgProcessServiceHelper.getOrgProcessData(entityNumber, (Long) billId, employeeId));
    }

    /**
     * 保存、提交后查询单据人员（卡片人选、动议人员）的组织流程，记录到单据上（替换原记录）
     *
     * @param bill 单据
     * @param entityNumber 单据实体
     */
    public void queryAndSaveProcessAfterSaveOrSubmit(DynamicObject bill, String entityNumber) {
        Object billId = bill.getPkValue();
        // A bill without a primary key, or with 0, has not been stored yet, so there is nothing to
        // attach records to.
        if (billId == null || Long.valueOf(0L).equals(billId)) {
            return;
        }
        Set<Long> employeeIds = new LinkedHashSet<>();
        for (DynamicObject card : bill.getDynamicObjectCollection(ENTRY_CARD)) {
            // Persons come from the motion cards' person rows and from the motion person entry;
            // meeting cards and meeting persons are not read.
            for (DynamicObject person : card.getDynamicObjectCollection("mpsubentry")) {
                employeeIds.add(person.getLong("appremperson.employee.id"));
            }
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("motionrentry")) {
            employeeIds.add(row.getLong("empposrel.employee.id"));
        }
        // Rows without a person give employee id 0, which is dropped here so no lookup is made for
        // it.
        employeeIds.remove(0L);
        QFilter billFilter = new QFilter("entitynumber", "=", entityNumber);
        billFilter.and(new QFilter("billid", "=", billId));
        // Old records for this bill are deleted before new ones are written, so records for
        // persons since removed from the bill do not remain.
        BILL_ORG_PROCESS_HELPER.deleteByFilter(new QFilter[]{billFilter});
        List<DynamicObject> records = new ArrayList<>();
        for (Map.Entry<Long, Object> process : getOrgProcessService().getOrgProcessWithEmployees(new ArrayList<>(employeeIds)).entrySet()) {
            for (DynamicObject orgProcess : (List<DynamicObject>) process.getValue()) {
                // One record is written for each organisation process of each employee. Example:
                // two employees with 1 and 3 processes give 4 records.
                DynamicObject record = BILL_ORG_PROCESS_HELPER.generateEmptyDynamicObject();
                record.set("entitynumber", entityNumber);
                record.set("billid", billId);
                record.set("employee", process.getKey());
                record.set("adminorg", orgProcess.get("adminorg"));
                record.set("processname", orgProcess.getString("name"));
                records.add(record);
            }
        }
        // The save is called only when there is at least one record.
        if (!records.isEmpty()) {
            BILL_ORG_PROCESS_HELPER.save(records.toArray(new DynamicObject[0]));
        }
    }

    private OrgProcessHandleDomainService getOrgProcessService() {
        return ServiceFactory.getService(OrgProcessHandleDomainService.class);
    }

    // ---------------------------------------------------------------- 页面

    /**
     * 创建时间、最后更新时间标签
     *
     * @param view 单据页面
     */
    public void setTimeLable(IFormView view) {
        Label createTimeLabel = view.getControl("createtimelabel");
        // Both times are formatted through the entity's field settings, using the page's entity id
        // and each field name.
        createTimeLabel.setText(HRInteDateTimeUtil.formatDate(view.getEntityId(), "createtime",
                (Date) view.getModel().getValue("createtime")));
        Label modifyTimeLabel = view.getControl("modifytimelabel");
        modifyTimeLabel.setText(HRInteDateTimeUtil.formatDate(view.getEntityId(), "modifytime",
                (Date) view.getModel().getValue("modifytime")));
    }

    /**
     * 查看方式打开：页面只读
     *
     * @param view 动议准备页面
     */
    public void initViewModeForm(IFormView view) {
        view.setStatus(OperationStatus.VIEW);
    }

    /**
     * 变更动议方式时清空动议对象卡片；变更动议类型时还清空动议人员和会议人员
     *
     * @param view 动议准备页面
     * @param fieldName 变更的字段
     */
    public void dataChangedClearFields(IFormView view, String fieldName) {
        IDataModel model = view.getModel();
        // Card pages are closed before their entry rows are deleted, so no open card still points
        // at a missing row.
        deleteAllChildCard(view);
        model.deleteEntryData(ENTRY_CARD);
        model.deleteEntryData(ENTRY_MEET_CARD);
        // Changing only the motion method keeps the person entries; changing "motiontype" empties
        // both the motion and meeting person entries as well.
        if ("motiontype".equals(fieldName)) {
            model.deleteEntryData("motionrentry");
            model.deleteEntryData("mmotionrentry");
        }
        view.updateView();
    }

    /**
     * 打开批量填充页面，须先选中要填充的行
     *
     * @param view 页面
     * @param args 操作事件
     * @param operateKey 批量填充操作
     */
    public void openBatchFillPage(IFormView view, BeforeDoOperationEventArgs args, String operateKey) {
        // The grid to check is chosen by the operation key, for example "pjbatchfill" checks the
        // "mpsubentry" grid.
        EntryGrid entryGrid = view.getControl(BATCH_FILL_ENTRY.get(operateKey));
        if (entryGrid.getSelectRows().length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要批量填充的数据。", "MotionPreService_3", "sihc-soecadm-business"));
            // With no rows selected, the operation is cancelled and the fill page is not opened.
            args.setCancel(true);
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soecadm_batchfill");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The operation key is passed on so the fill page can tell which entry it is filling.
        showParameter.setCustomParam("op_key", operateKey);
        view.showForm(showParameter);
    }

    /**
     * 打开提交确认页面
     *
     * @param view 动议准备页面
     * @param closeCallBack 回调
     * @param showAppRemRegOption 是否显示生成任免登记的选项
     */
    public void openMotSubcomPage(IFormView view, CloseCallBack closeCallBack, boolean showAppRemRegOption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soecadm_motsubcom");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The bill id and the option flag reach the confirmation page as custom parameters; the
        // result returns through the close callback.
        showParameter.setCustomParam("billid", view.getModel().getDataEntity().getPkValue());
        showParameter.setCustomParam("showappremregoption", showAppRemRegOption);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * 提交确认时是否可选生成任免登记：有卡片已添加人选
     *
     * @param view 动议准备页面
     * @return 有人选时为true
     */
    public boolean isNeedShowAppRemRegOption(IFormView view) {
        for (DynamicObject card : view.getModel().getEntryEntity(ENTRY_CARD)) {
            // True as soon as one motion card has at least one person; meeting cards are not
            // checked.
            if (!card.getDynamicObjectCollection("mpsubentry").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- 保存、提交

    /**
     * 保存、提交前校验单据是否已被他人修改或状态已变更（与数据库中的单据比较）
     *
     * @param view 动议准备页面
     * @param formOperate 操作
     * @return 不通过时的提示，通过时为空
     */
    public String checkModifierAndStatusWhenSaveOrSubmit(IFormView view, FormOperate formOperate) {
        DynamicObject bill = view.getModel().getDataEntity();
        Object billId = bill.getPkValue();
        // Only the id, status and modifier are read from the database. A new bill, or one no
        // longer stored, passes the check.
        DynamicObject stored = billId == null ? null : MOTIONPRE_HELPER.queryOne("id,motionstatus,modifier", billId);
        if (stored == null) {
            return "";
        }
        String operateName = formOperate.getOperateName().getLocaleValue();
        // Status is checked before the modifier, so when both differ the user sees only the status
        // message.
        if (!HRStringUtils.equals(stored.getString("motionstatus"), bill.getString("motionstatus"))) {
            return ResManager.loadKDString("单据状态已变更，不能%s，请刷新后重试。", "MotionPreService_4", "sihc-soecadm-business", operateName);
        }
        // If the stored modifier differs from the one loaded into the page, someone saved the bill
        // after this page loaded it.
        if (stored.getLong("modifier.id") != bill.getLong("modifier.id")) {
            return ResManager.loadKDString("单据已被他人修改，不能%s，请刷新后重试。", "MotionPreService_5", "sihc-soecadm-business", operateName);
        }
        return "";
    }

    /**
     * 提交时的必录校验：任职动议须有动议对象，免职动议须有免职人员，免职的人员须有任免类型和任免原因组，有动议会议时须有会议主题和开始时间
     *
     * @param view 动议准备页面
     * @return 不通过时的提示，通过时为空
     */
    public String mustInputCheck(IFormView view) {
        // The bill is read with its entry data, so the card and person entries below are complete.
        DynamicObject bill = view.getModel().getDataEntity(true);
        // All failures are collected instead of stopping at the first. Example: an appointment
        // motion with no cards and a meeting with no theme gives both messages joined by "；" and
        // ending with "。".
        StringJoiner message = new StringJoiner("；");
        String motionType = bill.getString("motiontype");
        if ("1".equals(motionType) && bill.getDynamicObjectCollection(ENTRY_CARD).isEmpty()) {
            message.add(ResManager.loadKDString("请添加动议对象", "MotionPreService_6", "sihc-soecadm-business"));
        }
        if ("2".equals(motionType)) {
            DynamicObjectCollection personRows = bill.getDynamicObjectCollection("motionrentry");
            if (personRows.isEmpty()) {
                message.add(ResManager.loadKDString("请添加免职人员", "MotionPreService_7", "sihc-soecadm-business"));
            }
            // The row number shown to the user counts from 1, so the first row is reported as row
            // 1.
            for (int index = 0; index < personRows.size(); index++) {
                DynamicObject row = personRows.get(index);
                // Only rows marked "1" in isremjob need an appointment type and reason group;
                // other rows are not checked here.
                if ("1".equals(row.getString("isremjob"))
                        && (row.getDynamicObject("rappointtype") == null || row.getDynamicObject("rapptreasongroup") == null)) {
                    message.add(ResManager.loadKDString("第%s行免职人员请填写任免类型和任免原因组", "MotionPreService_8",
                            "sihc-soecadm-business", index + 1));
                }
            }
        }
        // The meeting theme and start time are required only when the motion meeting box is
        // ticked.
        if (bill.getBoolean("ismotionmeet")
                && (HRStringUtils.isEmpty(bill.getString("meettheme")) || bill.getDate("meetstartdate") == null)) {
            message.add(ResManager.loadKDString("请填写动议会议主题和会议开始时间", "MotionPreService_9", "sihc-soecadm-business"));
        }
        return message.length() == 0 ? "" : message + "。";
    }

    /**
     * 动议提交校验：免职人员的任职不能同时在其他动议中的动议里
     *
     * @param view 动议准备页面
     * @return 不通过时的提示，通过时为空
     */
    public String motionSubmitCheck(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        StringJoiner message = new StringJoiner("；");
        // One database query runs per person row, so the cost grows with the number of rows.
        for (DynamicObject row : bill.getDynamicObjectCollection("motionrentry")) {
            DynamicObject empPosRel = row.getDynamicObject("empposrel");
            if (empPosRel == null) {
                continue;
            }
            QFilter filter = new QFilter("motionrentry.empposrel.id", "=", empPosRel.getPkValue());
            filter.and(new QFilter("motionstatus", "=", MotionStatusEnum.MOTION_ONGOING.getKey()));
            // This bill is left out of the search. An unsaved bill uses 0 as its id, which leaves
            // every other ongoing motion in the search.
            filter.and(new QFilter("id", "!=", bill.getPkValue() == null ? 0L : bill.getPkValue()));
            DynamicObject other = MOTIONPRE_HELPER.queryOne("id,billno", new QFilter[]{filter});
            // Only the first match is named in the message, and each conflicting row adds its own
            // message.
            if (other != null) {
                message.add(ResManager.loadKDString("“%1$s”已在动议“%2$s”中，不能重复动议", "MotionPreService_10",
                        "sihc-soecadm-business", empPosRel.getString("name"), other.getString("billno")));
            }
        }
        return message.length() == 0 ? "" : message + "。";
    }

    /**
     * 保存、提交前设置单据的处理状态：新单据为暂存
     *
     * @param bill 单据
     * @param entityNumber 单据实体
     */
    public void setProcessStatusBeforeSaveOrSubmit(DynamicObject bill, String entityNumber) {
        // Only an empty status is set to the saved state; a status that is already set is not
        // changed.
        if (HRStringUtils.isEmpty(bill.getString("motionstatus"))) {
            bill.set("motionstatus", MotionStatusEnum.MOTION_SAVE.getKey());
        }
    }

    // ---------------------------------------------------------------- 权限

    /**
     * 设置业务单元管理范围：动议对象卡片和动议人员所在的行政组织都加入管理范围分录
     *
     * @param view 动议准备页面
     * @param bill 单据
     */
    public void setAuthOrgInfo(IFormView view, DynamicObject bill) {
        // The set starts with the organisations already in the scope entry, so each organisation
        // is added once, including one listed by both a card and a person row.
        Set<Object> orgIds = new LinkedHashSet<>();
        List<DynamicObject> orgs = new ArrayList<>();
        for (DynamicObject card : bill.getDynamicObjectCollection(ENTRY_CARD)) {
            orgs.add(card.getDynamicObject("adminorg"));
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("motionrentry")) {
            orgs.add(row.getDynamicObject("empposrel.adminorg"));
        }
        DynamicObjectCollection authorityRows = bill.getDynamicObjectCollection("authorityentry");
        for (DynamicObject authorityRow : authorityRows) {
            // Rows without an organisation put null into the set; that never matches a real
            // organisation id.
            orgIds.add(authorityRow.getDynamicObject("authorg") == null ? null : authorityRow.getDynamicObject("authorg").getPkValue());
        }
        for (DynamicObject org : orgs) {
            // New scope rows follow card order first, then person-row order; null organisations
            // are skipped.
            if (org != null && orgIds.add(org.getPkValue())) {
                authorityRows.addNew().set("authorg", org);
            }
        }
    }

    /**
     * 已完成动议的查看权限：当前用户的数据规则允许该单据（没有数据规则时允许）
     *
     * @param bill 单据
     * @param entityNumber 单据实体
     * @param permItemId 权限项
     * @param billId 单据主键
     * @return 有权限时为true
     */
    public boolean isHasRight(DynamicObject bill, String entityNumber, String permItemId, long billId) {
        // With no data rule for the user and permission item, the bill is allowed.
        QFilter dataRule = AuthorityExternalService.getDataRule(entityNumber, permItemId, null, bill, null);
        return dataRule == null || JudgeFilterServiceHelper.judgeFilter(bill, dataRule);
    }

    /**
     * 列表操作能否跳过数据权限校验：有数据规则时，选中的单据都满足数据规则、或管理范围为空、或是修改人为空、本人或管理员的暂存单据
     *
     * @param billIds 选中的单据
     * @param billFormId 单据实体
     * @param permItemId 操作的权限项
     * @return 可跳过时为true
     */
    public boolean isHasRightForOperate(List<Long> billIds, String billFormId, String permItemId) {
        QFilter dataRule = AuthorityExternalService.getDataRule(billFormId, permItemId, null, null, null);
        // An empty selection or a missing data rule returns false, so callers then run the normal
        // permission check.
        if (billIds.isEmpty() || dataRule == null) {
            return false;
        }
        // The OR terms widen the returned rule: a bill passes if it meets the data rule, has an
        // empty scope entry, or is a saved bill whose modifier is 0, the current user or the admin
        // constant.
        dataRule.or(new QFilter("authorityentry", "=", null));
        QFilter saveStatus = new QFilter("motionstatus", "=", MotionStatusEnum.MOTION_SAVE.getKey());
        QFilter noPersonFilter = new QFilter("modifier.id", "=", 0L);
        noPersonFilter.or("modifier.id", "=", RequestContext.get().getCurrUserId());
        noPersonFilter.or("modifier.id", "=", AppRemRegConstants.CREATOR_ADMIN);
        saveStatus.and(noPersonFilter);
        dataRule.or(saveStatus);
        // The bills are loaded by id; ids that no longer exist give fewer bills than ids.
        DynamicObject[] bills = new HRBaseServiceHelper(billFormId).loadDynamicObjectArray(billIds.toArray());
        for (DynamicObject bill : bills) {
            if (!JudgeFilterServiceHelper.judgeFilter(bill, dataRule)) {
                return false;
            }
        }
        // Each loaded bill has passed; comparing the counts also returns false when some chosen
        // bills could not be loaded.
        return bills.length == billIds.size();
    }

    // ---------------------------------------------------------------- 内部

    /**
     * 新增一行卡片：动议对象类型和动议对象（岗位、标准岗位都记在岗位上）
     */
    private int newCardRow(IDataModel model, String cardEntry, String prefix, MotionTypeEnum motionType, Object objectId) {
        int index = model.createNewEntryRow(cardEntry);
        model.setValue(prefix + "motiontypemode", motionType.getKey(), index);
        model.setValue(prefix + motionType.getField(), objectId, index);
        // A standard position is written both to its own field and to the position field, so the
        // card's position field is filled for both kinds.
        if (MotionTypeEnum.MOTION_TYPE_STPOSITION == motionType) {
            model.setValue(prefix + MotionTypeEnum.MOTION_TYPE_POSITION.getField(), objectId, index);
        }
        return index;
    }

    /**
     * 在面板中显示一张卡片页面，数据取自卡片行；来自任免记录时带上 openfromrec
     *
     * @return 卡片页面
     */
    private String showCard(IFormView view, String panelKey, String formId, DynamicObject cardRow) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // The card opens inside the given panel and takes the parent page's status, so a parent in
        // view mode opens read-only cards.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(panelKey);
        showParameter.setStatus(view.getFormShowParameter().getStatus());
        Object openFromRec = view.getFormShowParameter().getCustomParam("openfromrec");
        if (openFromRec != null) {
            showParameter.setCustomParam("openfromrec", openFromRec);
        }
        // The card page only exists after showForm, so its model is looked up by page id after
        // this call.
        view.showForm(showParameter);
        IFormView cardView = view.getView(showParameter.getPageId());
        IDataModel cardModel = cardView.getModel();
        cardModel.beginInit();
        // Card data is copied into the card model inside the init bracket; the person entry key
        // comes from the form id through CARD_PERSON_ENTRY.
        copyCard(cardRow, cardModel.getDataEntity(true), CARD_PERSON_ENTRY.get(formId));
        cardModel.endInit();
        // The header is set after the data is copied because it is built from the card's own
        // fields.
        setPosInfo(ENTRY_CARD.equals(formId) ? "0" : "1", cardView);
        cardView.updateView();
        return cardView.getPageId();
    }

    private void writeBackCards(IFormView view, String cacheKey, String cardEntry) {
        DynamicObjectCollection cardRows = view.getModel().getEntryEntity(cardEntry);
        for (Map.Entry<String, String> card : getCardCache(view.getPageCache(), cacheKey).entrySet()) {
            IFormView cardView = view.getView(card.getKey());
            // The row index comes from the cached flex key. A closed card or an index past the end
            // of the entry, for example after rows were deleted without a redraw, is skipped.
            int index = Integer.parseInt(card.getValue().substring(FLEX_KEY_PREFIX.length()));
            if (cardView != null && index < cardRows.size()) {
                copyCard(cardView.getModel().getDataEntity(true), cardRows.get(index), CARD_PERSON_ENTRY.get(cardEntry));
            }
        }
    }

    /**
     * 页面缓存中以 JSON 记录的映射（卡片缓存、组织流程缓存），没有时为空
     */
    private Map<String, String> getCardCache(IPageCache pageCache, String cacheKey) {
        String cache = pageCache.get(cacheKey);
        // A fresh map is returned on each call, empty when nothing is cached; changes to it are
        // kept only when the caller writes it back as JSON.
        Map<String, String> cardCache = new LinkedHashMap<>();
        if (HRStringUtils.isNotEmpty(cache)) {
            cardCache.putAll(SerializationUtils.fromJsonString(cache, Map.class));
        }
        return cardCache;
    }

    /**
     * 复制卡片：卡片字段和人选分录
     */
    private static void copyCard(DynamicObject from, DynamicObject to, String personEntry) {
        copyFields(from, to);
        DynamicObjectCollection toRows = to.getDynamicObjectCollection(personEntry);
        // The target's person rows are cleared first, so after the copy they match the source rows
        // and no old rows are left.
        toRows.clear();
        for (DynamicObject fromRow : from.getDynamicObjectCollection(personEntry)) {
            copyFields(fromRow, toRows.addNew());
        }
    }

    private static void copyFields(DynamicObject from, DynamicObject to) {
        // The id is set from the source primary key, then every source property is copied under
        // the same name, so source and target are matched by property name.
        to.set("id", from.getPkValue());
        for (IDataEntityProperty property : from.getDynamicObjectType().getProperties()) {
            to.set(property.getName(), from.get(property.getName()));
        }
    }
}
