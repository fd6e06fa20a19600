/*
 * Exercises the end-date adjustment dialog opened from the evaluation tracking list. Host.start
 * only opens the form, which shows the task's start and planned end dates copied in; Scenarios.run
 * also plays the steps that press enter. Enter needs perm_adjenddate on the parent list's entity
 * and an in-progress task, then writes the new planenddate to stored task 802, closes the dialog
 * and reports success.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class DemEvalTaskAdjEndDatePluginTest {

    @Test
    public void datesAreCopiedInAndEnterAppliesTheNewEndDate() {
        JSONObject scenario = Scenarios.load("demeval-enddate.json");
        Host host = Host.start(scenario.toJSONString());
        assertEquals(Db.date("2024-12-01"), host.root().getModel().getValue("startdate"));
        assertEquals(Db.date("2024-12-20"), host.root().getModel().getValue("planenddate"));

        Scenarios.run(scenario);
        assertTrue(Transcript.contains("operation perm_adjenddate on soecadm_evaltracklist"));
        assertEquals(Db.date("2025-01-10"), Db.find("soecadm_demeval", 802L).getDate("planenddate"));
        assertTrue(Transcript.contains("closed soecadm_adjenddate"));
        assertTrue(Transcript.contains("success: 调整结束日期成功。"));
    }

    /**
     * Both refusals cancel btn_enter, and task 802 keeps its old planned end date of 2024-12-20.
     */
    @Test
    public void enterNeedsTheParentsPermissionAndATaskInProgress() {
        JSONObject scenario = Scenarios.load("demeval-enddate.json");
        scenario.put("refuse", JSON.parseObject("{\"soecadm_evaltracklist/perm_adjenddate\": \"无“调整结束日期”权限。\"}"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("operation btn_enter cancelled"));
        assertEquals(Db.date("2024-12-20"), Db.find("soecadm_demeval", 802L).getDate("planenddate"));

        // Removing the permission refusal leaves status "3" as the only thing that can stop this
        // second run, so the in-progress rule is checked on its own.
        scenario.remove("refuse");
        scenario.getJSONObject("data").getJSONArray("soecadm_demeval").getJSONObject(0).put("evaltaskstatus", "3");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 仅进行中的测评任务允许调整结束日期。"));
        assertTrue(Transcript.contains("operation btn_enter cancelled"));
        assertEquals(Db.date("2024-12-20"), Db.find("soecadm_demeval", 802L).getDate("planenddate"));
    }
}
