/*
 * Tests editing the attachments of a card's sub-entry row in a modal sub-form and storing them
 * with the bill, using motionpre-attach.json and a variant that keeps a file. run replaces only
 * the steps of the base scenario. attachText reads the attachtext cell of row 0 in the first
 * embedded soecadm_motionpjcard view.
 */
package kd.sihc.soecadm.formplugin.web.apprempre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class AppRemPreAttachEditTest {

    /**
     * Attachment JSON stored on the row before any edit; it is passed to the sub-form as
     * key_attach and is what a cancelled edit leaves behind.
     */
    private static final String FIRST = "[{\"uid\":\"u1\",\"name\":\"干部履历.pdf\",\"url\":\"soecadm/soecadm_motionpre/1/干部履历.pdf\"}]";

    private static Object attachText(Host host) {
        return host.embedded("soecadm_motionpjcard", 0).getModel().getValue("attachtext", 0);
    }

    private static Host run(String steps) {
        JSONObject scenario = Scenarios.load("motionpre-attach.json");
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    @Test
    public void rowAttachmentsAreEditedInTheSubFormAndStoredWithTheBill() {
        Scenarios.run("motionpre-attach.json");
        assertTrue(Transcript.contains("show soecadm_mpsubattch (Modal) {key_attach=" + FIRST + "} #111 EDIT"));
        // The parent gets the uploaded file with its temporary url, while the stored text holds a
        // url under the bill's own folder.
        assertTrue(Transcript.contains("return to parent: [{uid=u2, name=推荐表.pdf, url=tempfile/002}]"));
        String stored = Db.find("soecadm_motionpre", 1L).getDynamicObjectCollection("soecadm_motionpjcard").get(0)
                .getDynamicObjectCollection("mpsubentry").get(0).getString("attachtext");
        assertEquals("[{\"uid\":\"u2\",\"name\":\"推荐表.pdf\",\"url\":\"soecadm/soecadm_motionpre/1/推荐表.pdf\"}]", stored);

        // a kept file comes back once, after the uploaded one
        Scenarios.run("motionpre-attachkeep.json");
        assertTrue(Transcript.contains("return to parent: [{uid=u2, name=推荐表.pdf, url=tempfile/002},"
                + " {uid=u1, name=干部履历.pdf, url=soecadm/soecadm_motionpre/1/干部履历.pdf}]"));
    }

    @Test
    public void closingWithoutEnterKeepsTheRowAndRemovingAllClearsIt() {
        // Step that opens the attachment sub-form for row 0 of mpsubentry in the first card.
        String open = "{\"in\": \"soecadm_motionpjcard\", \"operation\": \"opt_attach\", \"entry\": \"mpsubentry\", \"row\": 0}";
        // Uploading and then closing without pressing enter leaves the row's text equal to FIRST.
        assertEquals(FIRST, attachText(run("[" + open + ", {\"upload\": \"attachmentpanelap\", \"files\": [{\"uid\": \"u2\"}]},"
                + " {\"close\": true}]")));
        // Removing the only file, u1, and confirming leaves attachtext null rather than an empty
        // array.
        assertNull(attachText(run("[" + open + ", {\"remove\": \"attachmentpanelap\", \"uid\": \"u1\"}, {\"operation\": \"btn_enter\"}]")));
    }
}
