/*
 * Exercises the batch fill dialog opened from an activity bill's entry. On open it shows only the
 * keyed fields and narrows the appointment lookups, and its OK copies the filled fields into the
 * selected parent rows. The first case replays the whole scenario. The second starts the Host
 * itself and plays only the first two steps, so the dialog is still open for inspection.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class BatchFillFormPluginTest {

    @Test
    public void okCopiesTheFilledFieldsIntoTheSelectedParentRowsAndCloses() {
        Host host = Scenarios.run("activity-batchfill.json");
        assertTrue(Transcript.contains("show soecadm_batchfill (Modal) {op_key=coll_batchinput}"));
        assertTrue(Transcript.contains("closed soecadm_batchfill"));
        DynamicObjectCollection rows = host.root().getModel().getEntryEntity("entryentity");
        // Transcript.show renders the stored date as text, so it can be compared with a plain
        // string.
        assertEquals("2024-07-01", Transcript.show(rows.get(0).get("effectdate")));
        assertEquals("2024-09-01", Transcript.show(rows.get(1).get("effectdate")));
        assertEquals("RM-02", rows.get(1).get("dispbatchnumber"));
    }

    @Test
    public void dialogShowsOnlyTheKeyedFieldsAndNarrowsTheAppointmentLookups() {
        JSONObject scenario = Scenarios.load("activity-batchfill.json");
        JSONArray steps = scenario.getJSONArray("steps");
        // Playing steps one at a time leaves the dialog on top as host.top() instead of letting a
        // full run close it.
        Host host = Host.start(scenario.toJSONString());
        host.play(steps.getJSONObject(0));
        host.play(steps.getJSONObject(1));
        FormView dialog = host.top();
        assertTrue(dialog.isVisible("effectdate") && dialog.isVisible("dispbatchnumber"));
        assertFalse(dialog.isVisible("rappointtype") || dialog.isVisible("conclusion"));
        // one removal type: chosen by default; two removal reason groups: left to the user
        assertEquals(2L, dialog.getModel().getDataEntity().getLong("rappointtype.id"));
        assertEquals(null, dialog.getModel().getValue("rapptreasongroup"));
        // Opening the lookup writes its filter and the ids it lists to the Transcript, which the
        // next two lines check.
        dialog.lookup("rappointtype", -1);
        assertTrue(Transcript.contains("lookup rappointtype on soecadm_appointtype where [group.id = 1020]"));
        // Only type 2 passes the group 1020 filter, the same single type that was chosen by
        // default above.
        assertTrue(Transcript.contains("list soecadm_appointtype: [2]"));
    }
}
