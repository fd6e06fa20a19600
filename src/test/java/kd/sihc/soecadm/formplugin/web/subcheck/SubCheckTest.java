/*
 * Covers the file review list and bill through the talk-subcheck scenario. It checks the
 * conclusion text the list shows, the batch dialog the list opens, and the bill's status and lock
 * after completion or refusal. scenario swaps in steps on the loaded data, and refuse entries
 * keyed as form/operation make an operation fail.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class SubCheckTest {

    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("talk-subcheck.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    @Test
    public void listPackagesEntersAndOpensTheBillWhichCompletesReadOnly() {
        Host host = Scenarios.run("talk-subcheck.json");
        // conobssplice is expected to join two parts with a full-width semicolon.
        assertTrue(Transcript.contains("row #2: billno=DASH-002 fullname=周八 activitystatus=0 conobssplice=影响任免；出生日期存疑"));
        // The batch dialog receives the selected ids joined by commas in subcheck_id.
        assertTrue(Transcript.contains("show soecadm_subcheckbatch (Modal) {entitynum=soecadm_reviewfile, subcheck_id=1,2}"));
        assertTrue(Transcript.contains("caption of soecadm_subcheckbatch: 档案审核"));
        assertTrue(Transcript.contains("caption of soecadm_reviewfile: 档案审核-孙七"));
        assertTrue(Transcript.contains("lookup verifier on bos_user where [usertype = '1']"));
        assertEquals("不影响任免；档案材料完整", Db.find("soecadm_reviewfile", 1L).getString("conobssplice"));
        assertTrue(Transcript.contains("mutex released: soecadm_reviewfile modify #1"));
        FormView bill = host.top();
        // The bill's page id is the list's page id followed by the entity name and the record id.
        assertEquals(host.root().getPageId() + "soecadm_reviewfile1", bill.getPageId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
    }

    @Test
    public void refusalsNameThePersonAndKeepTheBillEditable() {
        JSONObject scenario = scenario("[{\"select\": [2], \"operation\": \"arcver\"}, {\"select\": [1], \"hyperlink\": \"billno\"},"
                + " {\"operation\": \"completeverifiy\"}]");
        scenario.put("refuse", JSON.parseObject("{\"soecadm_reviewfile/arcver\": \"DASH-002：核查已录入。\","
                + " \"soecadm_reviewfile/completeverifiy\": \"核查结论必填。\"}"));
        Host host = Scenarios.run(scenario);
        // A refused arcver names the bill by billno and by person, opens no dialog and releases no
        // lock. The refused completion keeps the bill editable.
        assertTrue(Transcript.contains("operation result: failed: DASH-002：核查已录入。; 周八：核查已录入。"));
        assertFalse(Transcript.contains("show soecadm_subcheckbatch"));
        assertFalse(Transcript.contains("mutex released"));
        assertEquals(OperationStatus.EDIT, host.top().getStatus());
    }

    @Test
    public void billOpenedFromTheRecordReadsTheActivityEntity() {
        JSONObject scenario = scenario("[]");
        // Opened as soecadm_rec_reviewfile from the record, the lock is still taken on
        // soecadm_reviewfile, and the form stays editable.
        scenario.put("open", JSON.parseObject("{\"form\": \"soecadm_rec_reviewfile\", \"pk\": 3, \"params\": {\"openfromrec\": \"soecadm_appremrec\"}}"));
        Host host = Scenarios.run(scenario);
        assertTrue(Transcript.contains("mutex released: soecadm_reviewfile modify #3"));
        assertTrue(Transcript.contains("caption of soecadm_rec_reviewfile: 档案审核-吴九"));
        assertEquals(OperationStatus.EDIT, host.root().getStatus());
    }
}
