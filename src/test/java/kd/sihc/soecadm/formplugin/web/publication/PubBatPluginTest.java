/*
 * Tests the publication batch form through the motion-pubbat scenario. It covers bill numbering,
 * the date bounds sent to the client, the template lookup, the page cache the form keeps between
 * steps, and which people stay linked to a batch after saves. storedBatch extends the data with a
 * stored free-text batch and lets each test choose how the form opens and which steps run. Steps
 * can also be played one by one on the returned host, as the page cache test does to answer a
 * confirm.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class PubBatPluginTest {

    /** The scenario's data with a stored free-text batch (pk 5) holding people 11 and 12, opened as given. */
    private static Host storedBatch(String open, String steps) {
        JSONObject scenario = Scenarios.load("motion-pubbat.json");
        JSONObject data = scenario.getJSONObject("data");
        data.put("soecadm_pubbat", JSON.parseArray("[{\"id\": 5, \"billno\": \"GSPC-0005\", \"org\": 100, \"ispubtmpl\": false,"
            + " \"per_entity\": [{\"pubperid\": 11, \"pubpername\": \"张三\"}, {\"pubperid\": 12, \"pubpername\": \"李四\"}]}]"));
        // The first two soecadm_pubper rows are linked to batch 5, so they agree with its
        // per_entity rows.
        data.getJSONArray("soecadm_pubper").getJSONObject(0).put("pubbatid", 5);
        data.getJSONArray("soecadm_pubper").getJSONObject(1).put("pubbatid", 5);
        scenario.put("open", JSON.parseObject(open));
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    @Test
    public void newTemplateBatchIsNumberedFilledConfirmedAndEntered() {
        Host host = Scenarios.run("motion-pubbat.json");
        FormView batch = host.root();
        assertEquals("SOECADM_PUBBAT-0001", batch.getModel().getValue("billno"));
        // Each date bounds the other: start 2024-05-10 becomes the end's minimum, and end
        // 2024-05-16 becomes the start's maximum.
        assertTrue(Transcript.contains("client pubenddate.minDate = 2024-05-10"));
        assertTrue(Transcript.contains("client pubstartdate.maxDate = 2024-05-16"));
        assertTrue(Transcript.contains("lookup pubtmpl on soebs_tplmanage where [usescene.id = 1010 and (enable = '1') and (status = 'C')"));
        assertTrue(Transcript.contains("list soebs_tplmanage: [1]"));
        assertTrue(Transcript.contains("list soecadm_pubper: [11, 12]"));
        // bar_entersave is expected both to show as a cancelled operation and to end with a
        // success message.
        assertTrue(Transcript.contains("operation bar_entersave cancelled"));
        assertTrue(Transcript.contains("success: 录入成功。"));
        // The tag text is built from the batch's start and end dates.
        assertEquals("任前公示（公示期2024-05-10至2024-05-16）", batch.getModel().getValue("pubcontent_tag"));
        assertTrue(((BasedataEdit) batch.getControl("pubtmpl")).isMustInput());
        assertTrue(batch.getHidden().contains("btn_save") && !batch.getHidden().contains("flex_pubtmpl"));
        long batchId = (Long) batch.getModel().getDataEntity().getPkValue();
        // Person 11 gets the new batch's id while person 12 keeps 0. This matches 12 being the id
        // the page cache records when the last step is dropped.
        assertEquals(batchId, Db.find("soecadm_pubper", 11L).getLong("pubbatid"));
        assertEquals(0L, Db.find("soecadm_pubper", 12L).getLong("pubbatid"));
    }

    @Test
    public void pageCacheTracksTheTemplatePageAndDeletedPeopleAndAConfirmedSaveIsNotAskedAgain() {
        JSONObject scenario = Scenarios.load("motion-pubbat.json");
        // Dropping the scenario's last step leaves the form at a point where the cached values can
        // be read and the remaining steps played by hand.
        scenario.getJSONArray("steps").remove(scenario.getJSONArray("steps").size() - 1);
        Host host = Scenarios.run(scenario);
        FormView batch = host.root();
        assertEquals("12", batch.getPageCache().get("pubperid"));
        assertEquals("1", batch.getPageCache().get("isChanged"));
        assertEquals("soebs_tmplpreview", ((FormView) batch.getView(batch.getPageCache().get("tmpl_pageId"))).getFormId());
        // The pubtmpl cache entry holds JSON whose pubtmpl key is the chosen template id.
        assertEquals("1", JSON.parseObject(batch.getPageCache().get("pubtmpl")).getString("pubtmpl"));

        host.play(JSON.parseObject("{\"confirm\": \"Cancel\"}"));
        // Answering Cancel to the confirm must store no batch. After Yes, a later change and
        // bar_entersave must ask no confirm and clear the pubperid cache.
        assertTrue(Db.rows("soecadm_pubbat").isEmpty());
        host.play(JSON.parseObject("{\"operation\": \"bar_entersave\"}"));
        host.play(JSON.parseObject("{\"confirm\": \"Yes\"}"));
        // Clearing the transcript means the next check only sees lines from the second save.
        Transcript.clear();
        host.play(JSON.parseObject("{\"set\": \"pubtitle\", \"value\": \"任前公示（第二批）\"}"));
        host.play(JSON.parseObject("{\"operation\": \"bar_entersave\"}"));
        assertFalse(Transcript.contains("confirm:"));
        assertNull(batch.getPageCache().get("pubperid"));
    }

    @Test
    public void freeTextBatchReleasesDeletedPeopleOnSaveAndKeepsAtLeastOne() {
        // The first delete selects both rows and a tip is expected. The second delete removes row
        // 1 alone, and btn_save then stores batch 5 with one row.
        Host host = storedBatch("{\"form\": \"soecadm_pubbat\", \"pk\": 5}",
            "[{\"select\": [0, 1], \"entry\": \"per_entity\", \"item\": \"btn_del\", \"toolbar\": \"toolbar_operation\"},"
            + " {\"select\": [1], \"entry\": \"per_entity\", \"item\": \"btn_del\", \"toolbar\": \"toolbar_operation\"},"
            + " {\"operation\": \"btn_save\"}]");
        FormView batch = host.root();
        assertTrue(batch.getHidden().containsAll(JSON.parseArray("[\"flex_pubtmpl\", \"btn_preview\", \"bar_preview\"]")));
        assertEquals("11,12", batch.getPageCache().get("pubPerId"));
        assertTrue(Transcript.contains("tip: 请至少保留一行数据。"));
        assertFalse(Transcript.contains("confirm:"));
        assertEquals(5L, Db.find("soecadm_pubper", 11L).getLong("pubbatid"));
        assertEquals(0L, Db.find("soecadm_pubper", 12L).getLong("pubbatid"));
        assertEquals(1, Db.find("soecadm_pubbat", 5L).getDynamicObjectCollection("per_entity").size());

        // A plain save of the unchanged stored batch must show no success message.
        storedBatch("{\"form\": \"soecadm_pubbat\", \"pk\": 5}", "[{\"operation\": \"save\"}]");
        assertFalse(Transcript.contains("success:"));
    }

    @Test
    public void clearedDatesFallBackToTheSystemBoundsAndDoneBatchesOpenCaptionedForViewing() {
        Host host = storedBatch("{\"form\": \"soecadm_pubbat\", \"pk\": 5}",
            "[{\"set\": \"pubstartdate\", \"value\": \"2024-05-10\"}, {\"set\": \"pubstartdate\", \"value\": null},"
            + " {\"set\": \"pubenddate\", \"value\": \"2024-05-16\"}, {\"set\": \"pubenddate\", \"value\": null}]");
        // Clearing a date resets the other field's bound to the fixed limits 1900-01-01 and
        // 2999-12-31.
        assertEquals("1900-01-01", Transcript.show(((DateEdit) host.root().getControl("pubenddate")).getMinDate()));
        assertEquals("2999-12-31", Transcript.show(((DateEdit) host.root().getControl("pubstartdate")).getMaxDate()));

        host = storedBatch("{\"form\": \"soecadm_pubbat_aldycompl\", \"pk\": 5}", "[]");
        assertTrue(Transcript.contains("caption of soecadm_pubbat_aldycompl: 已完成公示-GSPC-0005"));
        assertEquals(OperationStatus.VIEW, host.root().getStatus());
        // With openfromrec and source record 14 of soecadm_pubper, the batch's org is expected to
        // read 200 rather than the stored 100.
        host = storedBatch("{\"form\": \"soecadm_pubbat_aldyinp\", \"pk\": 5, \"params\": {\"openfromrec\": true},"
            + " \"from\": {\"form\": \"soecadm_pubper\", \"pk\": 14}}", "[]");
        assertTrue(Transcript.contains("caption of soecadm_pubbat_aldyinp: 已录入公示-GSPC-0005"));
        assertEquals(OperationStatus.EDIT, host.root().getStatus());
        assertEquals(200L, host.root().getModel().getDataEntity().getLong("org.id"));
        assertTrue(host.root().getHidden().containsAll(JSON.parseArray("[\"advconap1\", \"flex_pubtmpl\", \"pubinscorg\"]")));
    }
}
