/*
 * Runs the registration list scenario and checks that each row's head portrait column holds its
 * employee's photo path, or null where there is none, as with the third row.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class HeadsculptureListPluginTest {

    @Test
    public void eachRowShowsItsEmployeesHeadPortrait() {
        Scenarios.run("reglist-headsculpture.json");
        assertTrue(Transcript.contains("row #1: headsculpture=/photo/e001.png appremper.name=张三"));
        assertTrue(Transcript.contains("row #2: headsculpture=/photo/e002.png appremper.name=李四"));
        assertTrue(Transcript.contains("row #3: headsculpture=null appremper.name=王五"));
    }
}
