/*
 * Exercises the motion bill form through the motion-bill scenario. It checks the participant
 * lookup, the order of save and refresh lines in the transcript, and the form status left
 * afterwards. open keeps the scenario's data but replaces its open target and steps, so the same
 * records can be opened in different ways.
 */
package kd.sihc.soecadm.formplugin.web.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class MotionBillPluginTest {

    private static Host open(String open, String steps) {
        JSONObject scenario = Scenarios.load("motion-bill.json");
        scenario.put("open", JSON.parseObject(open));
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    @Test
    public void pendingBillPicksOnlyEmployeesAndSaveCompleteReloadsItForViewing() {
        Host host = Scenarios.run("motion-bill.json");
        // The participant lookup is limited to users with usertype 1, and only users 10 and 11 are
        // listed.
        assertTrue(Transcript.contains("lookup participant on bos_user where [usertype = '1']"));
        assertTrue(Transcript.contains("list bos_user: [10, 11]"));
        List<String> lines = Transcript.lines();
        // The refresh must come after save_complete on bill 2 and happen exactly once. This leaves
        // the form in VIEW with both participants stored.
        assertTrue(lines.indexOf("operation save_complete on soecadm_motion [2]") < lines.indexOf("refreshed soecadm_motion"));
        assertEquals(1, lines.stream().filter(line -> line.startsWith("refreshed")).count());
        assertEquals(OperationStatus.VIEW, host.root().getStatus());
        assertEquals(2, Db.find("soecadm_motion", 2L).getDynamicObjectCollection("participant").size());

        JSONObject scenario = Scenarios.load("motion-bill.json");
        // A refusal of save_complete, keyed as form/operation, must leave the form editable and
        // skip the refresh.
        scenario.put("refuse", JSON.parseObject("{\"soecadm_motion/save_complete\": \"请填写动议意见。\"}"));
        host = Scenarios.run(scenario);
        assertFalse(Transcript.contains("refreshed soecadm_motion"));
        assertEquals(OperationStatus.EDIT, host.root().getStatus());
    }

    @Test
    public void doneBillOpensReadOnlyAndItsSaveReloadsItUnlessNewOrFromTheRecord() {
        Host host = open("{\"form\": \"soecadm_motion\", \"pk\": 1}", "[]");
        assertEquals(OperationStatus.VIEW, host.root().getStatus());
        assertTrue(Transcript.contains("mutex released: soecadm_motion modify #1"));
        assertTrue(Transcript.contains("caption of soecadm_motion: 动议-张三"));

        host = open("{\"form\": \"soecadm_motion\", \"pk\": 1, \"params\": {\"openfromrec\": \"1\"}}",
            "[{\"set\": \"motionopinion\", \"value\": \"无异议\"}, {\"operation\": \"save\"}]");
        assertTrue(Transcript.contains("mutex released: soecadm_motion modify #1"));
        List<String> lines = Transcript.lines();
        // When the bill is opened from the record, the refresh line comes before the save line,
        // the reverse of the pending bill's order above.
        assertTrue(lines.indexOf("refreshed soecadm_motion") < lines.indexOf("operation save on soecadm_motion [1]"));
        assertEquals(OperationStatus.VIEW, host.root().getStatus());

        // With no pk the form opens as a new bill, and saving it must not refresh.
        open("{\"form\": \"soecadm_motion\"}", "[{\"operation\": \"save\"}]");
        assertFalse(Transcript.contains("refreshed"));
        assertTrue(Transcript.contains("operation save on soecadm_motion"));
    }
}
