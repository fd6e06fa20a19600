/*
 * Tests the appointment and removal record page, which shows track groups and their activities and
 * opens one activity page at a time inside a container. record returns regrec-record.json with new
 * steps, and row returns a data row to edit before the run. shows joins the show and closed lines
 * of Transcript into one string, so the order in which pages open and close can be compared.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class AppRemRecEditPluginTest {

    private static JSONObject record(String steps) {
        JSONObject scenario = Scenarios.load("regrec-record.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    private static JSONObject row(JSONObject scenario, String entity, int index) {
        return scenario.getJSONObject("data").getJSONArray(entity).getJSONObject(index);
    }

    /**
     * The regex drops everything from " (" on, so "show soecadm_rec_dispnooa (InContainer) {...}"
     * becomes "show soecadm_rec_dispnooa".
     */
    private static String shows() {
        return Transcript.lines().stream().filter(l -> l.startsWith("show ") || l.startsWith("closed "))
                .map(l -> l.replaceAll(" \\(.*", "")).collect(Collectors.joining(", "));
    }

    @Test
    public void groupsAndActivitiesOpenTheirPagesOneAtATime() {
        FormView view = Scenarios.run("regrec-record.json").root();
        // Each page closes before the next one opens, and only the last stays open.
        assertEquals("show soecadm_rec_motionpre, closed soecadm_rec_motionpre, show soecadm_rec_demrecpre,"
                + " closed soecadm_rec_demrecpre, show soecadm_rec_invrecord, closed soecadm_rec_invrecord, show soecadm_nodata, closed soecadm_nodata,"
                + " show soecadm_rec_dispnooa", shows());
        // The two preparation pages get the registration id and open by pk in EDIT status, while
        // invrecord and dispnooa get no registration id.
        assertTrue(Transcript.contains("show soecadm_rec_motionpre (InContainer) {openfromrec=soecadm_appremrec, appremregid=3000000001, already_open_edit_page=null} #81 EDIT"));
        assertTrue(Transcript.contains("show soecadm_rec_demrecpre (InContainer) {openfromrec=soecadm_appremrec, appremregid=3000000001, already_open_edit_page=null} #82 EDIT"));
        assertTrue(Transcript.contains("show soecadm_rec_invrecord (InContainer) {openfromrec=soecadm_appremrec, already_open_edit_page=null} #41"));
        assertTrue(Transcript.contains("show soecadm_rec_dispnooa (InContainer) {openfromrec=soecadm_appremrec, already_open_edit_page=null} #91"));
        assertEquals("任用程序", ((Label) view.getControl("grouplabelap1")).getText());
        assertEquals("派遣", ((Label) view.getControl("activelabel2")).getText());
        // Group 1, activity 2 and the page box are shown; group 2, activity 3 and divider 1 are
        // not.
        assertTrue(view.isVisible("flexgroup1") && view.isVisible("flexactive2") && view.isVisible("activitypagebox"));
        assertFalse(view.isVisible("flexgroup2") || view.isVisible("flexactive3") || view.isVisible("flexdivide1"));
        assertTrue(view.isVisible("flexdivide0"));
        // Group 1's cstyles must equal this fixed string, activities 0 and 1 share one style, and
        // activity 2 has a different one.
        assertEquals("eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgYmFja2dyb3VuZDp2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbiAgY29sb3I6I2ZmZiAhaW1wb3J0YW50O1xufVxuJCBpe1xuICBjb2xvcjojZmZmICFpbXBvcnRhbnQ7XG59In0=",
                view.getControlMetadata("flexgroup1").get("cstyles"));
        assertEquals(view.getControlMetadata("flexactive0").get("cstyles"), view.getControlMetadata("flexactive1").get("cstyles"));
        assertFalse(view.getControlMetadata("flexactive2").get("cstyles").equals(view.getControlMetadata("flexactive1").get("cstyles")));
    }

    @Test
    public void missingPreparationAndUnreachedActivityShowNoDataTips() {
        JSONObject scenario = record("[]");
        // With no motion preparation linked, only the no-data page opens, showing nodatatip and
        // flex_nohj without the page box.
        row(scenario, "soecadm_appremreg", 0).remove("motionpre");
        FormView view = Scenarios.run(scenario).root();
        assertEquals("show soecadm_nodata", shows());
        assertTrue(view.isVisible("nodatatip") && view.isVisible("flex_nohj"));
        assertFalse(view.isVisible("flex_nodata") || view.isVisible("activitypagebox"));

        // Clicking activity 1 of group 1 shows flex_nodata in place of flex_nohj.
        view = Scenarios.run(record("[{\"click\": \"flexgroup1\"}, {\"click\": \"flexactive1\"}]")).root();
        assertTrue(view.isVisible("flex_nodata"));
        assertFalse(view.isVisible("flex_nohj"));
    }

    @Test
    public void otherTabSingleActivityAndPublicationPage() {
        JSONObject scenario = record("[{\"click\": \"flexgroup1\"}]");
        // Track 0 is replaced by one with a single activity numbered tabone_other.
        scenario.getJSONObject("data").getJSONArray("soecadm_rectrack").set(0, JSON.parseObject("{\"id\": 71, \"seq\": 1,"
                + " \"trackname\": \"其他\", \"activityentry\": [{\"id\": 711, \"number\": \"tabone_other\", \"tabname\": \"其他材料\"}]}"));
        // Flow node 1 gets activity status 1, and track 1 loses its first activity.
        row(scenario, "wf_flownode", 1).put("activitystatus", "1");
        row(scenario, "soecadm_rectrack", 1).getJSONArray("activityentry").remove(0);
        // A publication row for this registration makes the page open soecadm_rec_pubbat with
        // pubperid 601 and pk 700.
        scenario.getJSONObject("data").put("soecadm_pubper", JSON.parseArray("[{\"id\": 601, \"appremregid\": 3000000001, \"pubbatid\": 700}]"));
        // already_open_edit_page true is passed on to the opened page, which is then set to VIEW.
        scenario.getJSONObject("open").put("params", JSON.parseObject("{\"already_open_edit_page\": true}"));
        FormView view = Scenarios.run(scenario).root();
        assertTrue(Transcript.contains("show soecadm_nodata (InContainer)"));
        assertTrue(Transcript.contains("show soecadm_rec_pubbat (InContainer) {pubperid=601, openfromrec=soecadm_appremrec,"
                + " appremregid=3000000001, already_open_edit_page=true} #700"));
        assertTrue(Transcript.contains("status of soecadm_rec_pubbat: VIEW"));
        assertTrue(view.isVisible("activetab"));
        // Clicking group 0 hides the activity tab and shows the local page box.
        view.click("flexgroup0");
        assertFalse(view.isVisible("activetab"));
        assertTrue(view.isVisible("localpagebox"));
    }

    @Test
    public void dispatchPageFollowsTheBatchMessageSettings() {
        JSONObject scenario = record("[{\"click\": \"flexgroup1\"}, {\"click\": \"flexactive2\"}]");
        // With outmsgoa true the dispoa page opens; turning isoutmsgtmpl off on the same scenario
        // object opens dispbat instead.
        row(scenario, "soecadm_dispbatch", 0).put("outmsgoa", true);
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("show soecadm_rec_dispoa "));
        row(scenario, "soecadm_dispbatch", 0).put("isoutmsgtmpl", false);
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("show soecadm_rec_dispbat "));
    }
}
