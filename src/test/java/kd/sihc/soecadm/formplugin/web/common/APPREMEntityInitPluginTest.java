/*
 * Checks how an activity bill from activity-entry.json fills its entries on load.
 * perpositionentity rows become appointment rows in aentryentity or removal rows in rentryentity.
 * The panels and the position or job fields are shown according to which rows exist and their
 * postpattern.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;

public class APPREMEntityInitPluginTest {

    @Test
    public void perPositionRowsSplitIntoAppointmentAndRemovalRows() {
        FormView bill = Scenarios.run("activity-entry.json").root();
        // One appointment row comes out, with entity id 12, position 71 and appointment type 1.
        assertEquals(1, bill.getModel().getEntryEntity("aentryentity").size());
        DynamicObject app = bill.getModel().getEntryEntity("aentryentity").get(0);
        assertEquals(12L, app.getLong("aentityid"));
        assertEquals(71L, app.getLong("aposition.id"));
        assertEquals(1L, app.getLong("aappointtype.id"));
        DynamicObject rem = bill.getModel().getEntryEntity("rentryentity").get(0);
        // The removal row takes org 200, job 62 and isrmainpost "0".
        assertEquals(200L, rem.getLong("rorg.id"));
        assertEquals(62L, rem.getLong("rjob.id"));
        assertEquals("0", rem.getString("isrmainpost"));
        assertTrue(bill.isVisible("propositionflex") && bill.isVisible("prodismissalflex"));
        assertTrue(bill.isVisible("aposition"));
        assertFalse(bill.isVisible("ajob"));
        // Filling the entries on load leaves no pending change.
        assertFalse(bill.getModel().getDataChanged());
    }

    @Test
    public void panelsAndPostFieldsFollowWhatExists() {
        JSONObject scenario = Scenarios.load("activity-entry.json");
        JSONObject bill = scenario.getJSONObject("data").getJSONArray("soecadm_pubper").getJSONObject(0);
        JSONArray rows = bill.getJSONArray("perpositionentity");
        // Row 0 switches to postpattern "2" with job 62 and no position. The second row and
        // appremmethod are removed. The removal panel then hides, ajob shows instead of aposition,
        // and rentryentity stays empty.
        rows.getJSONObject(0).put("postpattern", "2");
        rows.getJSONObject(0).put("job", 62);
        rows.getJSONObject(0).remove("position");
        rows.remove(1);
        bill.remove("appremmethod");
        FormView view = Scenarios.run(scenario).root();
        assertFalse(view.isVisible("prodismissalflex"));
        assertTrue(view.isVisible("propositionflex"));
        assertTrue(view.isVisible("ajob"));
        assertFalse(view.isVisible("aposition"));
        assertEquals(0, view.getModel().getEntryEntity("rentryentity").size());
    }
}
