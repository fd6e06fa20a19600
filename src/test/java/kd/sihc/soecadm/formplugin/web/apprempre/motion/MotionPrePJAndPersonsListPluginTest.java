/*
 * Checks the persons column that the list builds for each row from the bill's motion type and
 * method: names joined by a full-width comma, a cadre category, org-prefixed positions, and null
 * when the bill has none.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class MotionPrePJAndPersonsListPluginTest {

    @Test
    public void personsColumnIsBuiltPerMotionTypeAndMethod() {
        Scenarios.run("motionpre-persons.json");
        assertTrue(Transcript.contains("row #1: billno=DY-001 motionpjorperson=张三，李四"));
        assertTrue(Transcript.contains("row #2: billno=DY-002 motionpjorperson=中层干部"));
        assertTrue(Transcript.contains("row #3: billno=DY-003 motionpjorperson=总部-财务总监，部门经理"));
        assertTrue(Transcript.contains("row #4: billno=DY-004 motionpjorperson=null"));
    }
}
