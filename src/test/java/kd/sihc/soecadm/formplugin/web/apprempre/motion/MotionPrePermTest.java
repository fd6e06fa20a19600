/*
 * Tests data permission handling for motion preparation: which bills the list shows, when an
 * operation carries the option that skips the data permission check, and opening bills by right.
 * run replaces the open and steps of motionpre-perm.json. SKIP is the option text appended to an
 * operation line when the check is skipped.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class MotionPrePermTest {

    private static final String SKIP = " {skipCheckDataPermission=true}";

    private static Host run(String open, String steps) {
        JSONObject scenario = Scenarios.load("motionpre-perm.json");
        scenario.put("open", JSON.parseObject(open));
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    @Test
    public void listKeepsDraftsOfOthersOutAndWidensTheOrgRule() {
        Scenarios.run("motionpre-perm.json");
        // Bill 2 is left out while bills 1, 3 and 4 are listed; the delete of bill 3 and the save
        // of bill 4 carry the skip option.
        assertTrue(Transcript.contains("list soecadm_motionpre: [1, 3, 4]"));
        assertTrue(Transcript.contains("operation delete on soecadm_motionpre [3]" + SKIP));
        assertTrue(Transcript.contains("operation save on soecadm_motionpre [4]" + SKIP));
    }

    @Test
    public void nestedManagementRangeRuleKeepsTheRulesOtherConditions() {
        JSONObject scenario = Scenarios.load("motionpre-perm.json");
        // The outer billno != DY-003 condition still drops bill 3 alongside the nested authorg
        // condition, so the rule's other condition is kept.
        scenario.put("dataRules", JSON.parseObject("{\"soecadm_motionpre\": {\"property\": \"billno\", \"cp\": \"!=\", \"value\": \"DY-003\","
                + " \"and\": [{\"property\": \"authorityentry.authorg\", \"cp\": \"in\", \"value\": [100]}]}}"));
        scenario.put("steps", JSON.parseArray("[]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("list soecadm_motionpre: [1, 4]"));
    }

    @Test
    public void listOperationOnABillOutsideTheRuleKeepsTheCheck() {
        run("{\"list\": \"soecadm_motionpre\"}", "[{\"select\": [2], \"operation\": \"delete\"}]");
        assertTrue(Transcript.contains("operation delete on soecadm_motionpre [2]"));
        // Deleting bill 2 leaves no skip option anywhere in the transcript.
        assertFalse(Transcript.contains(SKIP));
    }

    @Test
    public void billWithEmptyManagementRangeOpensWithRightOneOutsideTheRuleIsRefusedAndTakesNoSteps() {
        // Opening bill 2 is refused: the root form's parameter loses its right while the top form
        // keeps it, and no save step runs.
        Host host = Scenarios.run("motionpre-right.json");
        assertTrue(Transcript.contains("open of soecadm_motionpre #2 refused: 您没有“动议准备”这条数据的数据权限。"));
        assertFalse(host.root().getFormShowParameter().isHasRight());
        assertTrue(host.top().getFormShowParameter().isHasRight());
        assertFalse(Transcript.contains("operation save"));

        // Bill 3 opens and saves with the check skipped.
        run("{\"form\": \"soecadm_motionpre\", \"pk\": 3}", "[{\"operation\": \"save\"}]");
        assertTrue(Transcript.contains("operation save on soecadm_motionpre [3]" + SKIP));
    }
}
