/*
 * Opens the publish page from regrec-pub.json and checks two results: the status left on the root
 * view and the registration id carried by the save_rec operation on soecadm_pubbat. When the open
 * parameters are emptied, the page stays in EDIT and that id becomes null.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class AppRemRecPubPluginTest {

    @Test
    public void openEditPageGivesViewModeAndSaveCarriesRegistration() {
        Host host = Scenarios.run("regrec-pub.json");
        assertEquals(OperationStatus.VIEW, host.root().getStatus());
        assertTrue(Transcript.contains("operation save_rec on soecadm_pubbat [700] {appremregid=3000000001}"));
    }

    @Test
    public void withoutFlagOrRegistrationTheStatusStaysAndTheVariableIsNull() {
        JSONObject scenario = Scenarios.load("regrec-pub.json");
        // Replacing params with an empty object removes the flag and the registration id together,
        // so this one run covers both missing values.
        scenario.getJSONObject("open").put("params", new JSONObject());
        Host host = Scenarios.run(scenario);
        assertEquals(OperationStatus.EDIT, host.root().getStatus());
        assertTrue(Transcript.contains("operation save_rec on soecadm_pubbat [700] {appremregid=null}"));
    }
}
