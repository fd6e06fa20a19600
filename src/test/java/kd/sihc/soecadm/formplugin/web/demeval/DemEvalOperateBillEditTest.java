/*
 * Checks starting a democratic evaluation from the person list. The new bill gets one evaluation
 * row per selected person, with the position relation, employee and org filled in. It runs
 * bar_initdemeval, opens the task progress list tied to the calling list page, and closes itself
 * after a success message. A refused start shows its tip and keeps the bill open.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class DemEvalOperateBillEditTest {

    @Test
    public void startFillsOneRowPerPersonSavesOpensTheTaskForTheListAndCloses() {
        Host host = Scenarios.run("demeval-start.json");
        assertTrue(Transcript.contains("caption of soecadm_demeval: 新增民主测评"));
        DynamicObject bill = Db.rows("soecadm_demeval").get(0);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("evalrealentry");
        assertEquals(2, rows.size());
        assertEquals(603L, rows.get(0).getLong("demevalper.id"));
        assertEquals(3012L, rows.get(0).getLong("empposorgrelid"));
        assertEquals(402L, rows.get(1).getLong("appremper.id"));
        assertEquals(100L, bill.getLong("org.id"));
        assertTrue(Transcript.contains("operation bar_initdemeval on soecadm_demeval"));
        FormView task = host.top();
        assertEquals("soecadm_evaltracklist", task.getFormId());
        // The task list holds the calling list's page id under listPageId in its page cache, which
        // ties it back to that list.
        assertEquals(host.root().getPageId(), task.getPageCache().get("listPageId"));
        // FormView.OPEN lists the open views; with no soecadm_demeval among them, the bill has
        // closed.
        assertFalse(FormView.OPEN.stream().anyMatch(view -> "soecadm_demeval".equals(view.getFormId())));
        // The success message must come before the close in the Transcript.
        assertTrue(Transcript.lines().indexOf("success: 发起民主测评成功。") < Transcript.lines().indexOf("closed soecadm_demeval"));
    }

    @Test
    public void aFailedStartShowsItsMessageAndKeepsTheBillOpen() {
        JSONObject scenario = Scenarios.load("demeval-start.json");
        // A refusal of bar_initdemeval with the template message shows as a tip. No task list
        // opens, and the bill stays on top.
        scenario.put("refuse", JSON.parseObject("{\"soecadm_demeval/bar_initdemeval\": \"请选择测评模板。\"}"));
        Host host = Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 请选择测评模板。"));
        assertFalse(Transcript.contains("show soecadm_evaltracklist"));
        assertEquals("soecadm_demeval", host.top().getFormId());
    }
}
