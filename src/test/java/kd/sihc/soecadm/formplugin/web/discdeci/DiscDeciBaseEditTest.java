/*
 * Checks the discussion-decision bill form by playing scenarios over decision-bill.json and
 * inspecting the form and the stored record 51. The default run covers the caption, meeting-date
 * and head-count validations, the filtered position lookup, and finishing. Finishing stores the
 * edited person rows as a tenure entry with the latest decision, switches the form to VIEW and
 * opens the send-message dialog. Other tests edit the first soecadm_discdeci record or the
 * registration data to reach the other open states and field cascades.
 */
package kd.sihc.soecadm.formplugin.web.discdeci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Transcript;

public class DiscDeciBaseEditTest {

    /**
     * Keeps the scenario data and replaces only its steps, so each test scripts its own edits.
     */
    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("decision-bill.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    /**
     * Returns the first soecadm_discdeci record of the scenario data; changing it changes the bill
     * the form opens with.
     */
    private static JSONObject bill(JSONObject scenario) {
        return scenario.getJSONObject("data").getJSONArray("soecadm_discdeci").getJSONObject(0);
    }

    @Test
    public void editedPersonRowsGoIntoTheTenureOnFinishWithTheLatestDecision() {
        FormView view = Scenarios.run("decision-bill.json").root();
        assertTrue(Transcript.contains("caption of soecadm_discdeci: 讨论决定-张三"));
        assertTrue(Transcript.contains("error: 会议日期与历史会议日期重复。"));
        assertTrue(Transcript.contains("error: 应到人数必须大于或等于实到人数。"));
        assertTrue(Transcript.contains("error: 实到人数必须大于或等于同意人数和不同意人数的总和。"));
        // The position lookup is restricted both to orgs 101, 102 and 103 and to org 102.
        assertTrue(Transcript.contains("lookup naposition on hbpm_positionhr where [adminorg in (101,102,103), adminorg = 102]"));
        DynamicObject stored = Db.find("soecadm_discdeci", 51L);
        DynamicObject tenure = stored.getDynamicObjectCollection("perpositionentity").get(0);
        // the non-standard position brought its own org, the org its company; one grade fits, two levels do not
        assertEquals(301L, tenure.getLong("position.id"));
        assertEquals(103L, tenure.getLong("adminorg.id"));
        assertEquals(101L, tenure.getLong("company.id"));
        assertEquals(401L, tenure.getLong("jobgrade.id"));
        assertNull(tenure.get("joblevel"));
        assertEquals("1", tenure.getString("postpattern"));
        // The bill's final decision is the latest meeting decision, and activitystatus "2" is what
        // finishing leaves on the stored record.
        assertEquals("同意", stored.getString("finaldecision"));
        assertEquals("2", stored.getString("activitystatus"));
        DynamicObject meeting = stored.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(8, meeting.getInt("agreenum"));
        // An agree count of 8 with disagreenum still empty shows that blank vote counts are stored
        // as null, not as zero.
        assertNull(meeting.get("disagreenum"));
        assertEquals(OperationStatus.VIEW, view.getStatus());
        // After finishing, the send-message dialog opens modally with the finished bill's id.
        assertTrue(Transcript.contains("show soecadm_discdecisendmsg (Modal) {discdeciids=[51]}"));
    }

    @Test
    public void openStatusAndLayoutFollowTheRecord() {
        JSONObject scenario = scenario("[]");
        FormView view = Scenarios.run(scenario).root();
        assertEquals(OperationStatus.EDIT, view.getStatus());
        // The meeting entry opens with a single row, whose delete label is hidden.
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
        assertFalse(view.isVisible("lbl_delete#0"));
        assertFalse(view.isVisible("najob"));
        assertTrue(view.isVisible("naposition"));
        // method 0 opens post type and main post, except on the first row while a main post is removed
        assertFalse(view.isEnabled("naappointtype#0"));
        assertFalse(view.isEnabled("napostype#0"));

        // Activity status "1", post pattern "2" and an empty naentryentity make the form open
        // read-only and release the modify mutex on record 51. The job field is then shown instead
        // of position, and flexpanelap12 is hidden.
        bill(scenario).put("activitystatus", "1");
        bill(scenario).put("apostpattern", "2");
        bill(scenario).put("naentryentity", JSON.parseArray("[]"));
        view = Scenarios.run(scenario).root();
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertTrue(Transcript.contains("mutex released: soecadm_discdeci modify #51"));
        assertTrue(view.isVisible("najob"));
        assertFalse(view.isVisible("naposition"));
        assertFalse(view.isVisible("flexpanelap12"));

        // The openfromrec parameter reopens the same finished-state record in EDIT.
        scenario.getJSONObject("open").put("params", JSON.parseObject("{\"openfromrec\": \"1\"}"));
        assertEquals(OperationStatus.EDIT, Scenarios.run(scenario).root().getStatus());
    }

    @Test
    public void dueBelowTheVotesIsClearedAndTheSaveRightAfterIsHeldBack() {
        // Due 10 is below 6 + 3 + 2 = 11 votes, so the error appears and the last value entered,
        // deferrednum, is cleared. The save right after is cancelled, and the stored disagreenum
        // of 3 shows a later save went through.
        FormView view = Scenarios.run(scenario("[{\"set\": \"duenum\", \"value\": 10, \"row\": 0},"
                + " {\"set\": \"agreenum\", \"value\": 6, \"row\": 0}, {\"set\": \"disagreenum\", \"value\": 3, \"row\": 0},"
                + " {\"set\": \"deferrednum\", \"value\": 2, \"row\": 0}, {\"operation\": \"save\"}, {\"operation\": \"save\"}]")).root();
        assertTrue(Transcript.contains("error: 应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。"));
        assertNull(view.getModel().getValue("deferrednum", 0));
        assertTrue(Transcript.contains("operation save cancelled"));
        assertEquals(3, Db.find("soecadm_discdeci", 51L).getDynamicObjectCollection("entryentity").get(0).getInt("disagreenum"));
    }

    @Test
    public void patternSwitchClearsThePostButKeepsTheMainPostWhileItIsRemoved() {
        // Switching the pattern to "2" clears the row's org and company but keeps post type 1010
        // and the main-post flag "1".
        DynamicObject row = Scenarios.run(scenario("[{\"set\": \"apostpattern\", \"value\": \"2\"}]")).root()
                .getModel().getEntryEntity("naentryentity").get(0);
        assertNull(row.get("naorg"));
        assertNull(row.get("nacompany"));
        assertEquals(1010L, row.getLong("napostype.id"));
        assertEquals("1", row.getString("isnamainpost"));

        JSONObject scenario = scenario("[{\"set\": \"napostype\", \"value\": 1020, \"row\": 0}, {\"set\": \"naorg\", \"value\": 103, \"row\": 0},"
                + " {\"set\": \"naposition\", \"value\": 301, \"row\": 0}, {\"set\": \"naorg\", \"value\": 102, \"row\": 0}]");
        // Position change type "1" on the registration feeds the main-post rule for the part-time
        // post type 1020 set in the steps.
        scenario.getJSONObject("data").getJSONArray("soecadm_appremreg").getJSONObject(0).put("positionchangetype", "1");
        row = Scenarios.run(scenario).root().getModel().getEntryEntity("naentryentity").get(0);
        // part-time without a main-post change is not the main post
        assertEquals("0", row.getString("isnamainpost"));
        assertEquals(101L, row.getLong("nacompany.id"));
        // a manual org change drops the position
        assertNull(row.get("naposition"));
    }
}
