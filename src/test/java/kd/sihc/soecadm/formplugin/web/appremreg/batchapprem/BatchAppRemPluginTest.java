/*
 * Drives the batch appointment and removal edit form through scripted steps from the
 * batch-edit.json scenario, then checks the form state, the stored bill and the Transcript. The
 * run helpers replace the scenario's "steps" array with a JSON list of operations, field sets,
 * confirmations and lookups, run it, and return the Host whose root is the form. bill reaches the
 * first soecadm_batchapprem record in the scenario data so a test can change its status or rows
 * before running. id reads one entry row's base-data field as its primary key.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class BatchAppRemPluginTest {

    private static Host run(String steps) {
        return run(Scenarios.load("batch-edit.json"), steps);
    }

    /**
     * Overwrites any steps the scenario already holds, so only the given steps run.
     */
    private static Host run(JSONObject scenario, String steps) {
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    private static JSONObject bill(JSONObject scenario) {
        return scenario.getJSONObject("data").getJSONArray("soecadm_batchapprem").getJSONObject(0);
    }

    private static List<Object> rowIds(DynamicObject bill) {
        return bill.getDynamicObjectCollection("apprementry").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Returns 0 for an empty field so asserts can compare plain longs. A filled field holds a
     * DynamicObject whose primary key is read as a Number.
     */
    private static long id(FormView view, String field, int row) {
        Object value = view.getModel().getValue(field, row);
        return value == null ? 0L : ((Number) ((DynamicObject) value).getPkValue()).longValue();
    }

    @Test
    public void editFailedRowsKeepOrgPostAndGradeConsistentThenSave() {
        Host host = Scenarios.run("batch-edit.json");
        FormView view = host.root();
        // With the default steps, the first batchsubmit is cancelled with a save-first tip, and
        // the failed rows are edited and saved afterwards.
        assertTrue(Transcript.contains("tip: 请保存后重试。"));
        assertTrue(Transcript.contains("operation batchsubmit cancelled"));
        // The position lookup is limited to the org set 100, 110, 200, 210 and to row 0's org 110,
        // and the grade lookup is limited to id 51.
        assertTrue(Transcript.contains("lookup position on hbpm_positionhr where [adminorg in (100,110,200,210), adminorg = 110]"));
        assertTrue(Transcript.contains("lookup jobgrade on hbjm_jobgradehr where [id in (51)]"));
        // Row 0 ends with org 210 under company 200, position 302, grade 51 and no job level. The
        // stored bill keeps status B and position 302.
        assertEquals(210L, id(view, "adminorg", 0));
        assertEquals(200L, id(view, "company", 0));
        assertEquals(302L, id(view, "position", 0));
        assertEquals(51L, id(view, "jobgrade", 0));
        assertNull(view.getModel().getValue("joblevel", 0));
        DynamicObject stored = Db.find("soecadm_batchapprem", 1L);
        assertEquals("B", stored.getString("status"));
        assertEquals(302L, stored.getDynamicObjectCollection("apprementry").get(0).getLong("position"));
        // The entry rows come back in the order 12, 14, 11, 13 rather than sorted by id.
        assertEquals(java.util.Arrays.asList(12L, 14L, 11L, 13L), rowIds(view.getModel().getDataEntity()));
        // After the save, the "save" page-cache key is cleared, the grid is locked again, and only
        // modifyentry is shown.
        assertNull(view.getPageCache().get("save"));
        assertFalse(view.isEnabled("apprementry"));
        assertTrue(view.isVisible("modifyentry"));
        assertFalse(view.isVisible("saveentry"));
    }

    @Test
    public void modifyEntryOpensTheGridUntilSave() {
        FormView view = run("[{\"operation\": \"modifyentry\"}]").root();
        // modifyentry sets the "save" cache key to "1", unlocks the grid and swaps the modify
        // button for the save button.
        assertEquals("1", view.getPageCache().get("save"));
        assertTrue(view.isEnabled("apprementry"));
        assertTrue(view.isVisible("saveentry"));
        assertFalse(view.isVisible("modifyentry"));

        JSONObject scenario = Scenarios.load("batch-edit.json");
        // "refuse" makes the save operation fail with the given message, so the form stays
        // editable and the cache key stays "1".
        scenario.put("refuse", JSON.parseObject("{\"soecadm_batchapprem/save\": \"任职岗位必填。\"}"));
        view = run(scenario, "[{\"operation\": \"modifyentry\"}, {\"operation\": \"save\"}]").root();
        assertEquals("1", view.getPageCache().get("save"));
        assertTrue(view.isEnabled("apprementry"));
    }

    @Test
    public void statusDecidesViewOrEditButtonsAndTip() {
        JSONObject scenario = Scenarios.load("batch-edit.json");
        // Status C opens the form in VIEW with no tips on advconap and fills the modify-time
        // label. Without a status the form opens in EDIT, hides modifyentry and the time panel,
        // and leaves the grid enabled.
        bill(scenario).put("status", "C");
        FormView view = run(scenario, "[]").root();
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertTrue(((AdvContainer) view.getControl("advconap")).getTips().isEmpty());
        assertEquals("2024-03-02 10:30:00", ((Label) view.getControl("modifytimelabel")).getText());

        bill(scenario).remove("status");
        view = run(scenario, "[]").root();
        assertEquals(OperationStatus.EDIT, view.getStatus());
        assertFalse(view.isVisible("modifyentry"));
        assertFalse(view.isVisible("panelmodiftime"));
        assertTrue(view.isEnabled("apprementry"));
    }

    @Test
    public void saveWithoutFailedRowsCompletesTheBill() {
        JSONObject scenario = Scenarios.load("batch-edit.json");
        JSONArray rows = bill(scenario).getJSONArray("apprementry");
        // Drops every row whose submitstatus is C. Saving the remaining rows then sets the stored
        // bill status to C and switches the form to VIEW.
        rows.removeIf(row -> "C".equals(((JSONObject) row).getString("submitstatus")));
        run(scenario, "[{\"operation\": \"modifyentry\"}, {\"operation\": \"save\"}]");
        assertEquals("C", Db.find("soecadm_batchapprem", 1L).getString("status"));
        assertTrue(Transcript.contains("status of soecadm_batchapprem: VIEW"));
    }

    @Test
    public void cancelWithChangesAsksAndYesReloadsTheStoredRows() {
        // Changing row 1's org after modifyentry makes cancle stop and ask for confirmation,
        // listing the changed fields. Answering Yes reloads the stored rows, so row 1's adminorg
        // is empty again and no change is pending.
        FormView view = run("[{\"operation\": \"modifyentry\"}, {\"set\": \"adminorg\", \"value\": 110, \"row\": 1},"
                + " {\"operation\": \"cancle\"}, {\"confirm\": \"Yes\"}]").root();
        assertTrue(Transcript.contains("operation cancle cancelled"));
        assertTrue(Transcript.contains("confirm: 检测到您有更改内容，是否不保存直接取消？ 若不保存，将丢失这些更改。 [adminorg, company"));
        // The confirmation offers two buttons, keyed 2 and 6.
        assertTrue(Transcript.contains("{2=返回编辑, 6=直接取消}"));
        assertNull(view.getModel().getValue("adminorg", 1));
        assertFalse(view.getModel().getDataChanged());

        // With nothing changed, cancle runs straight through as an operation on bill 1.
        run("[{\"operation\": \"cancle\"}]");
        assertTrue(Transcript.contains("operation cancle on soecadm_batchapprem [1]"));
    }

    @Test
    public void manualOrgChangeClearsThePostAndClearedPostClearsGradeAndLevel() {
        // Position and job level are set first, then row 1's org is set to 100. The company
        // follows the org to 100, and position, grade and level are all cleared.
        FormView view = run("[{\"set\": \"position\", \"value\": 301, \"row\": 1}, {\"set\": \"joblevel\", \"value\": 62, \"row\": 1},"
                + " {\"set\": \"adminorg\", \"value\": 100, \"row\": 1}]").root();
        assertEquals(100L, id(view, "company", 1));
        assertNull(view.getModel().getValue("position", 1));
        assertNull(view.getModel().getValue("jobgrade", 1));
        assertNull(view.getModel().getValue("joblevel", 1));
    }

    @Test
    public void submitSuccessClosesAndFailureKeepsTheForm() {
        // A successful batchsubmit closes the form. When the operation is refused the form stays
        // open, and tips are written on advconap twice.
        run("[{\"operation\": \"batchsubmit\"}]");
        assertTrue(Transcript.contains("closed soecadm_batchapprem"));

        JSONObject scenario = Scenarios.load("batch-edit.json");
        scenario.put("refuse", JSON.parseObject("{\"soecadm_batchapprem/batchsubmit\": \"存在失败数据\"}"));
        run(scenario, "[{\"operation\": \"batchsubmit\"}]");
        assertFalse(Transcript.contains("closed soecadm_batchapprem"));
        assertEquals(2, Transcript.lines().stream().filter(line -> line.startsWith("tips on advconap")).count());
    }

    @Test
    public void typeAndReasonLookupsFollowTheFieldPrefix() {
        // Each lookup is closed before the next one opens.
        run("[{\"lookup\": \"aappointtype\", \"row\": 0}, {\"close\": true}, {\"lookup\": \"rapptreasongroup\", \"row\": 0},"
                + " {\"close\": true}, {\"lookup\": \"company\", \"row\": 0}]");
        // The appointment type lookup filters by group 1010, the reason group lookup by
        // appointment type group 1020, and the company lookup by the org set and org type
        // standards 1010 and 1020.
        assertTrue(Transcript.contains("lookup aappointtype on soecadm_appointtype where [group.id = 1010]"));
        assertTrue(Transcript.contains("lookup rapptreasongroup on soecadm_apptreasongroup where [appointtypegroup.id = 1020]"));
        assertTrue(Transcript.contains("lookup company on haos_adminorghr where [id in (100,110,200,210), orgtype.adminorgtypestd.id in (1010,1020)]"));
    }
}
