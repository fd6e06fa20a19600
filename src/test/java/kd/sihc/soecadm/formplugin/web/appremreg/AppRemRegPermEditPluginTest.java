/*
 * Drives the registration edit form through JSON scenarios. It checks, from the recorded
 * Transcript, when an operation on soecadm_appremreg is sent with skipCheckDataPermission=true.
 * The run helper loads reglist-permedit.json, replaces its open parameters, data rule and steps,
 * then plays the scenario.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class AppRemRegPermEditPluginTest {

    /**
     * The Transcript adds this suffix after an operation's id list when the permission check is
     * skipped. The leading space is kept because the assertions concatenate it straight after the
     * closing bracket.
     */
    private static final String SKIP = " {skipCheckDataPermission=true}";

    /**
     * open is the JSON of the form's open parameters. A null rule removes dataRules from the
     * scenario, so no data rule applies to the bill; otherwise the rule is wrapped under the
     * soecadm_appremreg key.
     */
    private static void run(String open, String rule, String steps) {
        JSONObject scenario = Scenarios.load("reglist-permedit.json");
        scenario.put("open", JSON.parseObject(open));
        if (rule != null) {
            scenario.put("dataRules", JSON.parseObject("{\"soecadm_appremreg\": " + rule + "}"));
        } else {
            scenario.remove("dataRules");
        }
        scenario.put("steps", JSON.parseArray(steps));
        Scenarios.run(scenario);
    }

    @Test
    public void savedBillOutsideTheRulePassesOnlyForSubmit() {
        Scenarios.run("reglist-permedit.json");
        // The audit line is matched exactly with lines().contains, so it passes only when nothing
        // follows the ids. Submit on the same bill carries the suffix.
        assertTrue(Transcript.lines().contains("operation audit on soecadm_appremreg [2]"));
        assertTrue(Transcript.contains("operation submit on soecadm_appremreg [2]" + SKIP));
    }

    @Test
    public void savedBillWithMethodZeroPassesEveryOperation() {
        run("{\"form\": \"soecadm_appremreg\", \"pk\": 3, \"hasRight\": true}",
                "{\"property\": \"authorityentry.authorg\", \"cp\": \"in\", \"value\": [100]}", "[{\"operation\": \"audit\"}]");
        assertTrue(Transcript.contains("operation audit on soecadm_appremreg [3]" + SKIP));
    }

    @Test
    public void unsavedBillIsJudgedInMemory() {
        String rule = "{\"property\": \"authorityentry.authorg\", \"cp\": \"in\", \"value\": [100]}";
        // In the first run the unsaved bill's authorg is 100, inside the in [100] rule, so the
        // suffix appears. In the second run it is 200, and the audit line appears without the
        // suffix.
        run("{\"form\": \"soecadm_appremreg\"}", rule,
                "[{\"init\": {\"appremper\": 501, \"appremmethod\": \"1\", \"authorityentry\": [{\"authorg\": 100}]}}, {\"operation\": \"audit\"}]");
        assertTrue(Transcript.contains(SKIP));
        run("{\"form\": \"soecadm_appremreg\"}", rule,
                "[{\"init\": {\"appremper\": 501, \"appremmethod\": \"1\", \"authorityentry\": [{\"authorg\": 200}]}}, {\"operation\": \"audit\"}]");
        assertTrue(Transcript.contains("operation audit on soecadm_appremreg"));
        assertFalse(Transcript.contains(SKIP));
    }

    @Test
    public void nestedAuthOrgRuleIsWidenedInPlace() {
        String rule = "{\"property\": \"org\", \"cp\": \"in\", \"value\": [200],"
                + " \"and\": [{\"property\": \"authorityentry.authorg\", \"cp\": \"in\", \"value\": [100]}]}";
        // Both bills are read against the same rule, whose authorg condition sits inside the and
        // clause. Bill 3 gets the suffix and bill 2 does not.
        run("{\"form\": \"soecadm_appremreg\", \"pk\": 3, \"hasRight\": true}", rule, "[{\"operation\": \"audit\"}]");
        assertTrue(Transcript.contains("operation audit on soecadm_appremreg [3]" + SKIP));
        run("{\"form\": \"soecadm_appremreg\", \"pk\": 2, \"hasRight\": true}", rule, "[{\"operation\": \"audit\"}]");
        assertFalse(Transcript.contains(SKIP));
    }

    @Test
    public void withoutRuleOnlyASavedBillSkips() {
        run("{\"form\": \"soecadm_appremreg\", \"pk\": 2}", null, "[{\"operation\": \"audit\"}]");
        assertTrue(Transcript.contains("operation audit on soecadm_appremreg [2]" + SKIP));
        // With no rule, saved bill 2 skips the check. A new bill with only appremper set does not.
        run("{\"form\": \"soecadm_appremreg\"}", null, "[{\"init\": {\"appremper\": 501}}, {\"operation\": \"audit\"}]");
        assertFalse(Transcript.contains(SKIP));
    }
}
