/*
 * Tests the motion preparation list: bill number links, delete and new, opening for viewing
 * without the modify right, refusals by data rule or org, and the 200-row delete limit. run starts
 * from motionpre-list.json, replaces the data rules when given, drops grants when grant is false,
 * and sets the steps.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Transcript;

public class MotionPreListPluginTest {

    /**
     * A null dataRules keeps the scenario's own rules.
     */
    private static void run(String dataRules, boolean grant, String steps) {
        JSONObject scenario = Scenarios.load("motionpre-list.json");
        if (dataRules != null) {
            scenario.put("dataRules", JSON.parseObject(dataRules));
        }
        if (!grant) {
            scenario.remove("grants");
        }
        scenario.put("steps", JSON.parseArray(steps));
        Scenarios.run(scenario);
    }

    @Test
    public void linksOpenDoneMotionsAsViewOthersAsBillAndNewMeetsTheLicence() {
        Scenarios.run("motionpre-list.json");
        // Bill 1 opens as the view form with billId as a parameter, while bill 2 opens as the bill
        // itself in EDIT status.
        assertTrue(Transcript.contains("show soecadm_motionpre_view (MainNewTabPage) {billId=1}"));
        assertTrue(Transcript.contains("caption of soecadm_motionpre_view: 动议-DY-001"));
        assertTrue(Transcript.contains("show soecadm_motionpre (MainNewTabPage) #2 EDIT"));
        assertTrue(Transcript.contains("operation delete on soecadm_motionpre [1, 2]"));
        // New shows the exceed prompt and is then cancelled.
        assertTrue(Transcript.contains("show soebs_certprompt (Modal) {prompttype=exceed}"));
        assertTrue(Transcript.contains("operation new cancelled"));
    }

    @Test
    public void withoutModifyRightTheBillOpensForViewing() {
        run(null, false, "[{\"select\": [2], \"hyperlink\": \"billno\"}]");
        assertTrue(Transcript.contains("show soecadm_motionpre (MainNewTabPage) #2 VIEW"));
    }

    @Test
    public void rightsRefusedOrBillGoneShowAnErrorAndOpenNothing() {
        // The rule limits authorg to 110. The list still shows bills 1 and 2, but opening bill 1
        // is refused with an error and no view opens.
        run("{\"soecadm_motionpre\": {\"property\": \"authorityentry.authorg\", \"cp\": \"in\", \"value\": [110]}}", true,
                "[{\"select\": [1], \"hyperlink\": \"billno\"}]");
        assertTrue(Transcript.contains("list soecadm_motionpre: [1, 2]"));
        assertTrue(Transcript.contains("error: 不能查看。您没有【动议准备】【查询】的数据规则权限，请联系管理员。"));
        assertFalse(Transcript.contains("show soecadm_motionpre_view"));

        JSONObject scenario = Scenarios.load("motionpre-list.json");
        // Limiting the user's orgs to 110 makes opening bill 2 fail with the shorter error.
        scenario.getJSONObject("user").put("orgs", JSON.parseArray("[110]"));
        scenario.put("steps", JSON.parseArray("[{\"select\": [2], \"hyperlink\": \"billno\"}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("error: 不能查看。"));
        assertFalse(Transcript.contains("show soecadm_motionpre (MainNewTabPage)"));
    }

    @Test
    public void deleteOfMoreThan200RowsIsCancelled() {
        // 201 keys, one more than the limit of 200 named in the tip.
        List<Integer> pks = new ArrayList<>();
        for (int pk = 1; pk <= 201; pk++) {
            pks.add(pk);
        }
        run(null, true, "[{\"select\": " + pks + ", \"operation\": \"delete\"}]");
        assertTrue(Transcript.contains("tip: 最多可选择200条数据执行。"));
        assertTrue(Transcript.contains("operation delete cancelled"));
        // Bill 1 is still in Db, so the cancelled delete removed nothing.
        assertNotNull(Db.find("soecadm_motionpre", 1L));
    }
}
