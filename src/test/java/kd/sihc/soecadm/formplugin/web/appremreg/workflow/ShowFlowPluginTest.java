/*
 * Exercises the appointment flow chart form with the regrec-flow.json scenario. The form pushes
 * chart data to the customcontrolap control, and clicks on chart nodes, buttons and the flow-edit
 * entry either open other forms or report errors. flow loads the scenario and replaces its steps,
 * and row reaches one data record so a test can change statuses, authority entries or grants
 * before running. node builds a custom-control click event whose args carry an activity id and one
 * billId/status pair. Results are read from Transcript lines and from the top form's show
 * parameter.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class ShowFlowPluginTest {

    private static JSONObject flow(String steps) {
        JSONObject scenario = Scenarios.load("regrec-flow.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    private static JSONObject row(JSONObject scenario, String entity, int index) {
        return scenario.getJSONObject("data").getJSONArray(entity).getJSONObject(index);
    }

    private static String node(String activityId, String billId, String status) {
        // The args value is itself JSON text inside the step JSON, so its quotes are escaped
        // twice. For example, node("2001", "12", "complete") yields args {"id": "2001",
        // "nodeInfo": [{"billId": "12", "status": "complete"}]}.
        return "{\"custom\": \"customcontrolap\", \"event\": \"form_clickNode\", \"args\": \"{\\\"id\\\": \\\"" + activityId
                + "\\\", \\\"nodeInfo\\\": [{\\\"billId\\\": \\\"" + billId + "\\\", \\\"status\\\": \\\"" + status + "\\\"}]}\"}";
    }

    /**
     * Counts how many times chart data was sent to customcontrolap.
     */
    private static long chartsPushed() {
        return Transcript.lines().stream().filter(line -> line.startsWith("data to customcontrolap: ")).count();
    }

    @Test
    public void chartNodeClickFlowEditRecordAndConfirm() {
        Scenarios.run("regrec-flow.json");
        // In the default run, node 2001 lists bills 11 and 12 as complete. Clicking opens
        // investigation record 41 in edit mode, flow edit opens as a modal with bill ids 12 and
        // 11, and the chart is pushed a second time.
        assertTrue(Transcript.contains("\"id\":\"2001\",\"name\":\"考察\",\"nodeInfo\":[{\"billId\":\"11\",\"status\":\"complete\"},{\"billId\":\"12\",\"status\":\"complete\"}]"));
        assertTrue(Transcript.contains("appRemRegId=3000000001"));
        assertTrue(Transcript.contains("show soecadm_invrecord (MainNewTabPage) #41 EDIT"));
        assertTrue(Transcript.contains("show soecadm_flowedit (Modal) {billIds=[12, 11], appremregid=3000000001, flowData="));
        assertEquals(2, chartsPushed());
        // Record 61 is opened in view mode and then in edit mode.
        assertTrue(Transcript.lines().contains("show soecadm_appremrec (MainNewTabPage) {appremregid=3000000001} #61 VIEW"));
        assertTrue(Transcript.lines().contains("show soecadm_appremrec (MainNewTabPage) {appremregid=3000000001} #61 EDIT"));
        int size = Transcript.lines().size();
        // The last two lines fix the order: btnok is returned to the parent first, and then the
        // form closes.
        assertEquals("return to parent: btnok", Transcript.lines().get(size - 2));
        assertEquals("closed soecadm_showflow", Transcript.lines().get(size - 1));
    }

    @Test
    public void nodeClickOpensOnlyReachedNodesOfThisRegistration() {
        Host host = Scenarios.run(flow("[" + node("2001", "12", "complete") + "]"));
        BillShowParameter opened = (BillShowParameter) host.top().getFormShowParameter();
        assertEquals("soecadm_invrecord", opened.getFormId());
        assertEquals(41L, opened.getPkId());
        // With no authority entries the opened bill is given right. Adding an authentry with
        // authorg 100 takes that right away.
        assertTrue(opened.isHasRight());

        JSONObject withAuthOrg = flow("[" + node("2001", "12", "complete") + "]");
        row(withAuthOrg, "soecadm_invrecord", 0).put("authentry", JSON.parseArray("[{\"id\": 42, \"authorg\": {\"id\": 100}}]"));
        assertFalse(Scenarios.run(withAuthOrg).top().getFormShowParameter().isHasRight());

        // A willRunning node opens nothing, and neither does a node whose bill 99 is not among
        // this registration's bills.
        Scenarios.run(flow("[" + node("1030", "12", "willRunning") + ", " + node("2001", "99", "complete") + "]"));
        assertFalse(Transcript.contains("show "));

        JSONObject motionTrack = flow("[" + node("2001", "12", "complete") + "]");
        // With openSource motiontrack a node click opens nothing, the caption is set, and
        // floweditap is hidden.
        motionTrack.getJSONObject("open").getJSONObject("params").put("openSource", "motiontrack");
        host = Scenarios.run(motionTrack);
        assertFalse(Transcript.contains("show "));
        assertTrue(Transcript.contains("caption of soecadm_showflow: 查看任免流程"));
        assertFalse(host.root().isVisible("floweditap"));
    }

    @Test
    public void waitNodeOpensItsBillOnlyWhenAllRowsAreGenerated() {
        // A wait node for bill 12 shows a still-generating tip while the soecadm_discdeci record
        // lacks rows. Giving it two perpositionentity rows makes the same click open the bill with
        // pk 51.
        Scenarios.run(flow("[" + node("1020", "12", "wait") + "]"));
        assertTrue(Transcript.contains("tip: 活动单据正在生成中，请稍后再试。"));
        assertFalse(Transcript.contains("show "));

        JSONObject complete = flow("[" + node("1020", "12", "wait") + "]");
        row(complete, "soecadm_discdeci", 0).put("perpositionentity", JSON.parseArray("[{\"id\": 511}, {\"id\": 512}]"));
        assertEquals(51L, ((BillShowParameter) Scenarios.run(complete).top().getFormShowParameter()).getPkId());
    }

    @Test
    public void dispatchAndPublicationNodesOpenTheirLists() {
        // The steps click wait node 1040, close that form, then click complete node 1030 on bill
        // 11. The first click opens the waitdisp list and the second opens publist, both with
        // personId 301, org 100 and the registration id.
        JSONObject scenario = flow("[" + node("1040", "12", "wait") + ", {\"close\": true}, " + node("1030", "11", "complete") + "]");
        // The added soecadm_pubper row ties a publication bill to this registration.
        scenario.getJSONObject("data").put("soecadm_pubper", JSON.parseArray("[{\"id\": 601, \"appremregid\": 3000000001}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("show soecadm_waitdisp (MainNewTabPage) {personId=301, org=100, appremregid=3000000001}"));
        assertTrue(Transcript.contains("show soecadm_publist (MainNewTabPage) {personId=301, org=100, appremregid=3000000001}"));
    }

    @Test
    public void flowEditNeedsRightAndNoCompletedAppointment() {
        JSONObject noGrant = flow("[{\"click\": \"floweditap\"}]");
        // Removing this grant produces the flow-edit rights error.
        noGrant.getJSONArray("grants").remove("soecadm_appremreg/3FM8NNOOUQTJ");
        Scenarios.run(noGrant);
        assertTrue(Transcript.contains("error: 无任免登记的“修改流程”权限，请联系管理员。"));

        JSONObject ruled = flow("[{\"click\": \"floweditap\"}]");
        // A data rule on billno that the registration does not match gives the same rights error.
        ruled.put("dataRules", JSON.parseObject("{\"soecadm_appremreg\": {\"property\": \"billno\", \"cp\": \"=\", \"value\": \"RM-999\"}}"));
        Scenarios.run(ruled);
        assertTrue(Transcript.contains("error: 无任免登记的“修改流程”权限，请联系管理员。"));

        JSONObject done = flow("[{\"click\": \"floweditap\"}]");
        // A second soecadm_apprem row with appremstatus C blocks the flow edit, so no
        // soecadm_flowedit form is shown.
        row(done, "soecadm_apprem", 1).put("appremstatus", "C");
        Scenarios.run(done);
        assertTrue(Transcript.contains("error: 该人员存在任免完成的岗职位，无法修改流程。"));
        assertFalse(Transcript.contains("show soecadm_flowedit"));
    }

    @Test
    public void confirmNeedsRightAndAnActivityInEveryFlow() {
        JSONObject scenario = flow("[{\"click\": \"btnok\"}]");
        for (int i = 3; i < 5; i++) {
            // Sets delstatus "0" on wf_flownode rows 3 and 4. btnok then fails with the
            // one-activity-per-flow error and nothing is returned to the parent.
            row(scenario, "wf_flownode", i).put("delstatus", "0");
        }
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("error: 每个拟任职或拟免职流程，请至少选择一个“任免活动”。"));
        assertFalse(Transcript.contains("return to parent"));

        scenario = flow("[{\"click\": \"btnok\"}]");
        // With all activities intact, removing this grant makes btnok fail with the submit rights
        // error.
        scenario.getJSONArray("grants").remove("soecadm_appremreg/804f6478000000ac");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("error: 无任免登记的“提交”权限，请联系管理员。"));
    }

    @Test
    public void controlsFollowOpenSourceRegistrationAndRecord() {
        JSONObject detail = flow("[]");
        // billDetail, together with a completed registration and record, hides tipfloat,
        // operatepanel and floweditap. It shows preview_rec and hides edit_rec.
        detail.getJSONObject("open").getJSONObject("params").put("openSource", "billDetail");
        row(detail, "soecadm_appremreg", 0).put("appremstatus", "C");
        row(detail, "soecadm_appremrec", 0).put("billstatus", "C");
        FormView view = Scenarios.run(detail).root();
        assertFalse(view.isVisible("tipfloat") || view.isVisible("operatepanel") || view.isVisible("floweditap"));
        assertFalse(view.isVisible("edit_rec"));
        assertTrue(view.isVisible("preview_rec"));

        // The detail scenario object is changed and run again, so each later run keeps the earlier
        // changes. Removing the record grant hides preview_rec, and appremtype "2" hides both
        // record buttons even after the grant is restored.
        detail.getJSONArray("grants").remove("soecadm_appremrec/47150e89000000ac");
        assertFalse(Scenarios.run(detail).root().isVisible("preview_rec"));
        row(detail, "soecadm_appremreg", 0).put("appremtype", "2");
        detail.getJSONArray("grants").add("soecadm_appremrec/47150e89000000ac");
        view = Scenarios.run(detail).root();
        assertFalse(view.isVisible("preview_rec") || view.isVisible("edit_rec"));

        JSONObject list = flow("[]");
        // billList hides btnok, shows floweditap and relabels btncancel.
        list.getJSONObject("open").getJSONObject("params").put("openSource", "billList");
        view = Scenarios.run(list).root();
        assertFalse(view.isVisible("btnok"));
        assertTrue(view.isVisible("floweditap"));
        assertEquals("我知道了", String.valueOf(view.getControlMetadata("btncancel").get("text")));
    }

    @Test
    public void recordButtonsCheckRightsAndStates() {
        JSONObject scenario = flow("[{\"click\": \"preview_rec\"}, {\"click\": \"edit_rec\"}]");
        // Without this grant, preview_rec reports the preview rights error. A record with
        // billstatus C makes edit_rec show the state tip.
        scenario.getJSONArray("grants").remove("soecadm_appremreg/4OB8KXIWOO0B");
        row(scenario, "soecadm_appremrec", 0).put("billstatus", "C");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("error: 无“任免登记单”的“预览纪实表”权限，请联系管理员。"));
        assertTrue(Transcript.contains("tip: 仅单据状态为暂存/待重新提交的单据允许修改。"));

        // no record bill yet
        scenario.getJSONObject("data").put("soecadm_appremrec", JSON.parseArray("[]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 仅单据状态为暂存/待重新提交的单据允许修改。"));

        // Registration status D gives the terminated tip instead, and across these runs the record
        // form is never shown.
        row(scenario, "soecadm_appremreg", 0).put("appremstatus", "D");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 任免单已被终止，无法编辑纪实表。"));
        assertFalse(Transcript.contains("show soecadm_appremrec"));
    }

    @Test
    public void terminatedNodesCarryTheTerminationExplanation() {
        JSONObject scenario = flow("[]");
        row(scenario, "soecadm_appremreg", 0).put("terminationexplain", "人选调整");
        // Marking wf_flownode row 2 as terminate adds the registration's terminationexplain as
        // terminateReason to that entry for bill 12, while another entry for bill 12 stays
        // complete.
        row(scenario, "wf_flownode", 2).put("status", "terminate");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("{\"billId\":\"12\",\"status\":\"terminate\",\"terminateReason\":\"人选调整\"}"));
        assertTrue(Transcript.contains("{\"billId\":\"12\",\"status\":\"complete\"}"));
    }
}
