/*
 * Checks the motion list's enter operation and the attachment handling around it, using the
 * motion-list and motion-stagedattach scenarios. run keeps the scenario's data but replaces its
 * steps. ids reads a popup's custom parameter, Base64-deserializes it into bills and returns their
 * ids. This shows how the list splits a selection between the pendingMotionBills and
 * notPendingMotionBills parameters.
 */
package kd.sihc.soecadm.formplugin.web.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class MotionListPluginTest {

    private static Host run(String steps) {
        JSONObject scenario = Scenarios.load("motion-list.json");
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    @SuppressWarnings("unchecked")
    private static List<Long> ids(FormView popup, String param) {
        // The parameter must hold a Base64 string of a serialized DynamicObject list, or the casts
        // fail.
        List<DynamicObject> bills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(
            (String) popup.getFormShowParameter().getCustomParam(param));
        List<Long> ids = new ArrayList<>();
        bills.forEach(bill -> ids.add(bill.getLong("id")));
        return ids;
    }

    @Test
    public void aFileUploadedInTheStagingFormIsStoredOnSaveAndMovedOntoTheMotionWithItsPath() {
        Scenarios.run("motion-stagedattach.json");
        List<String> lines = Transcript.lines();
        // The upload line must come directly after the save of staging record 1000000, so the file
        // is stored as part of that save.
        assertEquals(lines.indexOf("operation save on soecadm_attach [1000000]") + 1,
            lines.indexOf("attachments uploaded to soecadm_attach #1000000 attachmentpanelap: 1"));
        List<DynamicObject> moved = Db.load("bos_attachment", new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("entity", "=", "soecadm_motion")}, null);
        assertEquals(1, moved.size());
        // Exactly one attachment ends up on soecadm_motion, and it keeps the staged file's url.
        assertEquals("/soecadm/rec21.pdf", moved.get(0).getString("url"));
    }

    @Test
    public void batchEntryMovesTheStagedAttachmentsRefreshesAndNamesTheRefusedBill() {
        Scenarios.run("motion-list.json");
        assertTrue(Transcript.contains("row #1: fullname=张三 billno=DY-0001 activitystatus=0 motionconclusion=null"));
        assertTrue(Transcript.contains("row #2: fullname=李四 billno=DY-0002 activitystatus=1 motionconclusion=同意"));
        assertTrue(Transcript.contains("operation enter cancelled"));
        // Only bills 1 and 3 reach batch_save. Bill 2, which the row lines show with
        // activitystatus 1, is left out.
        assertTrue(Transcript.contains("operation batch_save on soecadm_motion [1, 3] {batchDataEntity=serialized {entryentity="));
        List<DynamicObject> moved = Db.load("bos_attachment", new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("entity", "=", "soecadm_motion")}, null);
        assertEquals(1, moved.size());
        assertEquals("recommendattachmentpanel", moved.get(0).getString("fattachmentpanel"));
        assertEquals("/soecadm/recommend.pdf", moved.get(0).getString("url"));
        // The staging table must be empty after the move, and the list must have been listed four
        // times in the run.
        assertTrue(Db.rows("soecadm_attach").isEmpty());
        assertEquals(4, Transcript.lines().stream().filter(line -> line.startsWith("list soecadm_motion")).count());
        // The failure message names the refused bill both by billno and by the person's name.
        assertTrue(Transcript.contains("operation result: failed: DY-0002：动议结论未录入，不能完成。; 李四：动议结论未录入，不能完成。"));
    }

    @Test
    public void enterSplitsTheSelectionByStatusAndOpensTheSingleOrBatchPopupOnlyForPendingBills() {
        Host host = run("[{\"select\": [1, 2, 3], \"operation\": \"enter\"}]");
        FormView batch = (FormView) host.top();
        assertEquals("soecadm_motionbatch", batch.getFormId());
        assertEquals(JSON.parseArray("[1, 3]").toJavaList(Long.class), ids(batch, "pendingMotionBills"));
        assertEquals(JSON.parseArray("[2]").toJavaList(Long.class), ids(batch, "notPendingMotionBills"));
        // The list keeps the batch popup's page id under childPageId in its own page cache.
        assertEquals(batch.getPageId(), host.root().getPageCache().get("childPageId"));

        host = run("[{\"select\": [3], \"operation\": \"enter\"}]");
        assertEquals("soecadm_motionsingle", host.top().getFormId());

        // Selecting only bill 2 still runs enter on it but opens no popup.
        run("[{\"select\": [2], \"operation\": \"enter\"}]");
        assertTrue(Transcript.contains("operation enter on soecadm_motion [2]"));
        assertFalse(Transcript.contains("show soecadm_motion"));
    }

    @Test
    public void moreThan200SelectedRowsAreRefused() {
        List<Integer> pks = new ArrayList<>();
        // 201 selected rows, one more than the limit of 200.
        for (int pk = 1; pk <= 201; pk++) {
            pks.add(pk);
        }
        run("[{\"select\": " + pks + ", \"operation\": \"enter\"}]");
        assertTrue(Transcript.contains("tip: 最多可选择200条数据执行。"));
        assertTrue(Transcript.contains("operation enter cancelled"));
        assertFalse(Transcript.contains("show soecadm_motion"));
    }

    @Test
    public void asALookupTheListHidesItsSelectedPanel() {
        JSONObject scenario = Scenarios.load("motion-list.json");
        scenario.put("open", JSON.parseObject("{\"list\": \"soecadm_motion\", \"lookup\": true}"));
        scenario.remove("steps");
        // Opened as a lookup list, the form must hide f7selectedlistap.
        assertTrue(Scenarios.run(scenario).root().getHidden().contains("f7selectedlistap"));
    }
}
