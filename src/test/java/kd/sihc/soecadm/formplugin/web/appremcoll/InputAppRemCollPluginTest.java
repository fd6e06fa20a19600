/*
 * Scenario tests of the batch entry form for bills 1, 3 and 4, built on coll-input.json. Finish
 * asks the date confirm, runs operate_finish with the grid values in date_map, hands a
 * multi_finish result to the parent, uploads attachments and closes the form. Save runs the same
 * way. The temporary-post grid follows the effect dates and the post pattern, and the lookups are
 * filtered by the values already chosen.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class InputAppRemCollPluginTest {

    /**
     * Keeps the scenario's data but replaces its steps with the given JSON array text.
     */
    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("coll-input.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    /**
     * The file's own steps answer the date confirm yes. Bill 1 is then marked terminated and takes
     * the grid's effect date, department 21 and job 62, while bill 4 is not marked and gets one
     * attachment.
     */
    @Test
    public void confirmedDateCheckFinishesTheRecordsWithTheGridValues() {
        Scenarios.run("coll-input.json");
        assertTrue(Transcript.contains("confirm: “张三”的生效日期早于其已完成任免协作的生效日期2024-08-01"));
        assertTrue(Transcript.contains("operation operate_finish on soecadm_appremcoll [1, 3, 4] {date_map="));
        assertTrue(Transcript.contains("return to parent: {operationResult=success, operateName=完成, operateKey=multi_finish}"));
        assertTrue(Transcript.contains("attachments uploaded to soecadm_appremcoll #4 attachmentpanel: 1"));
        assertTrue(Transcript.contains("closed soecadm_inputcoll"));
        DynamicObject removal = Db.find("soecadm_appremcoll", 1L);
        assertTrue(removal.getBoolean("isterminatereg"));
        assertFalse(Db.find("soecadm_appremcoll", 4L).getBoolean("isterminatereg"));
        // Transcript.show renders the date as the text compared here.
        assertEquals("2024-07-15", Transcript.show(removal.getDate("effectdate")));
        assertEquals(21L, removal.getLong("tdepartment.id"));
        assertEquals(62L, removal.getLong("tjob.id"));
    }

    /**
     * The main grid holds all three bills; the temporary grid starts with one row, for bill 4.
     */
    @Test
    public void tempRowsFollowTheEffectDates() {
        Host host = Scenarios.run(scenario("[]"));
        FormView view = host.root();
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
        DynamicObjectCollection temp = view.getModel().getEntryEntity("tentryentity");
        // 张三's removal has a new main post on the same day: only 李四 needs a temporary post
        assertEquals(1, temp.size());
        assertEquals(4L, temp.get(0).getLong("tid"));

        // The default date is copied into the second row's effect date.
        host.play(JSON.parseObject("{\"set\": \"defeffectdate\", \"value\": \"2024-07-20\"}"));
        assertEquals("2024-07-20", Transcript.show(view.getModel().getValue("effectdate", 1)));
        // the appointment moved with it: still the same day
        assertEquals(1, view.getModel().getEntryEntity("tentryentity").size());
        // Moving that row's own date apart adds a second temporary row.
        host.play(JSON.parseObject("{\"set\": \"effectdate\", \"value\": \"2024-07-15\", \"row\": 1}"));
        assertEquals(2, view.getModel().getEntryEntity("tentryentity").size());
        // Pattern "2" on temporary row 0 disables its position and enables its job; cells are
        // addressed as field#row.
        host.play(JSON.parseObject("{\"set\": \"tpostpattern\", \"value\": \"2\", \"row\": 0}"));
        assertFalse(view.isEnabled("tposition#0"));
        assertTrue(view.isEnabled("tjob#0"));
        // a cleared pattern names no field
        host.play(JSON.parseObject("{\"set\": \"tpostpattern\", \"value\": null, \"row\": 0}"));
        assertTrue(view.isEnabled("tjob#0"));
    }

    @Test
    public void lookupsAreNarrowedByAuthorityDepartmentAndJob() {
        // The steps set pattern 2, pick department 21 in its lookup, open and close the position
        // lookup, and then open the job level lookup; the recorded filters follow those choices.
        Scenarios.run(scenario("[{\"set\": \"tpostpattern\", \"value\": \"2\", \"row\": 0}, {\"lookup\": \"tdepartment\", \"row\": 0},"
                + " {\"pick\": [21]}, {\"lookup\": \"tposition\", \"row\": 0}, {\"close\": true}, {\"lookup\": \"tjoblevel\", \"row\": 0}]"));
        assertTrue(Transcript.contains("lookup tdepartment on haos_adminorghr where [id in (21)]"));
        // The position lookup is filtered both to the allowed orgs and to the picked department
        // 21, and the job level lookup to id 31.
        assertTrue(Transcript.contains("lookup tposition on hbpm_positionhr where [adminorg in (21), adminorg = 21]"));
        assertTrue(Transcript.contains("lookup tjoblevel on hbjm_joblevelhr where [id in (31)]"));
    }

    /**
     * Cancel at the date confirm cancels finish before any record is touched.
     */
    @Test
    public void cancelledDateCheckStopsTheFinish() {
        Scenarios.run(scenario("[{\"operation\": \"finish\"}, {\"confirm\": \"Cancel\"}]"));
        assertTrue(Transcript.contains("operation finish cancelled"));
        assertFalse(Transcript.contains("operate_finish"));
        assertTrue(Db.changes().isEmpty());
    }

    /**
     * With operate_finish refused, the result form counts 3 total, 0 succeeded and 3 failed.
     * Nothing is handed on as multi_finish, and the form stays open.
     */
    @Test
    public void refusedFinishKeepsTheFormOpenAndSkipsTheFinish() {
        JSONObject scenario = scenario("[{\"operation\": \"finish\"}, {\"confirm\": \"Yes\"}]");
        scenario.put("refuse", JSON.parseObject("{\"soecadm_appremcoll/operate_finish\": \"临时职位未维护。\"}"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("show bos_operationresult (Modal) {title=共3张单据，完成成功0张，失败3张。"));
        assertFalse(Transcript.contains("multi_finish"));
        assertFalse(Transcript.contains("closed soecadm_inputcoll"));
    }

    /**
     * The batch number typed into row 2 ends up on bill 4, so grid rows map to bills in the order
     * 1, 3, 4; save runs on all three bills, and the form closes.
     */
    @Test
    public void saveRunsSaveOnTheRecords() {
        Scenarios.run(scenario("[{\"set\": \"dispbatchnumber\", \"value\": \"干任〔2024〕8号\", \"row\": 2}, {\"operation\": \"save\"}]"));
        assertTrue(Transcript.contains("operation save on soecadm_appremcoll [1, 3, 4] {date_map="));
        assertEquals("干任〔2024〕8号", Db.find("soecadm_appremcoll", 4L).getString("dispbatchnumber"));
        assertTrue(Transcript.contains("closed soecadm_inputcoll"));
    }
}
