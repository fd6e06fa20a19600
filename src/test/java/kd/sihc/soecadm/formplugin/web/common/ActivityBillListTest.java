/*
 * Runs the activity list scenarios and checks the rendered list through the Host's root view and
 * the Transcript log of what the platform was asked to do. Scenarios loads a scenario JSON and
 * replays it, and the assertions then read row counts, column and row lines, operation lines with
 * their options, and the forms that were shown. Each case varies the data, grants, user orgs or
 * steps by editing a loaded scenario object before running it.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class ActivityBillListTest {

    @Test
    public void listFiltersPinsComputesSlaSkipsPermissionAndOpensTheBill() throws Exception {
        Host host = Scenarios.run("activity-list.json");
        assertEquals(2, ((ListView) host.root()).getRows().size());
        assertTrue(Transcript.contains("columns: headsculpture (fixed), fullname (fixed), billno, sla"));
        // The expected overdue figure is the whole days from the row's creation to now, less 5. A
        // row created 12 days before the run would read sla=超期7天. The figure is computed at run
        // time so the assertion holds on any day.
        long overdue = HRDateTimeUtils.dateDiff("dd", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-02"), new Date()) - 5;
        assertTrue(Transcript.contains("row #1: headsculpture=zs.png fullname=张三 billno=GS-001 sla=超期" + overdue + "天"));
        assertTrue(Transcript.contains("operation submit on soecadm_pubper [2] {skipCheckDataPermission=true}"));
        // List.contains on lines() needs an exact line. This proves the submit of rows 1 and 2
        // carries no options, unlike the single-row submit above, which skips the data permission
        // check.
        assertTrue(Transcript.lines().contains("operation submit on soecadm_pubper [1, 2]"));
        assertTrue(Transcript.contains("show soecadm_pubper (MainNewTabPage) #1 EDIT"));
        assertTrue(Transcript.contains("show soecadm_pubper (MainNewTabPage) #2 VIEW"));
    }

    @Test
    public void slaCountsTheDaysLeftOfARunningActivityOnly() {
        JSONObject scenario = Scenarios.load("activity-list.json");
        JSONObject row = scenario.getJSONObject("data").getJSONArray("soecadm_pubper").getJSONObject(0);
        // Setting the first row's creation to today puts it inside the window, so the same 5 from
        // the overdue case shows as days left.
        row.put("createtime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // Dropping the steps limits the run to loading the list.
        scenario.remove("steps");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("billno=GS-001 sla=剩余5天"));
        // The second row gets no SLA text at all; the test name ties SLA to running activities
        // only.
        assertTrue(Transcript.contains("billno=GS-002 sla=null"));
    }

    @Test
    public void hyperlinkWithoutQueryRightOrOutsideTheDataRuleShowsAnError() {
        JSONObject scenario = Scenarios.load("activity-list.json");
        // With the grants removed, the user lacks the query right, so the hyperlink is refused and
        // no bill form opens.
        scenario.remove("grants");
        scenario.put("steps", JSON.parseArray("[{\"hyperlink\": \"billno\", \"select\": [1]}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("error: 无任前公示的“查询”权限，请联系管理员。"));
        assertFalse(Transcript.contains("show soecadm_pubper"));

        scenario = Scenarios.load("activity-list.json");
        // This reload keeps the grants, and row 4 falls outside the user's data rule, which gives
        // the data-rule message instead.
        scenario.put("steps", JSON.parseArray("[{\"hyperlink\": \"billno\", \"select\": [4]}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("error: 不能查看。您没有【任前公示】【查询】的数据规则权限，请联系管理员。"));

        // Moving the user to org 200 puts row 1 outside the rule as well; only the shared message
        // prefix is checked.
        scenario.getJSONObject("user").put("orgs", JSON.parseArray("[200]"));
        scenario.put("steps", JSON.parseArray("[{\"hyperlink\": \"billno\", \"select\": [1]}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("error: 不能查看。"));
        assertFalse(Transcript.contains("show soecadm_pubper"));
    }

    @Test
    public void positionListWidensTheAdminOrgRuleAndSkipsPermissionWithoutAdminOrg() {
        Host host = Scenarios.run("activity-poslist.json");
        assertEquals(2, ((ListView) host.root()).getRows().size());
        assertTrue(Transcript.contains("columns: headsculpture (fixed), fullname (fixed), billno, sla"));
        assertTrue(Transcript.contains("operation submit on soecadm_activitypostpl [2] {skipCheckDataPermission=true}"));
        assertTrue(Transcript.lines().contains("operation submit on soecadm_activitypostpl [1, 2]"));
    }
}
