/*
 * Checks the batch-delete dialog for evaluation relations. Rows selected in the parent
 * evalrealentry open soecadm_evalrelbatchdel, which lists each row's inner and then outer
 * evaluators tagged with that row's index. OK returns the chosen evaluators to the parent grouped
 * by row and closes the dialog. It refuses with a tip when nothing is selected or when a chosen
 * evaluator already has evaluation records, unless the task has no content entries.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class EvalRelateBatchDelPluginTest {

    /**
     * Always selects parent rows 0, 1 and 2 and opens the dialog, then appends dialogSteps
     * verbatim, so a non-empty argument must begin with a comma.
     */
    private static JSONObject scenario(String dialogSteps) {
        JSONObject scenario = Scenarios.load("demeval-reldel.json");
        scenario.put("steps", JSON.parseArray("[{\"select\": [0, 1, 2], \"entry\": \"evalrealentry\"},"
                + " {\"show\": \"soecadm_evalrelbatchdel\"}" + dialogSteps + "]"));
        return scenario;
    }

    @Test
    public void linesPerEvaluatorOfTheSelectedRowsReturnGroupedByRow() {
        Host host = Scenarios.run("demeval-reldel.json");
        // The returned map is keyed by parent row index and splits ids into inner and outer lists;
        // row 1 has an empty outer list, and row 2 has no key in this result.
        assertTrue(Transcript.contains("return to parent: {0={inner=[301, 302], outer=[8022]}, 1={inner=[304], outer=[]}}"));
        assertTrue(Transcript.contains("closed soecadm_evalrelbatchdel"));
        assertEquals("soecadm_demeval", host.top().getFormId());
    }

    @Test
    public void dialogListsInnerThenOuterEvaluatorsTaggedWithTheirRow() {
        Host host = Scenarios.run(scenario(""));
        DynamicObjectCollection lines = host.top().getModel().getEntryEntity("entryentity");
        // Seven lines come from three rows: row 0 gives inner 301 and 302 then outer 8021 and
        // 8022, row 1 gives 301 and 304, and row 2 gives 303.
        assertEquals(7, lines.size());
        assertEquals(Arrays.asList("301", "302", "8021", "8022", "301", "304", "303"),
                Arrays.asList(lines.stream().map(line -> line.getString("evalid")).toArray()));
        assertEquals("2", lines.get(2).getString("evaltype"));
        assertEquals("外部专家甲", lines.get(2).getString("evaloroutname"));
        // Index 5 is evaluator 304, the second line taken from parent row 1, so its row tag is 1.
        assertEquals(1, lines.get(5).getInt("row"));
        assertEquals("E304", lines.get(5).getString("evaloroutnumber"));
    }

    @Test
    public void taskWithoutContentEntriesSkipsTheEvaluationCheck() {
        JSONObject scenario = scenario(", {\"select\": [6], \"entry\": \"entryentity\"}, {\"operation\": \"btnok\"}");
        scenario.getJSONObject("data").getJSONArray("soeem_evaltask").getJSONObject(0).put("contententryentity", JSON.parseArray("[]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("return to parent: {2={inner=[303], outer=[]}}"));
    }

    @Test
    public void okRefusesWithoutSelectionOrWhenAnEvaluatorHasData() {
        Scenarios.run(scenario(", {\"operation\": \"btnok\"}"));
        assertTrue(Transcript.contains("tip: 请选择要执行的数据。"));
        assertTrue(Transcript.contains("operation btnok cancelled"));

        JSONObject scenario = scenario(", {\"select\": [1, 6], \"entry\": \"entryentity\"}, {\"operation\": \"btnok\"}");
        scenario.getJSONObject("data").getJSONArray("soeem_evalrecord").add(
                JSON.parseObject("{\"evaltask\": 702, \"evalcontentid\": 7021, \"evaluatortype\": \"1\", \"evaluatorid\": 302}"));
        Host host = Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 评价者“李明(E302)、钱九”已有评价信息，无法删除。"));
        assertFalse(Transcript.contains("return to parent"));
        assertEquals("soecadm_evalrelbatchdel", host.top().getFormId());
    }
}
