/*
 * Drives the single and batch entry popups opened from the motion list. It checks what they pass
 * to the list's operations, which attachments they show, and how a refused entry stops the chain.
 * start runs a scenario without its scripted steps and then plays the given steps one at a time,
 * so a test can inspect the popup left on top.
 */
package kd.sihc.soecadm.formplugin.web.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class MotionEntryPopupTest {

    private static Host start(JSONObject scenario, String... steps) {
        // Without steps the run only opens the scenario, leaving the host ready for host.play.
        scenario.remove("steps");
        Host host = Scenarios.run(scenario);
        for (String step : steps) {
            host.play(JSON.parseObject(step));
        }
        return host;
    }

    @Test
    public void singleAndBatchPopupsHandTheirDataToTheListOperations() {
        Scenarios.run("motion-entry.json");
        assertTrue(Transcript.contains("operation single_complete on soecadm_motion [1] {singleDataEntity=serialized {motion=1,"
            + " meetingtheme=党委会第3次会议, meetingdate=2024-05-06, participant=[{name=王经办, id=10}, {name=李委员, id=11}],"
            + " agreedate=2024-05-08, motionconclusion=同意"));
        // the motion's stored files, bound for display only, are not handed on again
        assertTrue(Transcript.contains("meetingattachmentpanel=serialized [], recommendattachmentpanel=serialized []}"));
        // Attachment 91 is expected to be gone from the store once the single entry completes.
        assertNull(Db.find("bos_attachment", 91L));
        assertTrue(Transcript.contains("show bos_listf7 (Modal) {residue=198}"));
        assertTrue(Transcript.contains("list soecadm_motion: [3]"));
        assertTrue(Transcript.contains("tip: 请至少保留一行数据。"));
        // batch_save receives the entry rows serialized under batchDataEntity, one per pending
        // motion.
        assertTrue(Transcript.contains("operation batch_save on soecadm_motion [3] {batchDataEntity=serialized {entryentity=[{motion=3,"));
    }

    @Test
    public void singlePopupShowsTheMotionsAttachmentsOnlyWithTheQueryRight() {
        JSONObject scenario = Scenarios.load("motion-entry.json");
        Host host = start(scenario, "{\"select\": [1], \"operation\": \"enter\"}");
        FormView popup = (FormView) host.top();
        assertEquals("#1 组织推荐", Transcript.show(popup.getModel().getValue("recommedsrc")));
        // With the scenario's grants, the recommend panel shows one file. Once the grants are
        // removed, both panels must show none.
        assertEquals(1, ((AttachmentPanel) popup.getControl("recommendattachmentpanel")).shown().size());

        scenario.remove("grants");
        popup = (FormView) start(scenario, "{\"select\": [1], \"operation\": \"enter\"}").top();
        assertTrue(((AttachmentPanel) popup.getControl("meetingattachmentpanel")).shown().isEmpty());
        assertTrue(((AttachmentPanel) popup.getControl("recommendattachmentpanel")).shown().isEmpty());
    }

    @Test
    public void batchSuccessReselectsEntryAndNotPendingMotionsAndAFailedEntryForwardsNothing() {
        Host host = start(Scenarios.load("motion-entry.json"), "{\"select\": [1, 2], \"operation\": \"enter\"}",
            "{\"operation\": \"donothing_complete\"}");
        assertTrue(Transcript.contains("operation batch_complete on soecadm_motion [1]"));
        // After batch_complete on motion 1, the list's selection must again be rows 1 and 2.
        assertEquals("[1,2]", JSON.toJSONString(((ListView) host.root()).getSelectedRows().getPrimaryKeyValues()));

        JSONObject scenario = Scenarios.load("motion-entry.json");
        // Refusing donothing_save on the single popup must keep single_save from ever reaching the
        // list.
        scenario.put("refuse", JSON.parseObject("{\"soecadm_motionsingle/donothing_save\": \"动议结论必填。\"}"));
        start(scenario, "{\"select\": [1], \"operation\": \"enter\"}", "{\"operation\": \"donothing_save\"}");
        assertTrue(Transcript.contains("operation donothing_save on soecadm_motionsingle refused"));
        assertFalse(Transcript.contains("single_save"));
    }
}
