/*
 * Checks the view that edits main dispatch information for waiting-dispatch rows, which it
 * receives through open params as waitdisp.base64. Rows are loaded into dispbatchapprem, with the
 * main-post flag derived from each row's registration and per-row field locks. Org, company and
 * position cascade on edit, and the whole edited collection is handed back as the view's return
 * data.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class DispMainInfoViewEditTest {

    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("decision-dispmaininfo.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    /**
     * Returns the array under open.params.waitdisp.base64, the rows the view opens with; editing
     * it changes the loaded grid.
     */
    private static JSONArray rows(JSONObject scenario) {
        return scenario.getJSONObject("open").getJSONObject("params").getJSONObject("waitdisp").getJSONArray("base64");
    }

    @Test
    public void editedRowsGoBackToTheCallerWhole() {
        FormView view = Scenarios.run("decision-dispmaininfo.json").root();
        // Admin orgs for the rows are looked up in one query over ids 101 to 103.
        assertTrue(Transcript.contains("lookup adminorg on haos_adminorghr where [id in (101,102,103)]"));
        DynamicObjectCollection back = (DynamicObjectCollection) view.getReturnData();
        // All three rows come back, including unedited row 0 with its cadre category, probation
        // flag and appointment type.
        assertEquals(3, back.size());
        assertEquals("1", back.get(0).getString("ismainpost"));
        assertEquals(51L, back.get(0).getLong("cadrecategory.id"));
        assertEquals("1", back.get(0).getString("probtionperiod"));
        assertEquals(1102L, back.get(0).getLong("appointtype.id"));
        // the non-standard position brought its org (kept the position), the org its company
        DynamicObject edited = back.get(1);
        assertEquals(103L, edited.getLong("adminorg.id"));
        assertEquals(101L, edited.getLong("company.id"));
        assertEquals(301L, edited.getLong("position.id"));
        assertEquals(401L, edited.getLong("jobgrade.id"));
        // part-time on a main-post change is the main post, and locked
        assertEquals("1", edited.getString("ismainpost"));
        assertFalse(view.isEnabled("ismainpost#1"));
        // The job field is required in this scenario.
        assertTrue(((FieldEdit) view.getControl("job")).isMustInput());
        assertEquals("0", back.get(2).getString("ismainpost"));
    }

    @Test
    public void mainPostComesFromTheRegistrationAndTheLastRowDecidesTheLock() {
        JSONObject scenario = scenario("[]");
        FormView view = Scenarios.run(scenario).root();
        // Row 0 locks its post pattern but leaves cadre category open; the main-post flag is
        // locked on rows 1 and 2, while row 2's post type stays editable.
        assertFalse(view.isEnabled("postpattern#0"));
        assertTrue(view.isEnabled("cadrecategory#0"));
        assertFalse(view.isEnabled("ismainpost#1"));
        assertFalse(view.isEnabled("ismainpost#2"));
        assertTrue(view.isEnabled("postype#2"));

        JSONArray rows = rows(scenario);
        // Removing row 0 and adding three rows for persons 902 and 903 sets up the four main-post
        // cases checked below. Registration 3004 with appremtype "0" is added for the last of
        // them.
        rows.remove(0);
        rows.add(JSON.parseObject("{\"appremper\": 902, \"appremmethod\": \"0\", \"postype\": 1010, \"ismainpost\": \"0\","
                + " \"isacrpersonnel\": \"1\", \"appremid\": 603, \"appremregid\": 3002, \"waitdisp\": 703}"));
        rows.add(JSON.parseObject("{\"appremper\": 903, \"appremmethod\": \"0\", \"postype\": 1010, \"ismainpost\": \"0\","
                + " \"isacrpersonnel\": \"0\", \"appremid\": 604, \"appremregid\": 3003, \"waitdisp\": 704}"));
        rows.add(JSON.parseObject("{\"appremper\": 903, \"appremmethod\": \"0\", \"postype\": 1010, \"ismainpost\": \"0\","
                + " \"isacrpersonnel\": \"0\", \"appremid\": 604, \"appremregid\": 3004, \"waitdisp\": 705}"));
        scenario.getJSONObject("data").getJSONArray("soecadm_appremreg").add(JSON.parseObject("{\"id\": 3004, \"appremtype\": \"0\"}"));
        // isoutmsgtmpl false goes with the tips panel staying hidden in the assertions below.
        scenario.getJSONObject("open").getJSONObject("params").put("isoutmsgtmpl", false);
        view = Scenarios.run(scenario).root();
        DynamicObjectCollection loaded = view.getModel().getEntryEntity("dispbatchapprem");
        // removal of the main post on the same registration / cross-unit / appointment only / nothing removed
        assertEquals("1", loaded.get(0).getString("ismainpost"));
        assertEquals("1", loaded.get(2).getString("ismainpost"));
        assertEquals("0", loaded.get(3).getString("ismainpost"));
        assertNull(loaded.get(4).get("ismainpost"));
        // Row 4 comes last and has no main-post value, and with it last the flag on row 0 is
        // editable.
        assertTrue(view.isEnabled("ismainpost#0"));
        assertFalse(view.isVisible("maininfotips"));
    }

    @Test
    public void anOrgPickCascadesOnlyWithASelectedRowAndDropsThePosition() {
        // An adminorg pick on row 1 with no row selected leaves company 101 and position 301
        // untouched.
        JSONObject scenario = scenario("[{\"set\": \"adminorg\", \"value\": 100, \"row\": 1}]");
        rows(scenario).getJSONObject(1).put("position", 301);
        DynamicObject row = Scenarios.run(scenario).root().getModel().getEntryEntity("dispbatchapprem").get(1);
        assertEquals(101L, row.getLong("company.id"));
        assertEquals(301L, row.getLong("position.id"));

        // Selecting row 1 before the pick lets the cascade run: company becomes 100 and the
        // position is cleared.
        scenario.getJSONArray("steps").add(0, JSON.parseObject("{\"select\": [1], \"entry\": \"dispbatchapprem\"}"));
        row = Scenarios.run(scenario).root().getModel().getEntryEntity("dispbatchapprem").get(1);
        assertEquals(100L, row.getLong("company.id"));
        assertNull(row.get("position"));
    }
}
