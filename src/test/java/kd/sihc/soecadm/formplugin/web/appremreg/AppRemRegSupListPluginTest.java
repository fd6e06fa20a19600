/*
 * Plays reglist-sup.json against the registration list. It checks which form a billno hyperlink or
 * the addrecord operation opens, and in which status, from the show lines in Transcript.
 * Individual tests change the scenario's grants or a bill's appremstatus to show when the
 * supplement form is chosen over the ordinary bill form.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class AppRemRegSupListPluginTest {

    @Test
    public void addedRecordOpensSupplementAndAddRecordStopsAtLicence() {
        // Under the default steps, record 1 opens the supplement form in EDIT, and addrecord ends
        // at the certificate prompt with prompttype exceed. The supplement form is shown exactly
        // once.
        Scenarios.run("reglist-sup.json");
        assertTrue(Transcript.contains("show soecadm_appremreg_sup (MainNewTabPage) #1 EDIT"));
        assertTrue(Transcript.contains("operation addrecord on soecadm_appremreg []"));
        assertTrue(Transcript.contains("show soebs_certprompt (Modal) {prompttype=exceed}"));
        assertEquals(1, Transcript.lines().stream().filter(line -> line.startsWith("show soecadm_appremreg_sup")).count());
    }

    @Test
    public void supplementOpensReadOnlyWithoutEditPermissionAndOtherRecordsKeepTheDefault() {
        JSONObject scenario = Scenarios.load("reglist-sup.json");
        // With grants removed, record 1 opens the supplement in VIEW. After it is closed, record 2
        // opens the ordinary form in EDIT, and host.top confirms that form is topmost.
        scenario.remove("grants");
        scenario.put("steps", JSON.parseArray("[{\"hyperlink\": \"billno\", \"select\": [1]}, {\"close\": true},"
                + " {\"hyperlink\": \"billno\", \"select\": [2]}]"));
        Host host = Scenarios.run(scenario);
        assertTrue(Transcript.contains("show soecadm_appremreg_sup (MainNewTabPage) #1 VIEW"));
        assertTrue(Transcript.contains("show soecadm_appremreg (MainNewTabPage) #2 EDIT"));
        assertEquals("soecadm_appremreg", host.top().getFormId());
    }

    @Test
    public void addedRecordPastWaitingKeepsTheDefault() {
        JSONObject scenario = Scenarios.load("reglist-sup.json");
        // With appremstatus C on the first record, the supplement form is never mentioned. The
        // ordinary form opens in EDIT instead.
        scenario.getJSONObject("data").getJSONArray("soecadm_appremreg").getJSONObject(0).put("appremstatus", "C");
        scenario.put("steps", JSON.parseArray("[{\"hyperlink\": \"billno\", \"select\": [1]}]"));
        Scenarios.run(scenario);
        assertFalse(Transcript.contains("soecadm_appremreg_sup"));
        assertTrue(Transcript.contains("show soecadm_appremreg (MainNewTabPage) #1 EDIT"));
    }
}
