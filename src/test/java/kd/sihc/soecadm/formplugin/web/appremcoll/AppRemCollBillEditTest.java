/*
 * Scenario tests of the collaboration bill edit page, built on coll-bill.json. Each test runs the
 * scenario as loaded, or with its steps replaced and its soecadm_appremcoll rows edited. It then
 * checks the opened view, the lines Transcript recorded and the rows Db returns. Some tests rerun
 * one edited scenario object, so edits made for an earlier run are still present in the later run.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class AppRemCollBillEditTest {

    /**
     * Keeps the scenario's data but replaces its steps with the given JSON array text; "[]" runs
     * no action after opening.
     */
    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("coll-bill.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    /**
     * These are the scenario's bill rows, which tests add to or change before running.
     */
    private static JSONArray colls(JSONObject scenario) {
        return scenario.getJSONObject("data").getJSONArray("soecadm_appremcoll");
    }

    /**
     * Runs the file's own steps: the pre-finish check is refused and the confirm is answered yes.
     * Finish then runs on bill 1, the page ends in view status, and the stored bill carries
     * isterminatereg.
     */
    @Test
    public void refusedPreCheckAsksAndYesSavesTheFlagBeforeFinishing() {
        Host host = Scenarios.run("coll-bill.json");
        assertTrue(Transcript.contains("caption of soecadm_appremcoll: 任免协作单-张三"));
        assertTrue(Transcript.contains("confirm: 张三的生效日期早于"));
        assertTrue(Transcript.contains("operation finish on soecadm_appremcoll [1]"));
        assertEquals(OperationStatus.VIEW, host.root().getStatus());
        DynamicObject stored = Db.find("soecadm_appremcoll", 1L);
        assertTrue(stored.getBoolean("isterminatereg"));
        // pattern 2 cleared the position and took the configured job; its single grade and level came with it
        assertNull(stored.get("tposition"));
        assertEquals(62L, stored.getLong("tjob.id"));
        assertEquals(41L, stored.getLong("tjobgrade.id"));
        assertEquals(31L, stored.getLong("tjoblevel.id"));
    }

    /**
     * With no steps, only the opening state is checked: the removal panel is shown, the
     * appointment panel is hidden, the temporary post area is shown, the effect date floor is set
     * and the department is required.
     */
    @Test
    public void openingShowsRemovalPanelTempAreaAndLimitsTheEffectDate() throws Exception {
        Host host = Scenarios.run(scenario("[]"));
        FormView view = host.root();
        assertEquals(OperationStatus.EDIT, view.getStatus());
        assertTrue(view.isVisible("flex_remlbl"));
        assertFalse(view.isVisible("flex_applbl"));
        assertTrue(view.isVisible("flex_tempposition"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-08-01"), ((DateEdit) view.getControl("effectdate")).getMinDate());
        assertTrue(((FieldEdit) view.getControl("tdepartment")).isMustInput());
    }

    @Test
    public void sameDayMainAppointmentHidesTheTempAreaAndFinishedBillOpensReadOnly() {
        JSONObject scenario = scenario("[]");
        // Adds bill 3, a main-post appointment in status "0" for appremper 501; with this bill
        // present, the temporary area is hidden.
        colls(scenario).add(JSON.parseObject("{\"id\": 3, \"status\": \"0\", \"type\": \"1\", \"ismainpost\": \"1\", "
                + "\"effectdate\": \"2024-07-01\", \"appremper\": 501}"));
        assertFalse(Scenarios.run(scenario).root().isVisible("flex_tempposition"));

        // The same scenario then marks the first row finished with department 21, so the page
        // opens read-only and the temporary area shows again.
        colls(scenario).getJSONObject(0).put("status", "1");
        colls(scenario).getJSONObject(0).put("tdepartment", 21);
        FormView view = Scenarios.run(scenario).root();
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertTrue(view.isVisible("flex_tempposition"));
    }

    /**
     * Picking position 71, which lies outside department 21, under pattern 1 writes the position's
     * own department 22 and company 11 back. It also fills the grade and keeps the position
     * required.
     */
    @Test
    public void positionOutsideTheDepartmentWritesItsOrgBackAndIsKept() {
        Host host = Scenarios.run(scenario("[{\"set\": \"tdepartment\", \"value\": 21}, {\"set\": \"tpostpattern\", \"value\": \"1\"},"
                + " {\"set\": \"tposition\", \"value\": 71}]"));
        DynamicObject data = host.root().getModel().getDataEntity();
        assertEquals(71L, data.getLong("tposition.id"));
        assertEquals(22L, data.getLong("tdepartment.id"));
        assertEquals(11L, data.getLong("tcompany.id"));
        assertEquals(41L, data.getLong("tjobgrade.id"));
        // the job has two levels: none is chosen
        assertNull(data.get("tjoblevel"));
        assertTrue(((FieldEdit) host.root().getControl("tposition")).isMustInput());
    }

    @Test
    public void passedPreCheckFinishesAtOnceAndCancelSavesNothing() {
        // Without the refuse entry the pre-check passes, so finish runs without a confirm and the
        // flag stays false.
        JSONObject scenario = scenario("[{\"operation\": \"pre_finish\"}]");
        scenario.remove("refuse");
        Scenarios.run(scenario);
        assertFalse(Transcript.contains("confirm:"));
        assertTrue(Transcript.contains("operation finish on soecadm_appremcoll [1]"));
        assertFalse(Db.find("soecadm_appremcoll", 1L).getBoolean("isterminatereg"));

        // Cancelling the confirm saves nothing. The first run already logged a finish, so this
        // check holds only if each run starts a new transcript.
        Scenarios.run(scenario("[{\"operation\": \"pre_finish\"}, {\"confirm\": \"Cancel\"}]"));
        assertFalse(Transcript.contains("operation finish on"));
        assertTrue(Db.changes().isEmpty());
    }
}
