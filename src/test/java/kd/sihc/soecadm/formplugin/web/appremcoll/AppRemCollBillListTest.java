/*
 * Scenario tests of the collaboration bill list, built on coll-list.json. They cover column
 * pinning, the multi_finish flow with its organisation and cadre-management checks, the
 * temporary-post confirm that adds is_remove, and the date confirm that marks a registration
 * terminated. They also cover the result form on a refused finish and the choice of entry form for
 * the input operation. Tests edit rows of one scenario object and rerun it.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class AppRemCollBillListTest {

    /**
     * Keeps the scenario's data but replaces its steps with the given JSON array text.
     */
    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("coll-list.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    private static JSONArray colls(JSONObject scenario) {
        return scenario.getJSONObject("data").getJSONArray("soecadm_appremcoll");
    }

    /**
     * Runs the file's own steps: the name and portrait columns are pinned first and the close
     * button is hidden. The temporary-post confirm is answered yes, so both finish operations
     * carry is_remove=1. Input then opens soecadm_inpremmain for bill 4, and its save reports
     * success.
     */
    @Test
    public void finishDropsTheTempPostOnYesAndInputReportsTheEntryFormResult() {
        Host host = Scenarios.run("coll-list.json");
        assertTrue(Transcript.contains("columns: headsculpture (fixed), fullname (fixed), fullnumber"));
        assertFalse(host.root().isVisible("tblclose"));
        assertTrue(Transcript.contains("confirm: 新主任职的“任职”实际生效日期与主任职的“免职”实际生效日期相同"));
        assertTrue(Transcript.contains("operation operate_finish on soecadm_appremcoll [1, 3] {is_remove=1}"));
        assertTrue(Transcript.contains("operation not_opt_finish on soecadm_appremcoll [1, 3] {is_remove=1}"));
        // Bill 1's temporary department was dropped, so the reference now reads as 0.
        assertEquals(0L, Db.find("soecadm_appremcoll", 1L).getLong("tdepartment"));
        assertTrue(Transcript.contains("show soecadm_inpremmain (Modal) {id=[4]}"));
        assertTrue(Transcript.contains("success: 保存成功。"));
        // The entry form's save wrote department 21 onto bill 4.
        assertEquals(21L, Db.find("soecadm_appremcoll", 4L).getLong("tdepartment.id"));
    }

    @Test
    public void mixedOrganisationsOrCadreManagementAreRefused() {
        // Giving the third row org 200 triggers the organisation tip, and multi_finish is
        // cancelled.
        JSONObject scenario = scenario("[{\"operation\": \"multi_finish\", \"select\": [1, 4]}]");
        colls(scenario).getJSONObject(2).put("org", 200);
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 仅相同“人事管理组织”的单据允许完成。"));
        assertTrue(Transcript.contains("operation multi_finish cancelled"));

        // With the org restored, setting isacrpersonnel to "0" on that row triggers the
        // cadre-management tip instead, and no finish runs.
        colls(scenario).getJSONObject(2).put("org", 100);
        colls(scenario).getJSONObject(2).put("isacrpersonnel", "0");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 仅相同“干部管理权”的单据允许完成。"));
        assertFalse(Transcript.contains("operation operate_finish"));
    }

    @Test
    public void cancelKeepsTheTempPostAndFinishes() {
        // Cancel at the temporary-post confirm still finishes bills 1 and 3, but without
        // is_remove, so bill 1 keeps department 21.
        Scenarios.run(scenario("[{\"operation\": \"multi_finish\", \"select\": [1, 3]}, {\"confirm\": \"Cancel\"}]"));
        assertTrue(Transcript.contains("operation operate_finish on soecadm_appremcoll [1, 3]"));
        assertFalse(Transcript.contains("is_remove"));
        assertEquals(21L, Db.find("soecadm_appremcoll", 1L).getLong("tdepartment.id"));
    }

    @Test
    public void failedDateCheckAsksThenMarksTheRegistrationTerminatedAndFinishesAfterTheTempPostConfirm() {
        // Bill 9 is already finished for appremper 502 with a later effect date, so finishing bill
        // 4 asks the date confirm. Answering yes sets isterminatereg, and both finish operations
        // run.
        JSONObject scenario = scenario("[{\"operation\": \"multi_finish\", \"select\": [4]}, {\"confirm\": \"Yes\"}]");
        colls(scenario).add(JSON.parseObject("{\"id\": 9, \"status\": \"1\", \"type\": \"1\", \"ismainpost\": \"0\", "
                + "\"effectdate\": \"2024-09-01\", \"appremper\": 502}"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("confirm: “李四”的生效日期早于其已完成任免协作的生效日期2024-09-01"));
        assertTrue(Db.find("soecadm_appremcoll", 4L).getBoolean("isterminatereg"));
        assertTrue(Transcript.contains("operation operate_finish on soecadm_appremcoll [4]"));
        assertTrue(Transcript.contains("operation multi_finish on soecadm_appremcoll [4]"));

        // with the temp-post confirm open the date check waits, and after that finish it does not ask
        colls(scenario).add(JSON.parseObject("{\"id\": 10, \"status\": \"1\", \"type\": \"1\", \"ismainpost\": \"0\", "
                + "\"effectdate\": \"2024-09-01\", \"appremper\": 501}"));
        scenario.put("steps", JSON.parseArray("[{\"operation\": \"multi_finish\", \"select\": [1, 3]}, {\"confirm\": \"Yes\"}]"));
        Scenarios.run(scenario);
        // Counts the confirm lines over the whole run: there is exactly one, answered by the
        // single Yes step.
        assertEquals(1, Transcript.lines().stream().filter(line -> line.startsWith("confirm: ")).count());
        assertTrue(Transcript.contains("operation not_opt_finish on soecadm_appremcoll [1, 3] {is_remove=1}"));
    }

    @Test
    public void refusedFinishListsTheErrorsInTheResultForm() {
        JSONObject scenario = scenario("[{\"operation\": \"multi_finish\", \"select\": [1, 3]}, {\"confirm\": \"Cancel\"}]");
        // The refuse map is keyed by entity/operation. Here it fails operate_finish with the given
        // message for both bills, so the result form counts 2 total, 0 succeeded and 2 failed, and
        // multi_finish does not follow.
        scenario.put("refuse", JSON.parseObject("{\"soecadm_appremcoll/operate_finish\": \"临时职位未维护。\"}"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("show bos_operationresult (Modal) {title=共2张单据，完成成功0张，失败2张。"));
        assertFalse(Transcript.contains("operation multi_finish on"));
    }

    /**
     * Bill 3 alone opens soecadm_inpapp. After the third row's ismainpost becomes "0", bill 4
     * alone opens soecadm_inpremnotmain. Bills 1 and 4 together open soecadm_inputcoll.
     */
    @Test
    public void inputPicksTheEntryFormByCountAndType() {
        JSONObject scenario = scenario("[{\"operation\": \"input\", \"select\": [3]}]");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("show soecadm_inpapp (Modal) {id=[3]}"));

        colls(scenario).getJSONObject(2).put("ismainpost", "0");
        // Returning empty data and then closing produces no success tip.
        scenario.put("steps", JSON.parseArray("[{\"operation\": \"input\", \"select\": [4]}, {\"returnData\": {}}, {\"close\": true}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("show soecadm_inpremnotmain (Modal) {id=[4]}"));
        assertFalse(Transcript.contains("success:"));

        scenario.put("steps", JSON.parseArray("[{\"operation\": \"input\", \"select\": [1, 4]}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("show soecadm_inputcoll (Modal) {id=[1, 4]}"));
    }
}
