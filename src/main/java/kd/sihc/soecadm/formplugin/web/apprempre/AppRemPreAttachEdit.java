/*
 * Opens an attachment sub-form for the current row of an entry grid when the opt_attach operation
 * runs, and writes the attachments it returns into that row's attachtext field as a JSON array.
 * ENTRY_MAP uses the data entity's type name to choose which entry key holds the rows and which
 * form id shows the attachments. The two handlers work as a pair: afterDoOperation registers the
 * action_attach close callback, and closedCallBack then writes to whichever row is current when
 * the sub-form closes.
 */
package kd.sihc.soecadm.formplugin.web.apprempre;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.tuple.Pair;

public final class AppRemPreAttachEdit extends AbstractFormPlugin {
    // form id -> (entry key, attachment form id)
    private static final Map<String, Pair<String, String>> ENTRY_MAP;

    static {
        Map<String, Pair<String, String>> entryMap = new ConcurrentHashMap<>(2);
        // Only these two entity type names have an entry; each pairs the entry key that holds the
        // rows with the form id opened for a row's attachments.
        entryMap.put("soecadm_motionpjcard", Pair.of("mpsubentry", "soecadm_mpsubattch"));
        entryMap.put("soecadm_talkrecpjcard", Pair.of("trecsubentry", "soecadm_trecsubattch"));
        ENTRY_MAP = Collections.unmodifiableMap(entryMap);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String formName = getModel().getDataEntity(true).getDynamicObjectType().getName();
        if ("opt_attach".equals(args.getOperateKey())) {
            BillShowParameter showParameter = new BillShowParameter();
            // The sub-form opens in this form's own status.
            showParameter.setStatus(getView().getFormShowParameter().getStatus());
            showParameter.setFormId(ENTRY_MAP.get(formName).getRight());
            int entryIndex =  getModel().getEntryCurrentRowIndex(ENTRY_MAP.get(formName).getLeft());

            // An id of 0 leaves the pk id unset, so the sub-form opens without a primary key.
            long id = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_MAP.get(formName).getLeft()).get(entryIndex).getLong("id");
            if (0L != id) {
                showParameter.setPkId(id);
            }
            // The row's stored attachment JSON goes to the sub-form under key_attach, which
            // SubAttachmentEdit reads back in afterBindData.
            showParameter.setCustomParam("key_attach", getModel().getValue("attachtext", entryIndex));
            showParameter.setCloseCallBack(new CloseCallBack(this,"action_attach"));
            // The form is made modal only when an open style is already present; if getOpenStyle
            // returns null, the show type is left as it is.
            Optional.ofNullable(showParameter.getOpenStyle()).ifPresent(style -> style.setShowType(ShowType.Modal));
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String formName = getModel().getDataEntity(true).getDynamicObjectType().getName();
        if ("action_attach".equals(evt.getActionId())) {
            int entryIndex =  getModel().getEntryCurrentRowIndex(ENTRY_MAP.get(formName).getLeft());
            List<Map<String, Object>> attachmentDataList = (List<Map<String, Object>>)evt.getReturnData();
            // With no return data, attachtext is left untouched.
            if (Objects.isNull(attachmentDataList)) {
                return;
            }
            // An empty list clears the field, so removing every attachment and confirming empties
            // the row.
            if (0 == attachmentDataList.size()) {
                getModel().setValue("attachtext", null, entryIndex);
                return;
            }
            // For example, a returned list of two attachment maps is stored as a two-element JSON
            // array string.
            String attachmentStr = JSONArray.toJSONString(attachmentDataList);
            getModel().setValue("attachtext", attachmentStr, entryIndex);
        }
    }
}
