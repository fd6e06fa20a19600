/*
 * Rebuilds two display entries on an appointment/removal bill from its "perpositionentity" rows
 * and sets which fields show. The service returns two collections from that entry. Appointment
 * rows are copied one at a time into "aentryentity", and removal rows are added in one batch to
 * "rentryentity". Each panel is hidden when its collection is empty. setVisble runs after load and
 * again after bind, so its visibility rules act on the entries innitEntry has just rebuilt. After
 * a save the view is refreshed from the model.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sdk.sihc.soecadm.common.PostPatterEnum;
import kd.sihc.soecadm.business.application.service.activity.ActivityBillApplicationService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.utils.PropUtils;

public final class APPREMEntityInitPlugin extends HRCoreBaseBillEdit {
    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        // This runs before afterBindData rebuilds the entries, so it sees the rows as loaded.
        setVisble();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // innitEntry must run before setVisble here, because setVisble reads the first
        // "aentryentity" row that innitEntry writes.
        innitEntry();
        setVisble();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the "save" operation key refreshes the view; every other operation leaves the view
        // as it is.
        if (HRStringUtils.equals(operateKey, "save")) {
            getView().updateView();
        }
    }

    /**
     * Both service calls take the same "perpositionentity" collection. The a-entry is filled field
     * by field with setValue, and the r-entry through a TableValueSetter, which adds all rows in
     * one call. Each target entry is cleared first, so running this again rebuilds the rows
     * instead of adding more.
     */
    public void innitEntry() {
        // 定位实体的显示内容
        DynamicObjectCollection entryentity = getModel().getEntryEntity("perpositionentity");
        ActivityBillApplicationService activityBillApplicationService =
            ServiceFactory.getService(ActivityBillApplicationService.class);
        DynamicObjectCollection appEntryEntity = activityBillApplicationService.getAppEntryEntity(entryentity);
        DynamicObjectCollection remEntryEntity = activityBillApplicationService.getRemEntryEntity(entryentity);
        getModel().deleteEntryData("aentryentity");
        for (DynamicObject entry : appEntryEntity) {
            // createNewEntryRow returns the index of the new row, and every setValue below writes
            // into that index.
            int rowNum = getModel().createNewEntryRow("aentryentity");
            // Each copied row keeps the primary key of the row it came from, so the two stay
            // linked.
            getModel().setValue("aentityid", entry.getPkValue(), rowNum);
            getModel().setValue("acompany", entry.get("company"), rowNum);
            getModel().setValue("aorg", entry.get("adminorg"), rowNum);
            getModel().setValue("aposition", entry.get("position"), rowNum);
            getModel().setValue("ajob", entry.get("job"), rowNum);
            getModel().setValue("ajoblevel", entry.get("joblevel"), rowNum);
            getModel().setValue("ajobgrade", entry.get("jobgrade"), rowNum);
            getModel().setValue("apostype", entry.get("postype"), rowNum);
            getModel().setValue("isamainpost", entry.get("ismainpost"), rowNum);
            getModel().setValue("aappointtype", entry.get("appointtype"), rowNum);
            getModel().setValue("aapptreasongroup", entry.get("apptreasongroup"),
                rowNum);
            getModel().setValue("acadrecategory", entry.get("cadrecategory"), rowNum);
            // Field visibility is set once per row, so with several rows each row overwrites the
            // one before and the last row's postpattern is what remains. Any value other than the
            // POSITION or JOB number hides both columns.
            String postpattern = entry.getString("postpattern");
            if (HRStringUtils.equals(postpattern, PostPatterEnum.POSITION.getNumber())) {
                getView().setVisible(Boolean.TRUE, "aposition");
                getView().setVisible(Boolean.FALSE, "ajob");
            } else if (HRStringUtils.equals(postpattern, PostPatterEnum.JOB.getNumber())) {
                getView().setVisible(Boolean.TRUE, "ajob");
                getView().setVisible(Boolean.FALSE, "aposition");
            } else {
                getView().setVisible(Boolean.FALSE, "ajob",
                    "aposition");
            }

        }

        //批量处理
        getModel().deleteEntryData("rentryentity");
        // The setter takes one value per field for each row. After the loop it holds as many rows
        // as remEntryEntity has.
        TableValueSetter remEntrySetter = new TableValueSetter();
        for (DynamicObject entry : remEntryEntity) {
            // Reference fields are written as long ids, read through the path from
            // PropUtils.getIdDot, and not as whole objects as in the a-entry loop. ismainpost is
            // read as a string.
            remEntrySetter.addField("rcompany",
                new Object[] {entry.getLong(PropUtils.getIdDot("company"))})
                .addField("rorg",
                    new Object[] {entry.getLong(PropUtils.getIdDot("adminorg"))})
                .addField("rposition",
                    new Object[] {entry.getLong( PropUtils.getIdDot("position"))})
                .addField("rjob",
                    new Object[] {entry.getLong(PropUtils.getIdDot("job"))})
                .addField("rjoblevel",
                    new Object[] {entry.getLong(PropUtils.getIdDot("joblevel"))})
                .addField("rjobgrade",
                    new Object[] {entry.getLong(PropUtils.getIdDot("jobgrade"))})
                .addField("rpostype",
                    new Object[] {entry.getLong(PropUtils.getIdDot("postype"))})
                .addField("isrmainpost",
                    new Object[] {entry.getString("ismainpost")})
                .addField("rappointtype",
                    new Object[] {entry.getLong(PropUtils.getIdDot("appointtype"))})
                .addField("rapptreasongroup", new Object[] {
                    entry.getLong(PropUtils.getIdDot("apptreasongroup"))});
        }
        // With no appointment rows, the whole "propositionflex" panel is hidden.
        if (appEntryEntity.size() == 0) {
            getView().setVisible(Boolean.FALSE, "propositionflex");
        }
        // The batch create is reached through the AbstractFormDataModel cast. It only runs when
        // there are removal rows, so an empty setter is never passed to it.
        if (remEntryEntity.size() == 0) {
            getView().setVisible(Boolean.FALSE, "prodismissalflex");
        } else {
            /**
             * 批量创建
             */
            ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("rentryentity", remEntrySetter);
        }

        // 清除数据变更标记
        getModel().setDataChanged(false);
    }

    private void setVisble() {
        // 任免方式
        String appremMethod = (String)getModel().getValue("appremmethod");
        ComboEdit appremMethodControl =
            (ComboEdit)getView().getControl("appremmethod");
        // "appremmethod" is required only when it already has a value, and it is optional while it
        // is empty.
        if (HRStringUtils.isEmpty(appremMethod)) {
            appremMethodControl.setMustInput(false);
        } else {
            appremMethodControl.setMustInput(true);
        }
        // 根据任免方式动态加载字段
        if (HRStringUtils.equals(appremMethod, "0")) {
            //加载申请实体
            DynamicObjectCollection entryEntity =
                getModel().getEntryEntity("aentryentity");
            // With no rows, the method returns and visibility stays as it was set before.
            if (entryEntity == null || entryEntity.size() == 0) {
                return;
            }
            DynamicObject entry = entryEntity.get(0);
            Object acompany = entry.get("acompany");
            Object aorg = entry.get("aorg");
            Object ajoblevel = entry.get("ajoblevel");
            Object ajobgrade = entry.get("ajobgrade");
            Object apostype = entry.get("apostype");
            Object aposition = entry.get("aposition");
            Object ajob = entry.get("ajob");
            Object isamainpost = entry.get("isamainpost");

            getView().setVisible(!HRObjectUtils.isEmpty(acompany), "acompany");
            getView().setVisible(!HRObjectUtils.isEmpty(aorg), "aorg");
            getView().setVisible(!HRObjectUtils.isEmpty(ajoblevel), "ajoblevel");
            getView().setVisible(!HRObjectUtils.isEmpty(ajobgrade), "ajobgrade");
            getView().setVisible(!HRObjectUtils.isEmpty(apostype), "apostype");
            getView().setVisible(!HRObjectUtils.isEmpty(isamainpost), "isamainpost");
            getView().setVisible(!HRObjectUtils.isEmpty(aposition), "aposition");
            getView().setVisible(!HRObjectUtils.isEmpty(ajob), "ajob");
        }
    }
}
