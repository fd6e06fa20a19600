/*
 * Checks the lookup that limits how many rows may be picked. An OK over the remaining allowance,
 * two here, shows a tip and cancels the close. A later OK within it returns the picked rows to the
 * parent just before the page closes, and the order of the Transcript lines proves this sequence.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class LimitF7SelectCountPluginTest {

    @Test
    public void okOverTheResidueIsRefusedThenWithinItCloses() {
        Scenarios.run("limitf7.json");
        List<String> lines = Transcript.lines();
        assertTrue(lines.contains("tip: 最多可选择2条数据执行。"));
        assertTrue(lines.indexOf("close of hrpi_employee cancelled") < lines.indexOf("closed hrpi_employee"));
        assertEquals("return to parent: [#1, #2]", lines.get(lines.indexOf("closed hrpi_employee") - 1));
    }
}
