/*
 * Tests the democratic evaluation bill form. The template lookup is limited, and switching the
 * external evaluator or the real-or-anonymous setting asks for confirmation once and clears
 * dependent data. Anonymous accounts and passwords are generated from the account settings. Cases
 * run demeval-bill.json with their own steps or edited bill fields, then inspect the root model,
 * panel visibility and the number of confirm lines.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class DemEvalBillPluginTest {

    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("demeval-bill.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    /**
     * Counts confirmation prompts in the Transcript, which shows that a switch does not ask more
     * than once.
     */
    private static long confirms() {
        return Transcript.lines().stream().filter(line -> line.startsWith("confirm:")).count();
    }

    @Test
    public void lookupIsLimitedAndSwitchingAsksOnceThenAccountsComeFromTheConfig() {
        Host host = Scenarios.run("demeval-bill.json");
        IDataModel model = host.root().getModel();
        assertTrue(Transcript.contains("list soeem_evaltemp: [901]"));
        assertEquals(2L, confirms());
        assertEquals("0", model.getValue("setexternaleval"));
        assertEquals("2", model.getValue("realorcryptonym"));
        // Switching to mode 2 with no external evaluators cleared the employees of the real-name
        // row and the outside evaluator entry.
        assertNull(model.getEntryEntity("evalrealentry").get(0).get("employees"));
        assertTrue(model.getEntryEntity("outpelentry").isEmpty());
        assertEquals("1", model.getValue("anonmode"));
        // Three accounts are made. The last gets number 3 after the MZ prefix and an 8-character
        // password that holds at least one digit and one letter.
        assertEquals(3, model.getEntryEntity("anonentry").size());
        DynamicObject last = model.getEntryEntity("anonentry").get(2);
        assertEquals("MZ003", last.getString("accountanon"));
        assertTrue(last.getString("passwordanon").matches("(?=.*[0-9])(?=.*[A-Za-z])[0-9A-Za-z]{8}"));
        assertTrue(host.root().isVisible("flexpanelap"));
        assertFalse(host.root().isVisible("evaluator"));
    }

    @Test
    public void cancelPutsTheModeBackWithoutAskingTwiceAndYesClearsTheExternalEvaluators() {
        // Cancel on the mode switch restores mode 1 and keeps the employees; Yes on the external
        // switch clears the outside evaluators.
        Host host = Scenarios.run(scenario("[{\"set\": \"realorcryptonym\", \"value\": \"2\"}, {\"confirm\": \"Cancel\"},"
                + " {\"set\": \"setexternaleval\", \"value\": \"0\"}, {\"confirm\": \"Yes\"}]"));
        IDataModel model = host.root().getModel();
        // Two switches give two prompts, so restoring the mode after Cancel does not raise a third
        // one.
        assertEquals(2L, confirms());
        assertTrue(Transcript.contains("confirm: 切换不需要外部评价者后"));
        assertEquals("1", model.getValue("realorcryptonym"));
        assertEquals(1, model.getEntryEntity("evalrealentry").get(0).getDynamicObjectCollection("employees").size());
        assertTrue(model.getEntryEntity("outpelentry").isEmpty());
        assertFalse(host.root().isVisible("extevaluatorap"));
        assertTrue(host.root().isVisible("setinner"));
    }

    @Test
    public void regeneratingReadsTheBillsFieldsAndAMissingCountFails() {
        JSONObject scenario = scenario("[{\"operation\": \"generateaccount\"}]");
        JSONObject bill = scenario.getJSONObject("data").getJSONArray("soecadm_demeval").getJSONObject(0);
        bill.put("anonentry", JSON.parseArray("[{\"accountanon\": \"OLD1\"}]"));
        // With prefix NM, 2 number digits, 6-digit passwords and letters off, the first account
        // becomes NM01 and passwords are six digits only. The old OLD1 row is replaced by three
        // new rows.
        bill.putAll(JSON.parseObject("{\"accountletter\": \"NM\", \"accountnumdigit\": 2, \"pwdnumdigit\": 6, \"pwdletter\": false}"));
        Host host = Scenarios.run(scenario);
        IDataModel model = host.root().getModel();
        assertEquals(3, model.getEntryEntity("anonentry").size());
        assertEquals("NM01", model.getEntryEntity("anonentry").get(0).getString("accountanon"));
        assertTrue(model.getEntryEntity("anonentry").get(0).getString("passwordanon").matches("[0-9]{6}"));

        // Without evaluatornummax, generation fails with a tip, and the existing OLD1 row is kept
        // as it was.
        bill.remove("evaluatornummax");
        host = Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 生成账号失败。"));
        assertEquals("OLD1", host.root().getModel().getEntryEntity("anonentry").get(0).getString("accountanon"));
    }
}
