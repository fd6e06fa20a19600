/*
 * Covers the talk list and bill. Results are entered through a single or multi dialog that hands
 * serialized data and attachments to list operations, and the list refreshes when the dialog
 * closes. Failed results name the person, the dialog keeps at least one row, and the bill opens in
 * edit or view status. Cases load talk-convo.json, replace steps, add refusals keyed by form and
 * operation, or set which form opens, then read the Transcript lines, Db and the Host's views.
 */
package kd.sihc.soecadm.formplugin.web.convo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class ConvoTest {

    /**
     * Replaces the steps of the base scenario, keeping its data, grants and open target.
     */
    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("talk-convo.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    @Test
    public void entryDialogsHandTheirDataToTheListAndTheBillOpensReadOnly() {
        Scenarios.run("talk-convo.json");
        // one record: the single dialog with the record's persons, positions, values and attachments
        assertTrue(Transcript.contains("show soecadm_inpconvo_single (Modal) {convo_id=1}"));
        assertTrue(Transcript.contains("operation single_save on soecadm_convo [1] {inpconvo=serialized {percategory=C, "
                + "convoperson=组织部刘部长, convopersonentry=[{inconvoperson=#201 张三, empposorgrel=#301}], convoid=1, "
                + "convodate=2024-06-01, convoaddr=二楼会议室, convosm=谈话顺利，本人无异议, jconvoperson=张三；组织部刘部长}, "
                + "pop_attachment_data=[{\"uid\":\"t1\""));
        // The attachment travels in the operation's options as pop_attachment_data, and attachment
        // 801 is not in Db after the run.
        assertNull(Db.find("bos_attachment", 801L));
        // closing the dialog refreshes the list
        List<String> lines = Transcript.lines();
        // The line right after the close must be the list reload, which proves the refresh follows
        // the close.
        assertTrue(lines.get(lines.indexOf("closed soecadm_inpconvo_single") + 1).startsWith("list soecadm_convo: "));
        // several: the multi dialog, its lookup narrowed to pending, permitted, not listed records
        assertTrue(Transcript.contains("show soecadm_inpconvo_multi (Modal) {convo_id=2,3}"));
        // Records 2 and 3 are already in the dialog, so the lookup offers 1 and 5. The completion
        // then covers 3 and 5, the rows left after the dialog's edits.
        assertTrue(Transcript.contains("list soecadm_convo: [1, 5]"));
        // The attachment dialog receives the panel key, entity and record id as JSON, here for
        // record 3.
        assertTrue(Transcript.contains("show soecadm_attach (Modal) {info={\"attachKey\":\"attachmentpanel\",\"entityNumber\":\"soecadm_convo\",\"id\":3,"));
        assertTrue(Transcript.contains("operation multi_compl on soecadm_convo [3, 5] {inpconvo=serialized"));
        assertTrue(Transcript.contains("closed soecadm_inpconvo_multi"));
        // a completed talk opens read-only, its lock released
        assertTrue(Transcript.contains("mutex released: soecadm_convo modify #4"));
        assertTrue(Transcript.contains("caption of soecadm_convo: 任职谈话-郑十"));
    }

    @Test
    public void failedListOperationNamesThePersonAndAFailedDialogStaysOpen() {
        JSONObject scenario = scenario("[{\"select\": [1], \"operation\": \"inpconvo\"}, {\"operation\": \"btn_save\"}]");
        // A refusal keyed as form/operation makes that operation fail with the given text. The
        // result then adds a second message in which the bill number is replaced by the person's
        // name.
        scenario.put("refuse", JSON.parseObject("{\"soecadm_convo/single_save\": \"RZTH-001：谈话日期晚于今天。\"}"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("operation result: failed: RZTH-001：谈话日期晚于今天。; 孙七：谈话日期晚于今天。"));

        // Refusing the dialog's own save stops it before single_save is run, and the dialog stays
        // on top.
        scenario.put("refuse", JSON.parseObject("{\"soecadm_inpconvo_single/btn_save\": \"谈话时间必填。\"}"));
        Host host = Scenarios.run(scenario);
        assertFalse(Transcript.contains("single_save"));
        assertEquals("soecadm_inpconvo_single", host.top().getFormId());
    }

    @Test
    public void multiDialogKeepsAtLeastOneRow() {
        // The first delete has nothing selected and gives the selection tip. Deleting both rows is
        // then refused, so both rows stay.
        Host host = Scenarios.run(scenario("[{\"select\": [2, 3], \"operation\": \"inpconvo\"},"
                + " {\"item\": \"btn_del\", \"toolbar\": \"toolbar_operation\"},"
                + " {\"select\": [0, 1], \"entry\": \"convo_entity\"}, {\"item\": \"btn_del\", \"toolbar\": \"toolbar_operation\"}]"));
        assertTrue(Transcript.contains("tip: 请选择要执行的数据。"));
        assertTrue(Transcript.contains("tip: 请至少保留一行数据。"));
        assertEquals(2, host.top().getModel().getEntryEntity("convo_entity").size());
    }

    @Test
    public void billIsEditableWhenPendingOrFromTheRecordAndReadOnlyAfterCompletion() {
        JSONObject scenario = scenario("[{\"operation\": \"convocompl\"}]");
        // Opening pending bill 1 directly and completing it switches the bill to view and
        // refreshes it, without the lock release seen when a completed bill is opened from the
        // list.
        scenario.put("open", JSON.parseObject("{\"form\": \"soecadm_convo\", \"pk\": 1}"));
        Host host = Scenarios.run(scenario);
        FormView bill = host.root();
        assertFalse(Transcript.contains("mutex released"));
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertTrue(Transcript.contains("refreshed soecadm_convo"));

        // Opened from the record form, bill 4 stays editable, although the first case shows it
        // opening read-only from the list.
        scenario.put("open", JSON.parseObject("{\"form\": \"soecadm_convo\", \"pk\": 4, \"params\": {\"openfromrec\": \"soecadm_appremrec\"}}"));
        scenario.put("steps", JSON.parseArray("[]"));
        assertEquals(OperationStatus.EDIT, Scenarios.run(scenario).root().getStatus());
    }
}
