/*
 * Checks the appointment and removal ledger report and its form by running JSON scenarios and
 * reading either the report view's rows or the lines the run writes to Transcript. rows and ids
 * turn a scenario into its ordered list of row ids. A test can therefore edit a loaded scenario,
 * by adding a step, adding data or setting header filters, and compare which rows remain.
 */
package kd.sihc.soecadm.formplugin.web.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class AppRemLedgerTest {

    /**
     * The root view is cast to ReportView, so this helper only fits scenarios whose root form is
     * the report.
     */
    private static List<DynamicObject> rows(JSONObject scenario) {
        return ((ReportView) Scenarios.run(scenario).root()).getRows();
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.values().get("id"));
        }
        return ids;
    }

    @Test
    public void ledgerJoinsTheSourcesNewestFirst() {
        List<DynamicObject> rows = rows(Scenarios.load("ledger-report.json"));
        // The expected order puts id 2 ahead of id 1 and lists id 1 twice, so one source record
        // may yield several ledger rows.
        assertEquals(Arrays.asList(2L, 1L, 1L), ids(rows));
        DynamicObject li = rows.get(0);
        assertEquals("1985-06-21", Transcript.show(li.values().get("birthday")));
        assertEquals("博士研究生", li.values().get("education"));
        DynamicObject zhang = rows.get(1);
        assertEquals("1980-03-15", Transcript.show(zhang.values().get("birthday")));
        assertEquals("硕士研究生", zhang.values().get("education"));
        assertEquals("江苏南京", zhang.values().get("nativeplace"));
        assertEquals("2026-12-04", Transcript.show(zhang.values().get("meettime")));
        assertEquals("DB-001,DB-002", zhang.values().get("dispbatchnumber"));
    }

    @Test
    public void appointmentAndHeaderFiltersNarrowTheRows() {
        JSONObject byType = Scenarios.load("ledger-report.json");
        // Inserting at index 0 makes the type filter apply before every scripted step. Appointment
        // type 72 is added to the data so that the id the filter names exists.
        byType.getJSONArray("steps").add(0, JSON.parseObject("{\"set\": \"fl_appointtype\", \"value\": [72]}"));
        byType.getJSONObject("data").put("soecadm_appointtype", JSON.parseArray("[{\"id\": 72, \"name\": \"免职\"}]"));
        assertEquals(Arrays.asList(2L), ids(rows(byType)));

        JSONObject byHeader = Scenarios.load("ledger-report.json");
        // Relies on the scenario's fourth step accepting headFilters. With appremtype 0, only the
        // two rows of id 1 should remain.
        byHeader.getJSONArray("steps").getJSONObject(3).put("headFilters", JSON.parseArray("[[\"appremtype\", \"=\", \"0\"]]"));
        assertEquals(Arrays.asList(1L, 1L), ids(rows(byHeader)));
    }

    @Test
    public void ledgerFormLimitsTheLookupMergesByIdAndExportsTheSelection() {
        Scenarios.run("ledger-form.json");
        assertTrue(Transcript.contains("lookup fl_org on haos_adminorghr where [id in (100,101)]"));
        // Counts transcript row lines that report a broken merge; exactly two are expected, at
        // fseq 2 and fseq 4.
        int breaks = 0;
        for (String line : Transcript.lines()) {
            if (line.startsWith("row ") && line.contains("breaks merge")) {
                breaks++;
                assertTrue(line.contains("fseq=2") || line.contains("fseq=4"));
            }
        }
        assertEquals(2, breaks);
        // The export name carries today's date as yyyyMMdd, so the expected text is built when the
        // test runs.
        assertTrue(Transcript.contains("export [任免台账-" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + "]: rows [1, 3]"));
    }
}
