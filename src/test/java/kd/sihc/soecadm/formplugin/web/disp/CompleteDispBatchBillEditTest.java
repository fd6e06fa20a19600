/*
 * Checks the form that completes a dispatch batch, built over decision-completedisp.json. It loads
 * batch DB-2026-01 and derives dispatchsuspend rows, one per removal that still needs a
 * suspension. Edits to company, department, position or the actual effect date re-derive those
 * rows or cascade their fields. The completedisp operation hands the serialized bill and its
 * attachment list to the soecadm_dispbatch operation on batch 800.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class CompleteDispBatchBillEditTest {

    /**
     * Collects appremsuid of each suspension row in grid order, so tests can compare both which
     * removals have rows and their order.
     */
    private static List<Long> suspended(FormView view) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("dispatchsuspend")) {
            ids.add(row.getLong("appremsuid"));
        }
        return ids;
    }

    @Test
    public void completionHandsTheBillWithItsSuspensionRowsAndFilesToTheBatch() {
        FormView view = Scenarios.run("decision-completedisp.json").root();
        assertTrue(Transcript.contains("operation completedisp on soecadm_completedisp"));
        // The batch receives the whole bill serialized under pop_data_entity, with attachments as
        // JSON under pop_attachment_data and op_is_pop=1.
        assertTrue(Transcript.contains("operation completedisp on soecadm_dispbatch [800] {pop_data_entity=serialized {dispbatchnumber=DB-2026-01, dispatchsuspend=[{apprempersu=#902 李四"));
        assertTrue(Transcript.contains("pop_attachment_data=[{\"uid\":\"u1\",\"name\":\"派遣通知.pdf\",\"url\":\"/files/notice.pdf\"}], op_is_pop=1}"));
        // the second removal went when its appointment moved before it, and came back at the end
        assertEquals(Arrays.asList(603L, 602L), suspended(view));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("dispatchsuspend");
        // job pattern on row 0: the configured dismissal job with its only grade and level
        assertEquals(101L, rows.get(0).getLong("suspendedcompany.id"));
        assertEquals(312L, rows.get(0).getLong("suspendedjob.id"));
        assertEquals(411L, rows.get(0).getLong("joblevel.id"));
        // a non-standard position on row 1 brought its department and kept itself
        assertEquals(301L, rows.get(1).getLong("suspendedposition.id"));
        assertEquals(103L, rows.get(1).getLong("suspendeddepartment.id"));
        // The suspension-position lookup is limited to orgs 101 to 103 and to the chosen
        // department 103.
        assertTrue(Transcript.contains("lookup suspendedposition on hbpm_positionhr where [adminorg in (101,102,103), adminorg = 103]"));
        assertTrue(Transcript.contains("list haos_adminorghr: [101]"));
        // The tip shown on the advcontoolbarap toolbar is cancelled during this run.
        assertTrue(Transcript.contains("tips of advcontoolbarap cancelled"));
    }

    @Test
    public void removalsNeedARowOnlyWhenMainPrimaryWithoutAffairsAndNotAfterTheAppointment() {
        JSONObject scenario = Scenarios.load("decision-completedisp.json");
        scenario.put("steps", JSON.parseArray("[]"));
        JSONObject data = scenario.getJSONObject("data");
        // Giving the first batch appointment a planned date of 2026-03-10 and the third
        // appointment affairstype "1" leaves no removal needing a row, so the grid is empty and
        // its panel hidden.
        data.getJSONArray("soecadm_dispbatch").getJSONObject(0).getJSONArray("dispbatchapprem").getJSONObject(0)
                .put("planeffectdate", "2026-03-10");
        data.getJSONArray("soecadm_apprem").getJSONObject(2).put("affairstype", "1");
        FormView view = Scenarios.run(scenario).root();
        assertEquals("DB-2026-01", view.getModel().getValue("dispbatchnumber"));
        assertEquals(new ArrayList<Long>(), suspended(view));
        assertFalse(view.isVisible("dispatchsuspendflex"));

        // Setting the actual effect date to 2026-03-20 makes removal 602 need a row again, and the
        // panel reappears.
        scenario.put("steps", JSON.parseArray("[{\"set\": \"actuallyeffectdate\", \"value\": \"2026-03-20\", \"row\": 0}]"));
        view = Scenarios.run(scenario).root();
        assertEquals(Arrays.asList(602L), suspended(view));
        assertTrue(view.isVisible("dispatchsuspendflex"));
        DynamicObject row = view.getModel().getEntryEntity("dispatchsuspend").get(0);
        // The recreated row links person 901, registration 3001 and batch 800.
        assertEquals(901L, row.getLong("apprempersu.id"));
        assertEquals(3001L, row.getLong("appremregsuid"));
        assertEquals(800L, row.getLong("dispbatchsuid"));
    }

    @Test
    public void sameCompanyFromADepartmentLeavesNoMarkerAndDateEditsWithoutDispatchRecordsPass() {
        JSONObject scenario = Scenarios.load("decision-completedisp.json");
        // After department 102, then 103, then company 100 are set, the row's department is
        // cleared rather than kept.
        scenario.put("steps", JSON.parseArray("[{\"set\": \"suspendeddepartment\", \"value\": 102, \"row\": 0},"
                + " {\"set\": \"suspendeddepartment\", \"value\": 103, \"row\": 0}, {\"set\": \"suspendedcompany\", \"value\": 100, \"row\": 0}]"));
        FormView view = Scenarios.run(scenario).root();
        assertEquals(null, view.getModel().getEntryEntity("dispatchsuspend").get(0).getDynamicObject("suspendeddepartment"));

        // Without soecadm_waitdisp data, a date edit re-derives no suspension rows.
        scenario.getJSONObject("data").remove("soecadm_waitdisp");
        scenario.put("steps", JSON.parseArray("[{\"set\": \"actuallyeffectdate\", \"value\": \"2026-03-12\", \"row\": 0}]"));
        view = Scenarios.run(scenario).root();
        assertEquals(new ArrayList<Long>(), suspended(view));
    }
}
