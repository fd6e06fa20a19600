/*
 * Tests the form that enters appointment and removal collection records. It plays the
 * coll-inputmain.json scenario through Scenarios, then checks saved rows in Db, lines in
 * Transcript, or the model and control states of the opened root view. The scenario helper keeps
 * that file's data and swaps in the form to open, the record ids passed as the id parameter, and
 * the steps to play, so every test starts from the same data.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class InputAppRemCollZMPluginTest {

    /**
     * The open object is built by string concatenation, so ids must already be JSON array text
     * such as "[4]" or "[4, 6]" and steps a JSON array; passing "[]" as steps opens the form and
     * plays nothing.
     */
    private static JSONObject scenario(String form, String ids, String steps) {
        JSONObject scenario = Scenarios.load("coll-inputmain.json");
        scenario.put("open", JSON.parseObject("{\"form\": \"" + form + "\", \"params\": {\"id\": " + ids + "}}"));
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    @Test
    public void savedValuesGoOntoEveryRecordAndAttachmentsOntoTheFirst() {
        // The unchanged scenario saves across records 4 and 6. Each shared value is checked on
        // both records, while the attachment upload line names only record 4 and record 6 must get
        // none.
        Scenarios.run("coll-inputmain.json");
        for (long id : new long[] {4L, 6L}) {
            DynamicObject coll = Db.find("soecadm_appremcoll", id);
            assertEquals(71L, coll.getLong("tposition.id"));
            // the non-standard position brought its own department and company
            assertEquals(22L, coll.getLong("tdepartment.id"));
            assertEquals(11L, coll.getLong("tcompany.id"));
            assertEquals(41L, coll.getLong("tjobgrade.id"));
            assertEquals("干任〔2024〕12号", coll.getString("dispbatchnumber"));
            assertEquals("同批免职", coll.getString("extremark"));
        }
        // The name is checked on record 4 only, since it is that record's own value rather than
        // one of the shared entries.
        assertEquals("李四", Db.find("soecadm_appremcoll", 4L).getString("fullname"));
        // The parent receives a map with a success result for the save key, and the form is closed
        // after that.
        assertTrue(Transcript.contains("return to parent: {operationResult=success, operateName=保存, operateKey=save}"));
        assertTrue(Transcript.contains("attachments uploaded to soecadm_appremcoll #4 attachmentpanel: 1"));
        assertFalse(Transcript.contains("#6 attachmentpanel"));
        assertTrue(Transcript.contains("closed soecadm_inpremmain"));
    }

    @Test
    public void recordValuesAndExtensionFieldsLoadIntoTheForm() {
        // Opening record 4 with no steps shows what loading alone puts into the model and
        // controls.
        FormView view = Scenarios.run(scenario("soecadm_inpremmain", "[4]", "[]")).root();
        assertEquals("李四", view.getModel().getValue("name"));
        // extremark here holds the stored record's value, unlike the value the save scenario
        // writes onto both records.
        assertEquals("待定", view.getModel().getValue("extremark"));
        assertTrue(view.isVisible("t_flex"));
        assertFalse(view.isEnabled("rpositionname"));
    }

    @Test
    public void jobPatternTakesTheConfiguredJob() {
        // The steps set the pattern to 1, choose position 71, then switch the pattern to 2; the
        // assertions show that the switch clears the chosen position.
        JSONObject scenario = scenario("soecadm_inpremmain", "[4]", "[{\"set\": \"tpostpattern\", \"value\": \"1\"},"
                + " {\"set\": \"tposition\", \"value\": 71}, {\"set\": \"tpostpattern\", \"value\": \"2\"}]");
        // Adds one parameter row numbered dismissposi whose paramval 61 becomes the job id, so the
        // job comes from this configuration and not from position 71.
        scenario.getJSONObject("data").put("soebs_outparamconfig",
                JSON.parseArray("[{\"id\": 1, \"number\": \"dismissposi\", \"paramval\": \"61\", \"paramentity\": \"hbjm_jobhr\"}]"));
        DynamicObject data = Scenarios.run(scenario).root().getModel().getDataEntity();
        assertEquals(null, data.get("tposition"));
        assertEquals(61L, data.getLong("tjob.id"));
    }

    @Test
    public void failedSaveRebindsTheAttachmentsAndStaysOpen() {
        JSONObject scenario = scenario("soecadm_inpremmain", "[4]",
                "[{\"upload\": \"attachmentpanelap\", \"files\": [{\"name\": \"免职通知.pdf\", \"url\": \"tempfile/002\"}]}, {\"operation\": \"save\"}]");
        // refuse maps an entity and operation to a message, so the save of soecadm_appremcoll
        // fails with that text and the failure path runs.
        scenario.put("refuse", JSON.parseObject("{\"soecadm_appremcoll/save\": \"生效日期必填。\"}"));
        // One attachment is already stored for record 4 on attachmentpanel; the assertions show it
        // is not among the files bound for saving again.
        scenario.getJSONObject("data").put("bos_attachment", JSON.parseArray(
                "[{\"id\": 90, \"entity\": \"soecadm_appremcoll\", \"finterid\": 4, \"fattachmentpanel\": \"attachmentpanel\", \"name\": \"任免表.docx\", \"url\": \"soecadm/4/任免表.docx\", \"uid\": \"u90\"}]"));
        Host host = Scenarios.run(scenario);
        assertTrue(Transcript.contains("return to parent: {operationResult=failed: 生效日期必填。"));
        assertFalse(Transcript.contains("closed soecadm_inpremmain"));
        // Reads the panel after the failed save, while the form is still open.
        List<Map<String, Object>> files = ((AttachmentPanel) host.root().getControl("attachmentpanelap")).getAttachmentData();
        // only the uploaded file is saved again; the stored one is bound for display
        assertEquals(1, files.size());
        assertEquals("免职通知.pdf", files.get(0).get("name"));
    }

    @Test
    public void notMainFormLocksNameAndHidesTheGroupWithoutRemoval() {
        // Opens another form on records 4 and 6, sets the effective date and saves; record 6 is
        // given type 1 before the run.
        JSONObject scenario = scenario("soecadm_inpapp", "[4, 6]", "[{\"set\": \"effectdate\", \"value\": \"2024-07-10\"}, {\"operation\": \"save\"}]");
        scenario.getJSONObject("data").getJSONArray("soecadm_appremcoll").getJSONObject(1).put("type", "1");
        FormView view = Scenarios.run(scenario).root();
        assertTrue(view.isVisible("t_flex"));
        assertFalse(view.isEnabled("name"));
        // The date entered once is stored on both records.
        assertEquals("2024-07-10", Transcript.show(Db.find("soecadm_appremcoll", 4L).getDate("effectdate")));
        assertEquals("2024-07-10", Transcript.show(Db.find("soecadm_appremcoll", 6L).getDate("effectdate")));
        // The save leaves the stored position name on record 4 as it was.
        assertEquals("财务部经理", Db.find("soecadm_appremcoll", 4L).getString("rpositionname"));

        // Reuses the same scenario object with both records at type 1; the group t_flex is then
        // hidden, whereas it stayed visible while only record 6 had type 1.
        scenario.getJSONObject("data").getJSONArray("soecadm_appremcoll").getJSONObject(0).put("type", "1");
        assertFalse(Scenarios.run(scenario).root().isVisible("t_flex"));
    }
}
