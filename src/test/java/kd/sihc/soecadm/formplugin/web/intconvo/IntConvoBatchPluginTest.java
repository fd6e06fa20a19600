/*
 * Checks the batch form for integrity conversations, which edits several soecadm_intconvo bills
 * together in one grid. Complete and save run as donothing operations on the form and are
 * forwarded as batch_complete or batch_save on the selected bill ids, with the grid serialized
 * under batchDataEntity. Completion also sends pop_attachment_data, and bills listed as not
 * pending appear in the completed set. Deleting every grid row and completing while an upload is
 * still running are refused with tips.
 */
package kd.sihc.soecadm.formplugin.web.intconvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class IntConvoBatchPluginTest {

    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("talk-intconvo.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    @Test
    public void batchCompletesTheGridAndNotPendingBillsOnTheList() {
        Scenarios.run("talk-intconvo.json");
        // The list F7 opens modally with residue=197, followed by a listing of bill 4.
        assertTrue(Transcript.contains("show bos_listf7 (Modal) {residue=197}"));
        assertTrue(Transcript.contains("list soecadm_intconvo: [4]"));
        // The attachment dialog opens for bill 2, keyed by the attachment panel and entity number.
        assertTrue(Transcript.contains("show soecadm_attach (Modal) {info={\"attachKey\":\"attachmentpanel\",\"entityNumber\":\"soecadm_intconvo\",\"id\":2,"));
        // The complete call covers bills 2, 4 and 3, and its grid carries only the rows for bills
        // 2 and 4.
        assertTrue(Transcript.contains("operation batch_complete on soecadm_intconvo [2, 4, 3] {batchDataEntity=serialized {percategory=B, "
                + "convoperson=纪委监委派驻组, convopersonentry=[], entryentity=[{intconvo=2, fullname=周八, fullnumber=E302}, "
                + "{intconvo=4, fullname=冯一, fullnumber=E305}], jconvoperson=纪委监委派驻组}, pop_attachment_data=[{\"uid\":\"t1\""));
    }

    @Test
    public void saveGoesToBatchSave() {
        Scenarios.run(scenario("[{\"operation\": \"donothing_save\"}]"));
        // Save forwards bills 1, 2 and 3 to batch_save with the serialized grid.
        assertTrue(Transcript.contains("operation batch_save on soecadm_intconvo [1, 2, 3] {batchDataEntity=serialized"));
    }

    @Test
    public void uploadingAttachmentsAndDeletingEveryRowAreRefused() {
        // Both rows are selected before btn_del, so the delete would empty the grid and is
        // refused; a file with status uploading then blocks donothing_complete.
        Host host = Scenarios.run(scenario("[{\"select\": [0, 1], \"entry\": \"entryentity\"},"
                + " {\"item\": \"btn_del\", \"toolbar\": \"intconvotoolbar\"},"
                + " {\"upload\": \"attachmentpanelap\", \"files\": [{\"name\": \"记录.pdf\", \"uid\": \"t1\", \"status\": \"uploading\"}]},"
                + " {\"operation\": \"donothing_complete\"}]"));
        assertTrue(Transcript.contains("tip: 请至少保留一行数据。"));
        assertEquals(2, host.root().getModel().getEntryEntity("entryentity").size());
        assertTrue(Transcript.contains("tip: 附件正在上传，请上传完成后再操作。"));
        assertTrue(Transcript.contains("operation donothing_complete cancelled"));
        // No batch_complete line appears, so the cancelled completion forwarded nothing.
        assertFalse(Transcript.contains("batch_complete"));
    }
}
