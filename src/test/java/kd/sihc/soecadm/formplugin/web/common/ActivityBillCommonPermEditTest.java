/*
 * Runs activity-perm.json on bill 2 and again on bill 1, and checks whether the save operation
 * carries skipCheckDataPermission.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class ActivityBillCommonPermEditTest {

    @Test
    public void onlyABillWithoutAuthorityOrgSkipsTheDataPermissionCheck() {
        Scenarios.run("activity-perm.json");
        assertTrue(Transcript.contains("operation save on soecadm_pubper [2] {skipCheckDataPermission=true}"));

        JSONObject scenario = Scenarios.load("activity-perm.json");
        // Switching the opened pk to 1 gives a save with no options, so the data permission check
        // is kept.
        scenario.getJSONObject("open").put("pk", 1);
        Scenarios.run(scenario);
        assertTrue(Transcript.lines().contains("operation save on soecadm_pubper [1]"));
    }
}
