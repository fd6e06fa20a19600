/*
 * Tests terminating a registration from the list and from the bill. The appremtermination
 * operation opens the soecadm_termination dialog; confirming it runs doappremtermination and
 * stores the explanation on the bill. termination.json, termination-noselect.json and
 * termination-bill.json supply the steps, and the checks read Transcript and the stored bills in
 * Db.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Transcript;

public class TerminationTest {

    @Test
    public void listTerminationSavesTheExplanation() {
        Scenarios.run("termination.json");
        assertTrue(Transcript.contains("show soecadm_termination (Modal) {id=1}"));
        assertTrue(Transcript.contains("operation doappremtermination on soecadm_appremreg [1]"));
        // From the list, doappremtermination is sent without any skipCheckDataPermission flag.
        assertFalse(Transcript.contains("skipCheckDataPermission"));
        assertTrue(Transcript.contains("success: 终止成功。"));
        assertEquals("岗位调整，终止任免", Db.find("soecadm_appremreg", 1L).getString("terminationexplain"));
    }

    @Test
    public void moreThanOneSelectedRowCancelsTheOperation() {
        JSONObject scenario = Scenarios.load("termination.json");
        // Two ticked rows trigger the single-row error and cancel before the dialog opens.
        scenario.put("steps", JSON.parseArray("[{\"operation\": \"appremtermination\", \"select\": [1, 2]}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("error: 只能选择一条数据终止。"));
        assertTrue(Transcript.contains("operation appremtermination cancelled"));
        assertFalse(Transcript.contains("show soecadm_termination"));
    }

    @Test
    public void nothingTickedIsRefusedBeforeThePlugin() {
        // With nothing ticked, the generic selection tip cancels the operation, and the dialog
        // never opens.
        Scenarios.run("termination-noselect.json");
        assertTrue(Transcript.contains("tip: 请选择要执行的数据。"));
        assertTrue(Transcript.contains("operation appremtermination cancelled"));
        assertFalse(Transcript.contains("show soecadm_termination"));
    }

    @Test
    public void dialogClosedWithoutOkRunsNothing() {
        JSONObject scenario = Scenarios.load("termination.json");
        scenario.put("steps", JSON.parseArray("[{\"operation\": \"appremtermination\", \"select\": [1]}, {\"close\": true}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("closed soecadm_termination"));
        assertFalse(Transcript.contains("doappremtermination"));
        // Closing without OK runs nothing and leaves Db with no changes.
        assertTrue(Db.changes().isEmpty());
    }

    @Test
    public void billTerminationUsesItsOwnIdAndSkipsPermissionWithoutAuthOrg() {
        Scenarios.run("termination-bill.json");
        // From the bill, its own id 2 is used and the permission check is skipped. The bill is
        // then refreshed and holds the new explanation.
        assertTrue(Transcript.contains("operation doappremtermination on soecadm_appremreg [2] {skipCheckDataPermission=true}"));
        assertTrue(Transcript.contains("refreshed soecadm_appremreg"));
        assertEquals("人选变更", Db.find("soecadm_appremreg", 2L).getString("terminationexplain"));
    }
}
