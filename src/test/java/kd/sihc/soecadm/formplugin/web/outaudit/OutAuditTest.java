/*
 * Checks the exit audit list, its entry dialogs and its bill through the talk-outaudit scenario,
 * mostly by searching Transcript. scenario keeps the loaded data and swaps in custom steps. A
 * refuse map keyed as form/operation makes an operation fail, so the refused path can be checked.
 */
package kd.sihc.soecadm.formplugin.web.outaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class OutAuditTest {

    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("talk-outaudit.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    @Test
    public void entryDialogsHandTheirDataToTheListAndTheBillOpensReadOnly() {
        Scenarios.run("talk-outaudit.json");
        // single_compl must receive the dialog's data serialized under inpoutaudit, together with
        // an empty pop_attachment_data list.
        assertTrue(Transcript.contains("operation single_compl on soecadm_outaudit [1] {inpoutaudit=serialized {percategory=A, "
                + "auditleader=null, convopersonentry=[{inconvoperson=#201 张三, empposorgrel=#301}], outauditid=1, outdate=2024-05-31, "
                + "auditenddate=2024-06-20, opinion=无重大问题, feedback=已完成整改, jconvoperson=张三}, "
                + "pop_attachment_data=[]}"));
        // closing the dialog refreshes the list
        List<String> lines = Transcript.lines();
        assertTrue(lines.get(lines.indexOf("closed soecadm_outaudit_single") + 1).startsWith("list soecadm_outaudit: "));
        assertTrue(Transcript.contains("list soecadm_outaudit: [1, 5]"));
        assertTrue(Transcript.contains("show soecadm_attach (Modal) {info={\"attachKey\":\"attachmentpanel\",\"entityNumber\":\"soecadm_outaudit\",\"id\":5,"));
        // multi_save must cover records 2 and 5 in one call.
        assertTrue(Transcript.contains("operation multi_save on soecadm_outaudit [2, 5] {inpoutaudit=serialized"));
        assertTrue(Transcript.contains("closed soecadm_outaudit_multi"));
        // The bill opened in the scenario must release its modify mutex on record 4 and set its
        // caption.
        assertTrue(Transcript.contains("mutex released: soecadm_outaudit modify #4"));
        assertTrue(Transcript.contains("caption of soecadm_outaudit: 离任审计-郑十"));
    }

    @Test
    public void userWithAllOrganisationsMayAddRecords() {
        JSONObject scenario = scenario("[{\"select\": [2, 3], \"operation\": \"inpoutaudit\"},"
                + " {\"item\": \"btn_add\", \"toolbar\": \"toolbar_operation\"}]");
        // Without the user's orgs entry, the run must still list records 1 and 5 after btn_add.
        scenario.getJSONObject("user").remove("orgs");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("list soecadm_outaudit: [1, 5]"));
    }

    @Test
    public void billSwitchesToViewOnlyAfterASuccessfulCompletion() {
        JSONObject scenario = scenario("[{\"operation\": \"auditcompl\"}]");
        scenario.put("open", JSON.parseObject("{\"form\": \"soecadm_outaudit\", \"pk\": 1}"));
        scenario.put("refuse", JSON.parseObject("{\"soecadm_outaudit/auditcompl\": \"审计意见必填。\"}"));
        Host host = Scenarios.run(scenario);
        // A refused auditcompl must keep the bill editable and skip the refresh. The same scenario
        // without the refusal ends in VIEW.
        assertEquals(OperationStatus.EDIT, host.root().getStatus());
        assertFalse(Transcript.contains("refreshed"));

        scenario.remove("refuse");
        assertEquals(OperationStatus.VIEW, Scenarios.run(scenario).root().getStatus());
    }
}
