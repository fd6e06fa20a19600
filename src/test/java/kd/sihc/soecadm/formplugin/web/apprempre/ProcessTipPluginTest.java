/*
 * Checks that running processtip.json puts the process message into the root form's content field.
 */
package kd.sihc.soecadm.formplugin.web.apprempre;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.sihc.soecadm.testsupport.Scenarios;

public class ProcessTipPluginTest {

    @Test
    public void processInfoShowsInContent() {
        assertEquals("已发起任免流程，请等待审批。", Scenarios.run("processtip.json").root().getModel().getValue("content"));
    }
}
