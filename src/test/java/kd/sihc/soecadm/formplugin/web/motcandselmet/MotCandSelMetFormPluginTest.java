/*
 * Opens the motcandselmet scenario twice: the record it opens by default must come up in VIEW, and
 * the same scenario reopened on pk 2 must stay in EDIT.
 */
package kd.sihc.soecadm.formplugin.web.motcandselmet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.sihc.soecadm.testsupport.Scenarios;

public class MotCandSelMetFormPluginTest {

    @Test
    public void presetRecordIsViewOnlyAndOtherStaysEditable() {
        assertEquals(OperationStatus.VIEW, Scenarios.run("motcandselmet.json").root().getStatus());
        JSONObject other = Scenarios.load("motcandselmet.json");
        other.getJSONObject("open").put("pk", 2);
        assertEquals(OperationStatus.EDIT, Scenarios.run(other).root().getStatus());
    }
}
