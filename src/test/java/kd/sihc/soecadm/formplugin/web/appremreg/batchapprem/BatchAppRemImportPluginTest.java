/*
 * Checks batch import into the apprementry grid from batch-import.json. It covers the template
 * columns written to Transcript, the count of rows imported, and which fields each imported row
 * keeps or blanks according to its type and pattern.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class BatchAppRemImportPluginTest {

    /**
     * Returns the base-data field's primary key, or 0 when it is empty, so an unresolved reference
     * fails an equality check rather than throwing.
     */
    private static long id(DynamicObject row, String field) {
        DynamicObject value = row.getDynamicObject(field);
        return value == null ? 0L : ((Number) value.getPkValue()).longValue();
    }

    @Test
    public void templateGetsTheTwoLeadingColumnsAndRowsResolveToEmployeesWithTypeFieldsBlanked() {
        DynamicObjectCollection rows = Scenarios.run("batch-import.json").root().getModel().getEntryEntity("apprementry");
        // empnumber and startdate take indexes 0 and 1, and the 21 columns end with apprembatch at
        // index 20. employee, submitstatus, failreason, rdepemp and apprementry_id never appear as
        // template columns.
        List<String> template = Transcript.lines().stream().filter(line -> line.startsWith("template column "))
                .collect(Collectors.toList());
        assertEquals("template column 0 empnumber *工号 mandatory", template.get(0));
        assertEquals("template column 1 startdate *入职日期 mandatory", template.get(1));
        assertEquals(21, template.size());
        assertEquals("template column 20 apprembatch apprembatch", template.get(20));
        assertFalse(template.stream().anyMatch(line -> line.matches(".* (employee|submitstatus|failreason|rdepemp|apprementry_id) .*")));
        assertTrue(Transcript.contains("template column 6 company.number company hint: 拟任/拟免为任职且任免方式为基于岗职位任免时必填； 拟任/拟免为免职时必填。"));
        assertTrue(Transcript.contains("template reference data company: 0 rows"));
        assertTrue(Transcript.contains("template reference data postype: 1 rows"));
        // Three of the four source rows are imported, so the grid holds three rows.
        assertTrue(Transcript.contains("imported 3 of 4 rows into apprementry"));

        assertEquals(3, rows.size());
        // Row 0 resolves employee 501, company 100 and position 301, leaves job and rappointtype
        // empty, and keeps its batch text.
        DynamicObject appoint = rows.get(0);
        assertEquals(501L, id(appoint, "employee"));
        assertEquals(100L, id(appoint, "company"));
        assertEquals(301L, id(appoint, "position"));
        assertNull(appoint.get("job"));
        assertNull(appoint.get("rappointtype"));
        assertEquals("2024年第一批", appoint.getString("apprembatch"));
        // Row 1 keeps rappointtype 702 and blanks aappointtype, appremmethod and cadrecategory.
        DynamicObject remove = rows.get(1);
        assertEquals(502L, id(remove, "employee"));
        assertEquals(702L, id(remove, "rappointtype"));
        assertNull(remove.get("aappointtype"));
        assertNull(remove.get("appremmethod"));
        assertNull(remove.get("cadrecategory"));
        // Row 2 blanks company, adminorg, position and ismainpost but keeps aappointtype 701.
        DynamicObject byCategory = rows.get(2);
        assertEquals(503L, id(byCategory, "employee"));
        assertNull(byCategory.get("company"));
        assertNull(byCategory.get("adminorg"));
        assertNull(byCategory.get("position"));
        assertNull(byCategory.get("ismainpost"));
        assertEquals(701L, id(byCategory, "aappointtype"));
    }

    @Test
    public void appointmentByJobBlanksThePosition() {
        JSONObject scenario = Scenarios.load("batch-import.json");
        // Setting apostpattern 2 on the first source row makes it resolve job 401 and leave
        // position empty.
        JSONObject row = scenario.getJSONArray("steps").getJSONObject(0).getJSONArray("rows").getJSONObject(0);
        row.put("apostpattern", "2");
        DynamicObject appoint = Scenarios.run(scenario).root().getModel().getEntryEntity("apprementry").get(0);
        assertEquals(401L, id(appoint, "job"));
        assertNull(appoint.get("position"));
    }
}
