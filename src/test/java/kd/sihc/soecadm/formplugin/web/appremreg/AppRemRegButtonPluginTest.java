/*
 * Follows the toolbar operations of the registration bill through the regbill-submit.json and
 * regbill-outside.json scenarios. Presubmit saves the bill and opens the soecadm_showflow confirm.
 * On confirmation it submits the bill and the affairs it raises. After each run the tests read the
 * bill and its generated rows back from Db and check the order and content of Transcript lines.
 * Other cases cover saving an outside person as the bill's own appointee and validation or status
 * checks that cancel presubmit. They also cover closing the confirm without OK, opening from an
 * activity bill, a missing flow scheme, and the batch download and transfer confirm dialogs.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class AppRemRegButtonPluginTest {

    /**
     * Keeps the scenario's data and replaces its steps with the given JSON array.
     */
    private static Host run(JSONObject scenario, String steps) {
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    /**
     * Returns the first soecadm_appremreg row of the scenario data, so edits to it change the bill
     * that opens.
     */
    private static JSONObject bill(JSONObject scenario) {
        return scenario.getJSONObject("data").getJSONArray("soecadm_appremreg").getJSONObject(0);
    }

    @Test
    public void presubmitSavesThenTheConfirmedFlowSubmitsAndRaisesTheAffairs() {
        FormView view = Scenarios.run("regbill-submit.json").root();
        List<String> lines = Transcript.lines();
        // The save, with the data permission check skipped, is expected before the modal flow
        // confirm opens with openSource billSubmit.
        assertTrue(lines.indexOf("operation save on soecadm_appremreg [1] {skipCheckDataPermission=true}")
                < lines.indexOf("show soecadm_showflow (Modal) {appremregid=1, openSource=billSubmit}"));
        assertTrue(Transcript.contains("operation submit on soecadm_appremreg [1]"));
        assertTrue(Transcript.contains("operation submit on soecadm_appremaffairs"));
        assertTrue(Transcript.contains("refreshed soecadm_appremreg"));
        DynamicObject reg = Db.find("soecadm_appremreg", 1L);
        // After the submit, both appremstatus and billstatus hold B.
        assertEquals("B", reg.getString("appremstatus"));
        assertEquals("B", reg.getString("billstatus"));
        // the submitted bill takes the workflow layout
        assertTrue(Transcript.contains("show soecadm_showflow (InContainer) {appremregid=1, openSource=billDetail}"));
        assertTrue(view.isVisible("appremflowflex") && !view.isVisible("aentryentityopflex"));
        // The submit also fills the position name text and two authority rows.
        assertEquals("财务部财务部部长", reg.getString("apositionname"));
        assertEquals(2, reg.getDynamicObjectCollection("authorityentry").size());
        // the save gave the internal person its appointee, whose name is the submitted bill's title
        assertTrue(Transcript.contains("title: 任免登记单-张三"));
        // Type "0" marks the internal person, and it is linked to employee 501.
        assertEquals("0", reg.getDynamicObject("appremper").getString("type"));
        assertEquals(501L, reg.getLong("appremper.employee.id"));
        List<DynamicObject> appRems = Db.rows("soecadm_apprem");
        // Exactly one soecadm_apprem row, of type "1", is generated; the affairs row is submitted
        // (B) with position 301.
        assertEquals(1, appRems.size());
        assertEquals("1", appRems.get(0).getString("appremtype"));
        DynamicObject affairs = Db.rows("soecadm_appremaffairs").get(0);
        assertEquals("B", affairs.getString("billstatus"));
        assertEquals(301L, affairs.getLong("position"));
    }

    @Test
    public void outsidePersonIsSavedAsTheBillsOwnAppointeeAndRenamedOnLaterSaves() {
        Host host = Scenarios.run("regbill-outside.json");
        // The title uses the outside person's name from the scenario; renaming and saving again
        // leaves a single soecs_appremperson row with type "1" and the new name.
        assertTrue(Transcript.contains("title: 任免登记单-外聘专家钱七"));
        host.play(JSON.parseObject("{\"set\": \"outpername\", \"value\": \"钱七\"}"));
        host.play(JSON.parseObject("{\"operation\": \"save\"}"));
        List<DynamicObject> persons = Db.rows("soecs_appremperson");
        assertEquals(1, persons.size());
        assertEquals("1", persons.get(0).getString("type"));
        assertEquals("钱七", persons.get(0).getString("name"));

        // a save refused for the missing phone does not stop the presubmit once the phone is given
        JSONObject scenario = Scenarios.load("regbill-outside.json");
        // The insert at index 10 comes first but does not move index 4, so step 4 becomes a plain
        // save, refused for the missing phone, and the phone is set before the later presubmit.
        JSONArray steps = scenario.getJSONArray("steps");
        steps.add(10, JSON.parseObject("{\"set\": \"telephone\", \"value\": \"13900001111\"}"));
        steps.set(4, JSON.parseObject("{\"operation\": \"save\"}"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 请按要求填写\"手机号\"。"));
        assertTrue(Transcript.contains("title: 任免登记单-外聘专家钱七"));
    }

    @Test
    public void failedValidationShowsItsMessageAndStops() {
        JSONObject scenario = Scenarios.load("regbill-submit.json");
        // Without isacrpersonnel, validation stops the presubmit before any save is logged.
        bill(scenario).remove("isacrpersonnel");
        run(scenario, "[{\"operation\": \"presubmit\"}]");
        assertTrue(Transcript.contains("tip: 请选择“干部管理权”。"));
        assertTrue(Transcript.contains("operation presubmit cancelled"));
        assertFalse(Transcript.contains("operation save"));
    }

    @Test
    public void closingTheFlowConfirmWithoutOkDeletesTheGeneratedAppRems() {
        // Closing the modal flow confirm without OK submits nothing and removes the generated
        // soecadm_apprem rows.
        run(Scenarios.load("regbill-submit.json"), "[{\"operation\": \"presubmit\"}, {\"close\": true}]");
        assertFalse(Transcript.contains("operation submit"));
        assertTrue(Db.rows("soecadm_apprem").isEmpty());
    }

    @Test
    public void openedFromAnActivityBillSubmitsAtOnceWithItsActivityGroups() {
        JSONObject scenario = Scenarios.load("regbill-submit.json");
        // With showFormBy soecadm_discdeci, presubmit skips the confirm and submits at once,
        // creating an activity group instance with scheme 901 and source activity 1020.
        scenario.getJSONObject("open").put("params", JSON.parseObject("{\"showFormBy\": \"soecadm_discdeci\"}"));
        run(scenario, "[{\"operation\": \"presubmit\"}]");
        assertFalse(Transcript.contains("show soecadm_showflow (Modal)"));
        assertTrue(Transcript.contains("operation submit on soecadm_appremreg [1]"));
        DynamicObject groupIns = Db.rows("soecadm_activitygroupins").get(0);
        assertEquals(901L, groupIns.getLong("scheme"));
        assertEquals(1020L, groupIns.getLong("souactivity"));
    }

    @Test
    public void withoutAMatchingFlowSchemeNoConfirmOpens() {
        JSONObject scenario = Scenarios.load("regbill-submit.json");
        // Without soecadm_activityscheme rows, no flow matches, so an error is shown and the flow
        // form never opens.
        scenario.getJSONObject("data").remove("soecadm_activityscheme");
        run(scenario, "[{\"operation\": \"presubmit\"}]");
        assertTrue(Transcript.contains("error: 未匹配到任免流程，请联系管理员配置流程方案。"));
        assertFalse(Transcript.contains("soecadm_showflow"));
    }

    @Test
    public void anEmployeeWhoLeftCannotBePresubmitted() {
        JSONObject scenario = Scenarios.load("regbill-submit.json");
        // businessstatus "0" on the employee marks them as having left, which cancels the
        // presubmit with an error.
        scenario.getJSONObject("data").getJSONArray("hrpi_employee").getJSONObject(0).put("businessstatus", "0");
        run(scenario, "[{\"operation\": \"presubmit\"}]");
        assertTrue(Transcript.contains("error: 该人员已离职,无法提交任免登记。"));
        assertTrue(Transcript.contains("operation presubmit cancelled"));
    }

    @Test
    public void saveWithoutThePersonIsRefusedAndBlocksTheNextPresubmit() {
        JSONObject scenario = Scenarios.load("regbill-submit.json");
        // persource "1" selects an outside person; with a name but no phone the save is refused,
        // and the presubmit that follows is cancelled too.
        bill(scenario).put("persource", "1");
        bill(scenario).put("outpername", "王五");
        run(scenario, "[{\"operation\": \"save\"}, {\"operation\": \"presubmit\"}]");
        assertTrue(Transcript.contains("tip: 请按要求填写\"手机号\"。"));
        assertTrue(Transcript.contains("operation save cancelled"));
        assertTrue(Transcript.contains("operation presubmit cancelled"));
    }

    @Test
    public void attachmentDownloadAndConfirmedTransferRefresh() {
        JSONObject scenario = Scenarios.load("regbill-submit.json");
        scenario.getJSONObject("data").put("soecs_appremperson", JSON.parseArray("[{\"id\": 701, \"name\": \"张三\"}]"));
        bill(scenario).put("appremper", 701);
        // attbchdl opens the batch download form with the bill id, and confirmtran opens the
        // transfer confirm with id 1.
        Host host = run(scenario, "[{\"operation\": \"attbchdl\"}, {\"close\": true}, {\"operation\": \"confirmtran\"}]");
        assertTrue(Transcript.contains("show soecadm_attbchdl_fm (Modal) {appremregids=1}"));
        assertTrue(Transcript.contains("show soecadm_confirmtra (Modal) {id=1}"));
        // Setting confirmtran to true on the root's show parameter before closing the dialog makes
        // the close report success and refresh the bill.
        host.root().getFormShowParameter().setCustomParam("confirmtran", "true");
        host.play(JSON.parseObject("{\"close\": true}"));
        assertTrue(Transcript.contains("success: 确认调动成功。"));
        assertTrue(Transcript.contains("refreshed soecadm_appremreg"));
    }
}
