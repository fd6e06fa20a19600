/*
 * Checks the header block the bill shows for its person. For an employee, gender, folk, education
 * and age are filled from the cadre file and the highest degree, falling back to the employee's
 * own age and the general education records. For an outside person the stored values are used, and
 * missing ones hide their panels. Each case edits the data section of activity-head.json, runs it,
 * and reads the root bill's data entity and panel visibility.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;

public class HeadTemplatePluginTest {

    @Test
    public void employeeHeaderComesFromTheCadreFileAndItsHighestDegree() {
        FormView bill = Scenarios.run("activity-head.json").root();
        DynamicObject data = bill.getModel().getDataEntity();
        assertEquals(1L, data.getLong("gender.id"));
        assertEquals(1L, data.getLong("folk.id"));
        assertEquals(4L, data.getLong("education.id"));
        // Here age is the whole years from the cadre file's birth date to today, held as a string,
        // while the fallback case stores a number.
        assertEquals(String.valueOf(HRDateTimeUtils.dateDiff("yyyy", Db.date("1980-05-01"), new java.util.Date())), data.get("age"));
        assertFalse(bill.isVisible("flex_attachment"));
        assertTrue(bill.isVisible("flex_sex") && bill.isVisible("flex_age") && bill.isVisible("flex_education"));
        assertEquals("2024-03-01 09:30:00", ((Label) bill.getControl("createtimelabel")).getText());
        // Filling the header leaves the model unchanged, so the header values count as loaded data
        // rather than user edits.
        assertFalse(bill.getModel().getDataChanged());
    }

    @Test
    public void withoutCadreFileTheEmployeeAgeAndGeneralHighestDegreeAreUsed() {
        JSONObject scenario = Scenarios.load("activity-head.json");
        scenario.getJSONObject("data").remove("soebs_cadrefile");
        FormView bill = Scenarios.run(scenario).root();
        // Without a cadre file, age comes from the employee as a number, 44 in this data.
        // Education comes from the general degree records, id 3 instead of 4.
        assertEquals(44, bill.getModel().getValue("age"));
        assertEquals(3L, bill.getModel().getDataEntity().getLong("education.id"));

        // With no education records either, there is nothing to show, so the education panel is
        // hidden.
        scenario.getJSONObject("data").remove("hrpi_pereduexp");
        assertFalse(Scenarios.run(scenario).root().isVisible("flex_education"));
    }

    @Test
    public void outsidePersonValuesAreTakenAsTheyAreAndMissingOnesHidden() {
        JSONObject scenario = Scenarios.load("activity-head.json");
        // An outside person with age 0 and no education: the age panel hides along with education
        // and attachment, so 0 counts as missing.
        scenario.getJSONObject("data").put("soecs_appremperson",
            JSON.parseArray("[{\"id\": 201, \"type\": \"1\", \"gender\": 1, \"nation\": 1, \"age\": 0}]"));
        FormView bill = Scenarios.run(scenario).root();
        assertEquals(1L, bill.getModel().getDataEntity().getLong("gender.id"));
        assertFalse(bill.isVisible("flex_age"));
        assertFalse(bill.isVisible("flex_education"));
        assertFalse(bill.isVisible("flex_attachment"));

        // With no person linked to the row, the sex, folk and age panels are all hidden.
        scenario.getJSONObject("data").getJSONArray("soecadm_pubper").getJSONObject(0).remove("appremper");
        bill = Scenarios.run(scenario).root();
        assertFalse(bill.isVisible("flex_sex") || bill.isVisible("flex_folk") || bill.isVisible("flex_age"));
    }
}
