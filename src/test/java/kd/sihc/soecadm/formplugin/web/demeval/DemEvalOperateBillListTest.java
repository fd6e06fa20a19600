/*
 * Drives the democratic-evaluation list and its progress list through scripted JSON scenarios,
 * then reads the Transcript for the completion flow. The flow is a confirmation that names the
 * evaluators who have not taken part, the tbl_compdemeval_do operation, the success message and
 * the list refresh right after it. The helpers load demeval-complete.json and let a test swap its
 * steps or edit its evaluation records before Scenarios.run plays it.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class DemEvalOperateBillListTest {

    /**
     * Keeps the data of demeval-complete.json but replaces its steps with the given JSON array, so
     * each test scripts its own selections and answers.
     */
    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("demeval-complete.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    /**
     * Returns the live soeem_evalrecord array inside the scenario, so adding or clearing entries
     * changes which evaluators the run counts as having taken part.
     */
    private static JSONArray records(JSONObject scenario) {
        return scenario.getJSONObject("data").getJSONArray("soeem_evalrecord");
    }

    @Test
    public void missingEvaluatorsAreNamedAndYesCompletesAndRefreshes() {
        Scenarios.run("demeval-complete.json");
        assertTrue(Transcript.contains("confirm: 当前测评任务中赵六、孙七、外部专家甲未参与评价，确定要“完成民主测评”吗？"));
        assertTrue(Transcript.contains("operation tbl_compdemeval_do on soecadm_demeval [802]"));
        // indexOf gives -1 when the success line is absent, so the done > 0 check fails the test
        // instead of reading a neighbouring line.
        int done = Transcript.lines().indexOf("success: 完成民主测评。");
        assertTrue(done > 0 && Transcript.lines().get(done + 1).startsWith("list soecadm_demeval:"));
    }

    @Test
    public void fromTheProgressListYesCompletesAndRefreshesTheListItWasStartedFrom() {
        Scenarios.run("demeval-track.json");
        assertTrue(Transcript.contains("list soecadm_evaltracklist: [805]"));
        assertTrue(Transcript.contains("confirm: 当前测评任务中赵六未参与评价，确定要“完成民主测评”吗？"));
        int done = Transcript.lines().indexOf("success: 完成民主测评。");
        // The operation line must sit directly before the success line, which proves completion
        // ran on soecadm_evaltracklist rather than on the main list.
        assertTrue(done > 0 && Transcript.lines().get(done - 1).equals("operation tbl_compdemeval_do on soecadm_evaltracklist [805]"));
        assertTrue(Transcript.lines().get(done + 1).startsWith("list soecadm_evaltracklist:"));
        // After the started-from list refreshes at done + 1, the main soecadm_demeval list is
        // refreshed two lines later.
        assertTrue(Transcript.lines().get(done + 3).startsWith("list soecadm_demeval:"));
    }

    @Test
    public void completesAtOnceWhenEveryoneTookPartAndCountsMoreThanThree() {
        JSONObject scenario = scenario("[{\"select\": [802], \"operation\": \"tbl_compdemeval\"}]");
        // Adding records for inner evaluators 302 and 303 and outer evaluator 8021 leaves nobody
        // missing on task 702, so completion runs with no prompt.
        records(scenario).add(JSON.parseObject("{\"evaltask\": 702, \"evaluatortype\": \"1\", \"evaluatorid\": 302}"));
        records(scenario).add(JSON.parseObject("{\"evaltask\": 702, \"evaluatortype\": \"1\", \"evaluatorid\": 303}"));
        records(scenario).add(JSON.parseObject("{\"evaltask\": 702, \"evaluatortype\": \"2\", \"evaluatorid\": 8021}"));
        Scenarios.run(scenario);
        assertFalse(Transcript.contains("confirm:"));
        assertTrue(Transcript.contains("success: 完成民主测评。"));

        scenario = scenario("[{\"select\": [802], \"operation\": \"tbl_compdemeval\"}]");
        // With every record removed, four evaluators are missing: the message names the first
        // three and then gives the count of 4.
        records(scenario).clear();
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("confirm: 当前测评任务中王五、赵六、孙七等4人未参与评价"));
    }

    @Test
    public void anAnonymousTaskAsksWithoutNamesAndNoLeavesItOpen() {
        // Task 804 is anonymous, so the prompt names nobody, and answering No must keep
        // tbl_compdemeval_do from ever running.
        Scenarios.run(scenario("[{\"select\": [804], \"operation\": \"tbl_compdemeval\"}, {\"confirm\": \"No\"}]"));
        assertTrue(Transcript.contains("confirm: 当前测评任务中存在未参与的评价者，确定要“完成民主测评”吗？"));
        assertFalse(Transcript.contains("tbl_compdemeval_do"));
    }

    @Test
    public void aRefusedCompletionShowsItsMessage() {
        JSONObject scenario = scenario("[{\"select\": [802], \"operation\": \"tbl_compdemeval\"}, {\"confirm\": \"Yes\"}]");
        // The refuse map is keyed by entity/operation and makes that operation fail with the given
        // text, which the list shows as a tip.
        scenario.put("refuse", JSON.parseObject("{\"soecadm_demeval/tbl_compdemeval_do\": \"测评任务已结束。\"}"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 测评任务已结束。"));
        assertFalse(Transcript.contains("success: 完成民主测评。"));
        // A refused completion adds no refresh, so exactly one soecadm_demeval listing appears in
        // the Transcript.
        assertEquals(1L, Transcript.lines().stream().filter(line -> line.startsWith("list soecadm_demeval:")).count());
    }
}
