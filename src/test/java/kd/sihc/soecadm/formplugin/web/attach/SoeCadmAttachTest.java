/*
 * Tests attachment staging for activity bills. openForm copies a bill panel's attachments into a
 * soecadm_attach staging record and shows it as a modal. transferAttach moves the staged files
 * back onto the bill for the successful pks of an operation, and transferAttach2InvRecord copies
 * the staged files onto an investigation record. Results are read from Db rows,
 * AttachmentServiceHelper and the Transcript.
 */
package kd.sihc.soecadm.formplugin.web.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class SoeCadmAttachTest {

    /**
     * Inline scenario with user 10, one grant, two soecadm_pubper bills, and one attachment (id
     * 91) on bill 1's attachmentpanel. The source form opens on bill 1. Removing the grant leads
     * to the rights error in the last test.
     */
    private static final String SOURCE = "{\"user\": {\"id\": 10}, \"grants\": [\"soecadm_pubper/4715a0df000000ac\"],"
        + " \"data\": {\"soecadm_pubper\": [{\"id\": 1, \"billno\": \"GS-001\"}, {\"id\": 2, \"billno\": \"GS-002\"}],"
        + " \"bos_attachment\": [{\"id\": 91, \"entity\": \"soecadm_pubper\", \"finterid\": 1, \"fattachmentpanel\": \"attachmentpanel\","
        + " \"name\": \"old.pdf\", \"uid\": \"u1\", \"url\": \"/soecadm/old.pdf\"}]},"
        + " \"open\": {\"form\": \"soecadm_pubper\", \"pk\": 1}}";

    @Test
    public void stagingFormFillsItsKeysFromTheParameterAndSavesSilently() {
        // activity-attach.json opens the staging form, which fills billnumber, attachmentkey,
        // pageid and billid from its parameter. Saving it shows no message.
        Host host = Scenarios.run("activity-attach.json");
        DynamicObject staged = Db.rows("soecadm_attach").get(0);
        assertEquals("soecadm_outaudit", staged.getString("billnumber"));
        assertEquals("attachmentpanel", staged.getString("attachmentkey"));
        assertEquals("page42", staged.getString("pageid"));
        assertEquals(7L, staged.getLong("billid"));
        assertFalse(host.root().invokeOperation("save").isShowMessage());
    }

    @Test
    public void openFormStagesTheBillsAttachmentsOnceAndTransferReplacesThem() {
        FormView source = Host.start(SOURCE).root();
        SoeCadmMaintainAttachUtils.openForm(source, 1L, "soecadm_pubper", "attachmentpanel");
        // Opening twice for the same bill and panel still creates only one staging row.
        SoeCadmMaintainAttachUtils.openForm(source, 1L, "soecadm_pubper", "attachmentpanel");
        assertEquals(1, Db.rows("soecadm_attach").size());
        long stagingId = Db.rows("soecadm_attach").get(0).getLong("id");
        assertTrue(Transcript.contains("show soecadm_attach (Modal) {info=") && Transcript.contains("#" + stagingId + " EDIT"));
        List<Map<String, Object>> staged = AttachmentServiceHelper.getAttachments("soecadm_attach", stagingId, "attachmentpanelap");
        // The staged URL is the original path, URL-encoded, behind /attach/download.do?path=.
        assertEquals("/attach/download.do?path=%2Fsoecadm%2Fold.pdf", staged.get(0).get("url"));
        // the staging bill's panel shows the staged file
        AttachmentPanel panel = FormView.OPEN.get(FormView.OPEN.size() - 1).getControl("attachmentpanelap");
        assertEquals("old.pdf", panel.getAttachmentData().get(0).get("name"));

        AttachmentServiceHelper.upload("soecadm_attach", stagingId, "attachmentpanelap",
            Collections.singletonList(JSONObject.parseObject("{\"name\": \"new.pdf\", \"uid\": \"u2\", \"url\": \"/new.pdf\"}")));
        // staged for another panel of the bill: not transferred here, and its row stays
        SoeCadmMaintainAttachUtils.openForm(source, 1L, "soecadm_pubper", "otherpanel");
        long otherId = Db.rows("soecadm_attach").get(1).getLong("id");
        AttachmentServiceHelper.upload("soecadm_attach", otherId, "attachmentpanelap",
            Collections.singletonList(JSONObject.parseObject("{\"name\": \"other.pdf\", \"uid\": \"u3\", \"url\": \"/other.pdf\"}")));
        OperationResult result = new OperationResult();
        // Only pk 1 is marked successful, so only bill 1's attachmentpanel staging is transferred.
        result.setSuccessPkIds(Collections.<Object>singletonList(1L));
        SoeCadmMaintainAttachUtils.transferAttach(source.getPageId(), result, "soecadm_pubper", "attachmentpanel");
        List<Map<String, Object>> onBill = AttachmentServiceHelper.getAttachments("soecadm_pubper", 1L, "attachmentpanel");
        // Bill 1's panel now holds two files, with new.pdf second. The original attachment row 91
        // is deleted, and the transferred staging row is removed while the otherpanel row stays.
        assertEquals(2, onBill.size());
        assertEquals("/attach/download.do?path=%2Fnew.pdf", onBill.get(1).get("url"));
        assertTrue(Db.find("bos_attachment", 91L) == null);
        assertEquals(Collections.singletonList(otherId), Db.ids(Db.rows("soecadm_attach")));
    }

    @Test
    public void invRecordCollectsTheStagedFilesAndKeepsTheStagingRows() {
        FormView source = Host.start(SOURCE).root();
        SoeCadmMaintainAttachUtils.openForm(source, 1L, "soecadm_pubper", "attachmentpanel");
        SoeCadmMaintainAttachUtils.openForm(source, 2L, "soecadm_pubper", "attachmentpanel");
        // Bills 1 and 2 are passed as a set, and 77 is the target record. Only one file arrives
        // because only bill 1 had an attachment, and both staging rows remain.
        SoeCadmMaintainAttachUtils.transferAttach2InvRecord(source.getPageId(), new java.util.HashSet<>(JSON.parseArray("[1, 2]")), 77L, "attachmentpanel");
        assertEquals(1, AttachmentServiceHelper.getAttachments("soecadm_invrecord", 77L, "attachmentpanel").size());
        assertEquals(2, Db.rows("soecadm_attach").size());
    }

    @Test
    public void openFormWithoutModifyRightShowsAnErrorAndStagesNothing() {
        JSONObject scenario = JSON.parseObject(SOURCE);
        // Without grants, openForm shows the modify rights error and creates no staging row.
        scenario.remove("grants");
        SoeCadmMaintainAttachUtils.openForm(Host.start(scenario.toJSONString()).root(), 1L, "soecadm_pubper", "attachmentpanel");
        assertTrue(Transcript.contains("error: 无“任前公示”的“修改”权限，请联系管理员。"));
        assertTrue(Db.rows("soecadm_attach").isEmpty());
    }
}
