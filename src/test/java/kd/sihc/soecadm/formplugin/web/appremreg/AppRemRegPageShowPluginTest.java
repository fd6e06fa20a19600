/*
 * Checks which panels, fields and labels of the registration bill are visible, enabled or required
 * when it opens. The result depends on billstatus, appremtype, persource and isacrpersonnel. The
 * first test runs regbill-open.json as a new bill. The others load the same scenario, swap in one
 * bill row and person 701, and open it by pk in VIEW or EDIT with no steps. A submitted bill (B)
 * gets the workflow layout, the flow chart in a container and a title with the person's name,
 * while a draft (A) gets neither the chart nor the title.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class AppRemRegPageShowPluginTest {

    /** The job's scenario with its bill replaced and opened by pk, without steps. */
    private static Host openBill(String bill, String status) {
        // The bill JSON is wrapped in an array so it becomes the only soecadm_appremreg row.
        JSONObject scenario = Scenarios.load("regbill-open.json");
        scenario.getJSONObject("data").put("soecadm_appremreg", JSON.parseArray("[" + bill + "]"));
        scenario.getJSONObject("data").put("soecs_appremperson", JSON.parseArray("[{\"id\": 701, \"name\": \"张三\"}]"));
        scenario.put("open", JSON.parseObject("{\"form\": \"soecadm_appremreg\", \"pk\": 1, \"status\": \"" + status + "\"}"));
        scenario.remove("steps");
        return Scenarios.run(scenario);
    }

    @Test
    public void newBillGetsTheDraftLayoutAndTheCadreFileGoesToTheClient() {
        FormView bill = Scenarios.run("regbill-open.json").root();
        // the refused licence check shows nothing: the first effect is the step's
        assertEquals("client cadrefile.v = [801, 张三, E501]", Transcript.lines().get(1));
        // Each of these is hidden on a new bill; the key is passed as the assertion message, so a
        // failure names the control.
        for (String key : new String[] {"isacrpersonnel", "outperpanelap", "appremflowflex", "prodismissalflex",
                "propositionflex", "viewinfoflex", "billinfoflex", "bar_refresh", "initiatelab"}) {
            assertFalse(key, bill.isVisible(key));
        }
        assertTrue(bill.isVisible("appremtype"));
        assertTrue(bill.isVisible("emptypromptflex"));
        // No title line is logged for a new bill.
        assertFalse(Transcript.contains("title:"));
    }

    @Test
    public void submittedBillGetsTheWorkflowLayoutTitleAndEmbeddedChart() {
        Host host = openBill("{\"id\": 1, \"billstatus\": \"B\", \"appremtype\": \"0\", \"appremper\": 701, \"pcompany\": 100,"
                + " \"ppostpattern\": \"1\", \"mpostpattern\": \"2\", \"createtime\": \"2024-03-01 09:30:00\","
                + " \"centryentity\": [{\"id\": 31, \"corg\": 100}]}", "VIEW");
        FormView bill = host.root();
        assertTrue(Transcript.contains("show soecadm_showflow (InContainer) {appremregid=1, openSource=billDetail}"));
        // The embedded chart does not become the top view: host.top() is still the bill.
        assertSame(bill, host.top());
        assertTrue(Transcript.contains("title: 任免登记单-张三"));
        for (String key : new String[] {"appremflowflex", "viewinfoflex", "billinfoflex", "bar_refresh", "changepositionflex",
                "prodismissalflex", "propositionflex", "penpositionflex", "pposition", "mobilizeflex", "mjob"}) {
            assertTrue(key, bill.isVisible(key));
        }
        for (String key : new String[] {"emptypromptflex", "currentinfoflex", "bar_presubmit", "aentryentityopflex", "pstposition", "pjob", "mposition"}) {
            assertFalse(key, bill.isVisible(key));
        }
        // The appremflex panel is disabled on the submitted bill.
        assertFalse(bill.isEnabled("appremflex"));
        assertEquals("2024-03-01 09:30:00", ((Label) bill.getControl("createtimelabel")).getText());
        // The row has no modify time, so modifytimelabel is empty, while createtimelabel shows
        // createtime as stored.
        assertEquals("", ((Label) bill.getControl("modifytimelabel")).getText());
    }

    @Test
    public void crossUnitManagedBillHidesTheChangePanelAndAppointmentOnlyHidesThePendingPost() {
        // With isacrpersonnel "1" and appremtype "1", the change, pending post and mobilize panels
        // are all hidden.
        FormView bill = openBill("{\"id\": 1, \"billstatus\": \"B\", \"appremtype\": \"1\", \"isacrpersonnel\": \"1\", \"appremper\": 701,"
                + " \"pcompany\": 100, \"ppostpattern\": \"1\", \"centryentity\": [{\"id\": 31}]}", "EDIT").root();
        assertFalse(bill.isVisible("changepositionflex"));
        assertFalse(bill.isVisible("penpositionflex"));
        assertFalse(bill.isVisible("mobilizeflex"));
    }

    @Test
    public void draftRulesFollowTheTypeAndThePersonSource() {
        // appremtype "2" shows the dismissal panel and not the proposition panel; persource "1"
        // shows the outside-person panel and hides isacrpersonnel, which is then not required
        // either.
        FormView bill = openBill("{\"id\": 1, \"billstatus\": \"A\", \"appremtype\": \"2\", \"persource\": \"1\"}", "EDIT").root();
        assertTrue(bill.isVisible("prodismissalflex"));
        assertFalse(bill.isVisible("propositionflex"));
        assertFalse(bill.isVisible("isacrpersonnel"));
        assertFalse(((FieldEdit) bill.getControl("isacrpersonnel")).isMustInput());
        assertTrue(bill.isVisible("outperpanelap"));
        assertFalse(bill.isVisible("emptypromptflex"));
        assertTrue(bill.isVisible("billinfoflex"));
        assertFalse(bill.isVisible("bar_refresh"));
        assertFalse(Transcript.contains("soecadm_showflow"));
    }
}
