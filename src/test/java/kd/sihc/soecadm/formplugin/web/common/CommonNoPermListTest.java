/*
 * Checks the shared no-permission list: it shows no rows as a normal list, but all rows, two here,
 * when it serves as a lookup.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.mvc.list.ListView;
import kd.sihc.soecadm.testsupport.Scenarios;

public class CommonNoPermListTest {

    @Test
    public void normalListShowsNothingAndLookupShowsAll() {
        assertEquals(0, ((ListView) Scenarios.run("noperm-list.json").root()).getRows().size());
        assertEquals(2, ((ListView) Scenarios.run("noperm-lookup.json").root()).getRows().size());
    }
}
