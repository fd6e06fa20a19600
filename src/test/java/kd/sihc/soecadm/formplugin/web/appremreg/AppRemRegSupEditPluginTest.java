/*
 * Exercises the supplementary registration form by playing regsup-supplement.json with replaced
 * steps. Each test then reads the live FormView model, the Transcript lines and the rows stored in
 * Db. The tests cover the full save-and-submit path and how the rentryentity, aentryentity and
 * ientryentity grids refill as appremtype and apostpattern change. They also cover row locking by
 * isappjob, the leave supplement, the licence prompt, the person lookup filter, presubmit
 * validation and the origin fallback. A Host is returned where later set steps must act on the
 * same view.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.hr.metadata.edit.EmployeeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class AppRemRegSupEditPluginTest {

    /**
     * Returns the Host so a test can call play on it for follow-up steps against the form already
     * open.
     */
    private static Host run(String steps) {
        JSONObject scenario = Scenarios.load("regsup-supplement.json");
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    /**
     * Reads one field across every row of an entry grid. Base-data values are reduced to their
     * primary key so assertions compare plain ids, and other values are returned as they are. An
     * empty grid gives an empty list.
     */
    private static List<Object> column(FormView view, String entry, String field) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        return rows.stream().map(row -> row.get(field) instanceof DynamicObject
                ? ((DynamicObject) row.get(field)).getPkValue() : row.get(field)).collect(Collectors.toList());
    }

    @Test
    public void supplementIsValidatedSavedAndSubmitted() {
        Scenarios.run("regsup-supplement.json");
        // The employee lookup must filter on both the chosen id and hired status.
        assertTrue(Transcript.contains("lookup employee on hrpi_employee where [id in (501), hrpi_empentrel.laborrelstatus.ishired = '1']"));
        assertTrue(Transcript.contains("tip: 确认拟任职后，请填写"));
        assertTrue(Transcript.contains("error: 请至少选择一个拟免职信息。"));
        assertTrue(Transcript.contains("operation save on soecadm_appremreg [1]"));
        assertTrue(Transcript.contains("show soecadm_appremreg (InCurrentForm) {isSucess=1}"));
        // The save step assigned pk 1. Order in centryentity matters: index 0 holds position 301
        // marked as main post ("1"), and index 1 holds 303 marked "0".
        DynamicObject saved = Db.find("soecadm_appremreg", 1L);
        assertEquals("SOECADM_APPREMREG-0001", saved.getString("billno"));
        assertEquals("1", saved.getString("ispersubmit"));
        assertEquals(1, saved.getDynamicObjectCollection("aentryentity").size());
        DynamicObjectCollection summary = saved.getDynamicObjectCollection("centryentity");
        assertEquals(2, summary.size());
        assertEquals(301L, summary.get(0).getLong("cposition"));
        assertEquals("1", summary.get(0).getString("iscmainpost"));
        assertEquals(303L, summary.get(1).getLong("cposition"));
        assertEquals("0", summary.get(1).getString("iscmainpost"));
    }

    @Test
    public void gridsFollowTheTypeAndThePostPattern() {
        // With pattern 1 and type 0, rentryentity and ientryentity get the same three relation
        // ids, and aentryentity gets positions 301 and 302. Only row 0 has a cadre category, and
        // row 1 has appointment type 701.
        Host host = run("[{\"init\": {\"apostpattern\": \"1\"}}, {\"set\": \"appremtype\", \"value\": \"0\"}]");
        FormView view = host.root();
        assertEquals(java.util.Arrays.asList(2001L, 2002L, 2004L), column(view, "rentryentity", "rempposorgrelid"));
        assertEquals(java.util.Arrays.asList(301L, 302L), column(view, "aentryentity", "aposition"));
        assertEquals(601L, column(view, "aentryentity", "acadrecategory").get(0));
        assertNull(column(view, "aentryentity", "acadrecategory").get(1));
        assertEquals(701L, column(view, "aentryentity", "aappointtype").get(1));
        assertEquals(java.util.Arrays.asList(2001L, 2002L, 2004L), column(view, "ientryentity", "iempposorgrelid"));
        // The combo offers only the pattern values 1 and 2.
        List<String> options = ((ComboEdit) view.getControl("apostpattern")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("1", "2"), options);

        // Each set acts on the state left by the previous one. Pattern 2 reduces aentryentity to
        // one job row, 402. Type 1 then empties rentryentity. Type 2 empties aentryentity and
        // clears appremmethod.
        host.play(JSON.parseObject("{\"set\": \"apostpattern\", \"value\": \"2\"}"));
        assertEquals(java.util.Arrays.asList(402L), column(view, "aentryentity", "ajob"));
        host.play(JSON.parseObject("{\"set\": \"appremtype\", \"value\": \"1\"}"));
        assertTrue(view.getModel().getEntryEntity("rentryentity").isEmpty());
        host.play(JSON.parseObject("{\"set\": \"appremtype\", \"value\": \"2\"}"));
        assertTrue(view.getModel().getEntryEntity("aentryentity").isEmpty());
        assertNull(view.getModel().getValue("appremmethod"));
    }

    @Test
    public void appointmentFlagLocksTheRowAndMovesItOutOfTheOrigin() {
        // After rows 0 and 1 are flagged, row 1's appointment type becomes editable. ientryentity
        // loses 2001 and keeps 2002 and 2004.
        Host host = run("[{\"init\": {\"apostpattern\": \"1\"}}, {\"set\": \"appremtype\", \"value\": \"0\"},"
                + " {\"set\": \"isappjob\", \"value\": \"1\", \"row\": 0}, {\"set\": \"isappjob\", \"value\": \"1\", \"row\": 1}]");
        FormView view = host.root();
        assertTrue(view.isEnabled("aappointtype#1"));
        assertEquals(java.util.Arrays.asList(2002L, 2004L), column(view, "ientryentity", "iempposorgrelid"));
        // Unflagging row 1 disables and clears its appointment type. Row 0's type 701 and row 1's
        // position 302 stay.
        host.play(JSON.parseObject("{\"set\": \"isappjob\", \"value\": \"0\", \"row\": 1}"));
        assertFalse(view.isEnabled("aappointtype#1"));
        assertNull(view.getModel().getValue("aappointtype", 1));
        assertEquals(701L, column(view, "aentryentity", "aappointtype").get(0));
        assertEquals(302L, column(view, "aentryentity", "aposition").get(1));
    }

    @Test
    public void leaveSupplementClearsThePeopleAndRequiresTheLeaver() {
        // Turning on isleaveaddrecord clears employee, quiteperson and rentryentity, and makes
        // quiteperson mandatory.
        Host host = run("[{\"init\": {\"apostpattern\": \"1\"}}, {\"set\": \"appremtype\", \"value\": \"0\"},"
                + " {\"set\": \"isleaveaddrecord\", \"value\": true}]");
        FormView view = host.root();
        assertNull(view.getModel().getValue("employee"));
        assertNull(view.getModel().getValue("quiteperson"));
        assertTrue(view.getModel().getEntryEntity("rentryentity").isEmpty());
        assertTrue(((EmployeeEdit) view.getControl("quiteperson")).isMustInput());
    }

    @Test
    public void newPersonMeetsTheLicenceCheckWhichRefuses() {
        // Choosing person 502 opens the soebs_certprompt modal captioned for the person choice,
        // and employee stays empty.
        Host host = run("[{\"set\": \"quiteperson\", \"value\": 502}]");
        assertTrue(Transcript.contains("show soebs_certprompt (Modal)"));
        assertTrue(Transcript.contains("caption of soebs_certprompt: 选择待任免人员"));
        assertNull(host.root().getModel().getValue("employee"));
    }

    @Test
    public void appointmentTypeLookupDropsTheCadreFilter() {
        // With appremtype 1, the quiteperson lookup filters only on hired status, and the list
        // shown holds employee 501.
        run("[{\"init\": {\"appremtype\": \"1\"}}, {\"lookup\": \"quiteperson\"}]");
        assertTrue(Transcript.contains("lookup quiteperson on hrpi_employee where [hrpi_empentrel.laborrelstatus.ishired = '1']"));
        assertTrue(Transcript.contains("list hrpi_employee: [501]"));
    }

    @Test
    public void appointmentTypeNeedsOneAppointedRow() {
        // presubmit with no appointed row reports the error, and no save operation is ever logged.
        run("[{\"init\": {\"apostpattern\": \"1\"}}, {\"set\": \"appremtype\", \"value\": \"1\"}, {\"operation\": \"presubmit\"}]");
        assertTrue(Transcript.contains("error: 请至少选择一个拟任职信息。"));
        assertFalse(Transcript.contains("operation save"));
    }

    @Test
    public void nonCadreOriginFallsBackToTheLatestEndedFullTimePost() {
        // With no hrpi_appointremoverel data, the origin rows come from hrpi_empposorgrel. Of the
        // two rows with businessstatus 2 and postype 1010, 1102 has the later enddate and is kept
        // over 1101. 1103, with no enddate and businessstatus 1, is also kept.
        JSONObject scenario = Scenarios.load("regsup-supplement.json");
        JSONObject data = scenario.getJSONObject("data");
        data.remove("hrpi_appointremoverel");
        data.put("hrpi_empposorgrel", JSON.parseArray("["
                + "{\"id\": 1101, \"employee\": 501, \"company\": 100, \"adminorg\": 110, \"position\": 301, \"postype\": 1010,"
                + " \"startdate\": \"2015-01-01\", \"enddate\": \"2018-12-31\", \"businessstatus\": \"2\"},"
                + "{\"id\": 1102, \"employee\": 501, \"company\": 100, \"adminorg\": 110, \"position\": 303, \"postype\": 1010,"
                + " \"startdate\": \"2019-01-01\", \"enddate\": \"2020-12-31\", \"businessstatus\": \"2\"},"
                + "{\"id\": 1103, \"employee\": 501, \"company\": 100, \"adminorg\": 120, \"position\": 302, \"postype\": 1020,"
                + " \"startdate\": \"2021-01-01\", \"businessstatus\": \"1\"}]"));
        scenario.put("steps", JSON.parseArray("[{\"set\": \"appremtype\", \"value\": \"0\"}]"));
        Host host = Scenarios.run(scenario);
        assertEquals(java.util.Arrays.asList(1102L, 1103L), column(host.root(), "ientryentity", "iempposorgrelid"));
    }
}
