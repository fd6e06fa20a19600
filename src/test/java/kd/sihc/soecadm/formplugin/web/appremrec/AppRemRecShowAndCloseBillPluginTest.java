/*
 * Drives the registration attachment page through regrec-attach.json, sometimes with its steps or
 * data rows rewritten, then inspects the root FormView, the Transcript lines and the rows in Db.
 * The attachments are listed in a grid grouped by activity name. The retract and spread panels
 * swap visibility. A batch download builds a zip archive whose entries are named activity/file.
 * archivedText reads that archive back from the temp file cache through the first "download: "
 * transcript line, so it only works after a run that logged a download.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Transcript;

public class AppRemRecShowAndCloseBillPluginTest {

    /**
     * Keeps the scenario's data and open settings but replaces its steps with the given JSON
     * array, so each test drives its own clicks against the same data.
     */
    private static JSONObject attach(String steps) {
        JSONObject scenario = Scenarios.load("regrec-attach.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    @Test
    public void listsPanelsDownloadsSelectedAndPreviews() throws IOException {
        // The scenario's own steps lead to the download job, the archive and the preview asserted
        // below, with no further actions.
        FormView view = Scenarios.run("regrec-attach.json").root();
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("考察", view.getModel().getValue("activename", 2));
        assertEquals(803L, view.getModel().getValue("attid", 2));
        // The totalretract label shows the number of grid rows, 3 here.
        assertEquals("3", ((Label) view.getControl("totalretract")).getText());
        assertTrue(view.isVisible("retractview") && view.isVisible("downloads"));
        assertFalse(view.isVisible("spreadview"));
        // Only the start of the job's ended payload is matched, up to the file list, so fields
        // after it are not checked.
        assertTrue(Transcript.contains("job 附件批量下载中 ended: {\"files\":[\"任免登记/任免审批表.pdf\",\"考察/谈话记录.docx\"],"));
        assertTrue(Transcript.contains("archive entries: [任免登记/任免审批表.pdf, 考察/谈话记录.docx]"));
        assertEquals("谈话记录：张三", archivedText("考察/谈话记录.docx"));
        assertTrue(Transcript.contains("preview attachment: 考察报告.docx /attach/download.do?path=%2Fsoecadm%2Finv%2Freport.docx"));
    }

    /** The text of an entry of the archive the page downloaded, read back from the temporary file store. */
    private static String archivedText(String entryName) throws IOException {
        // substring(10) drops the ten characters of "download: ", leaving the address used as the
        // key into the temp file cache; get() throws if no download line was logged.
        String url = Transcript.lines().stream().filter(line -> line.startsWith("download: ")).findFirst().get().substring(10);
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            // Entries are scanned in archive order; the first entry with exactly this name wins,
            // and null is returned if none matches.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals(entryName)) {
                    // After getNextEntry, reading the ZipInputStream yields only the current
                    // entry's bytes.
                    return new String(ByteStreams.toByteArray(zip), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    @Test
    public void archiveReadsFilesByStoredPathOrEncodedDownloadAddressAndKeepsSameNamesApart() {
        JSONObject scenario = Scenarios.load("regrec-attach.json");
        JSONArray rows = scenario.getJSONObject("data").getJSONArray("bos_attachment");
        // Row 0 gets a plain storage path and row 2 an encoded download address with an extra id
        // parameter; the unchanged archive entries show that both forms resolve to the files.
        rows.getJSONObject(0).put("url", "/soecadm/reg/approval.pdf");
        rows.getJSONObject(2).put("url", "/attach/download.do?path=%2Fsoecadm%2Finv%2Ftalk.docx&id=803");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("archive entries: [任免登记/任免审批表.pdf, 考察/谈话记录.docx]"));

        // Renaming row 1 gives the two selected rows of the same activity the same file name, so
        // the second entry is suffixed (2) and does not overwrite the first.
        rows.getJSONObject(1).put("name", "谈话记录.docx");
        scenario.put("steps", JSON.parseArray("[{\"select\": [1, 2], \"entry\": \"entryentity\"}, {\"click\": \"download\"}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("archive entries: [考察/谈话记录.docx, 考察/谈话记录(2).docx]"));
    }

    @Test
    public void retractAndSpreadSwapThePanels() {
        FormView view = Scenarios.run(attach("[{\"click\": \"retract\"}]")).root();
        assertTrue(view.isVisible("spreadview"));
        assertFalse(view.isVisible("retractview"));
        view.click("spread");
        assertTrue(view.isVisible("retractview"));
        assertFalse(view.isVisible("spreadview"));
    }

    @Test
    public void downloadChecksRightSelectionAndExistence() {
        // With no row selected, the download is refused with a tip.
        JSONObject scenario = attach("[{\"click\": \"download\"}]");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 请选择要执行的数据。"));

        scenario = attach("[{\"select\": [1], \"entry\": \"entryentity\"}, {\"click\": \"download\"}]");
        // Dropping the grants removes the download right, so a selected row is still refused with
        // an error.
        scenario.remove("grants");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("error: 无干部选拔任用纪实表的“下载附件”权限，请联系管理员。"));

        FormView view = Scenarios.run(attach("[]")).root();
        // Deleting attachment 802 after the page has loaded leaves grid row 1 stale, so both its
        // download and its hyperlink preview must report the missing file.
        Db.delete("bos_attachment", Collections.singletonList(802L));
        EntryGrid grid = view.getControl("entryentity");
        grid.selectRows(new int[] {1});
        view.click("download");
        assertTrue(Transcript.contains("tip: 附件已不存在，无法下载。"));
        grid.hyperLinkClick("activeattcahment", 1);
        assertTrue(Transcript.contains("tip: 该附件不存在，无法预览，请刷新页面。"));
        // No "job " line at all means none of the refused downloads started a background job.
        assertFalse(Transcript.contains("job "));
    }

    @Test
    public void registrationWithoutAttachmentsHidesGridAndCounters() {
        JSONObject scenario = attach("[]");
        // Without attachment rows, the grid, the download button, the counters and the retract
        // view are hidden, and the page shows the spread view and its image.
        scenario.getJSONObject("data").remove("bos_attachment");
        FormView view = Scenarios.run(scenario).root();
        assertFalse(view.isVisible("flexentryentity") || view.isVisible("downloads") || view.isVisible("retractview"));
        assertFalse(view.isVisible("totalretract") || view.isVisible("totalspread"));
        assertTrue(view.isVisible("spreadview") && view.isVisible("image"));
    }
}
