/*
 * Tests the democratic evaluation page with its two tabs: the person list soecadm_demevalper and
 * the bill list soecadm_demeval. Each list is embedded once, and hyperlinks open the bill or the
 * progress list. A registration id narrows both lists and presets their status filters, drafts
 * open only for their modifier, and the close item closes the page. Cases run demeval-lists.json
 * or demeval-listclose.json, often with their own steps or open parameters, and then count or
 * search Transcript lines.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class DemEvalListsTest {

    /**
     * Replaces the steps of the base scenario, keeping its data, grants and open parameters.
     */
    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("demeval-lists.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    /**
     * Counts Transcript lines starting with the prefix, so a repeated show or list can be told
     * from a single one.
     */
    private static long count(String prefix) {
        return Transcript.lines().stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void eachTabEmbedsItsListOnceAndLinksOpenTheBillOrTheProgress() {
        Scenarios.run("demeval-lists.json");
        // Each list is embedded only once, though the person list's rows are listed twice during
        // the run.
        assertEquals(1L, count("show soecadm_demevalper list (InContainer)"));
        assertEquals(1L, count("show soecadm_demeval list (InContainer)"));
        assertEquals(2L, count("list soecadm_demevalper: [601, 602, 603, 604]"));
        assertTrue(Transcript.contains("filter org.id preset [100]"));
        assertTrue(Transcript.contains("list soecadm_demeval: [801, 802]"));
        assertTrue(Transcript.contains("columns: fullname (fixed), fullnumber (fixed), apositionname"));
        // Two links open bill 801 in edit mode under the scenario's grants.
        assertEquals(2L, count("show soecadm_demeval (MainNewTabPage) #801 EDIT"));
        assertTrue(Transcript.contains("show soecadm_evaltracklist (MainNewTabPage) {taskid=702}"));
        assertTrue(Transcript.contains("list soecadm_evaltracklist: [802]"));
        // Starting from persons 603 and 604 opens a new bill that carries their ids as a
        // parameter.
        assertTrue(Transcript.contains("show soecadm_demeval (MainNewTabPage) {demevalperid=[603, 604]}"));
    }

    @Test
    public void aRegistrationNarrowsBothListsAndPresetsTheirStatuses() {
        JSONObject scenario = scenario("[{\"tab\": \"tabap\", \"key\": \"tab_demeval\"}]");
        // This registration id keeps only person 602 and bill 802 and presets both status filters.
        // The unknown id below leaves the bill list empty.
        scenario.getJSONObject("open").getJSONObject("params").put("appremregid", 1710000000002L);
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("list soecadm_demevalper: [602]"));
        assertTrue(Transcript.contains("filter activitystatus preset [0, 1, 2, 3]"));
        assertTrue(Transcript.contains("list soecadm_demeval: [802]"));
        assertTrue(Transcript.contains("filter evaltaskstatus preset [1, 2, 3, 4]"));

        scenario.getJSONObject("open").getJSONObject("params").put("appremregid", 1710000000009L);
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("list soecadm_demeval: []"));
    }

    @Test
    public void aDraftOpensOnlyForItsModifierAndInViewWithoutTheModifyPermission() {
        JSONObject scenario = scenario("[{\"tab\": \"tabap\", \"key\": \"tab_demeval\"},"
                + " {\"in\": \"soecadm_demeval\", \"select\": [801], \"hyperlink\": \"billno\"},"
                + " {\"in\": \"soecadm_demevalper\", \"select\": [602], \"hyperlink\": \"demevalno\"}]");
        // Without grants, bill 801 opens only in view. The second bill is set to status 1, and its
        // link through person 602 gives the draft tip and opens nothing.
        scenario.remove("grants");
        scenario.getJSONObject("data").getJSONArray("soecadm_demeval").getJSONObject(1).put("evaltaskstatus", "1");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("show soecadm_demeval (MainNewTabPage) #801 VIEW"));
        assertTrue(Transcript.contains("tip: 测评任务状态为暂存时，仅修改人是自己的单据允许查看和修改。"));
        assertFalse(Transcript.contains("#802"));
    }

    @Test
    public void theCloseItemOfEitherListClosesThePageHoldingIt() {
        // The close item of the bill list closes the whole page; the person list's close item
        // below does the same.
        Scenarios.run("demeval-listclose.json");
        assertTrue(Transcript.contains("closed soecadm_demevalall"));
        Scenarios.run(scenario("[{\"in\": \"soecadm_demevalper\", \"item\": \"close\", \"toolbar\": \"toolbarap\"}]"));
        assertTrue(Transcript.contains("closed soecadm_demevalall"));
    }

    @Test
    public void aRefusedStartOpensNoBill() {
        JSONObject scenario = scenario("[{\"in\": \"soecadm_demevalper\", \"select\": [603], \"operation\": \"tbl_inpdemeval\"}]");
        // Refusing tbl_inpdemeval shows the refusal text, and no bill tab opens.
        scenario.put("refuse", JSON.parseObject("{\"soecadm_demevalper/tbl_inpdemeval\": \"测评人员已在测评中。\"}"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("refused: 测评人员已在测评中。"));
        assertFalse(Transcript.contains("show soecadm_demeval (MainNewTabPage)"));
    }
}
