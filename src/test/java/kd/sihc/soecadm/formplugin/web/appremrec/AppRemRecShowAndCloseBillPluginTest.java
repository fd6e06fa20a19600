package kd.sihc.soecadm.formplugin.web.appremrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Transcript;

public class AppRemRecShowAndCloseBillPluginTest {

    private static JSONObject attach(String steps) {
        JSONObject scenario = Scenarios.load("regrec-attach.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    @Test
    public void listsPanelsDownloadsSelectedAndPreviews() {
        FormView view = Scenarios.run("regrec-attach.json").root();
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("考察", view.getModel().getValue("activename", 2));
        assertEquals(803L, view.getModel().getValue("attid", 2));
        assertEquals("3", ((Label) view.getControl("totalretract")).getText());
        assertTrue(view.isVisible("retractview") && view.isVisible("downloads"));
        assertFalse(view.isVisible("spreadview"));
        assertTrue(Transcript.contains("job 附件批量下载中 ended: {\"files\":[\"任免登记/任免审批表.pdf\",\"考察/谈话记录.docx\"],"));
        assertTrue(Transcript.contains("download: /soecadm/appremrec/page1/attachments.zip"));
        assertTrue(Transcript.contains("preview attachment: 考察报告.docx /attach/download.do?path=%2Fsoecadm%2Finv%2Freport.docx"));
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
        JSONObject scenario = attach("[{\"click\": \"download\"}]");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 请选择要执行的数据。"));

        scenario = attach("[{\"select\": [1], \"entry\": \"entryentity\"}, {\"click\": \"download\"}]");
        scenario.remove("grants");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("error: 无干部选拔任用纪实表的“下载附件”权限，请联系管理员。"));

        FormView view = Scenarios.run(attach("[]")).root();
        Db.delete("bos_attachment", Collections.singletonList(802L));
        EntryGrid grid = view.getControl("entryentity");
        grid.selectRows(new int[] {1});
        view.click("download");
        assertTrue(Transcript.contains("tip: 附件已不存在，无法下载。"));
        grid.hyperLinkClick("activeattcahment", 1);
        assertTrue(Transcript.contains("tip: 该附件不存在，无法预览，请刷新页面。"));
        assertFalse(Transcript.contains("job "));
    }

    @Test
    public void registrationWithoutAttachmentsHidesGridAndCounters() {
        JSONObject scenario = attach("[]");
        scenario.getJSONObject("data").remove("bos_attachment");
        FormView view = Scenarios.run(scenario).root();
        assertFalse(view.isVisible("flexentryentity") || view.isVisible("downloads") || view.isVisible("retractview"));
        assertFalse(view.isVisible("totalretract") || view.isVisible("totalspread"));
        assertTrue(view.isVisible("spreadview") && view.isVisible("image"));
    }
}
