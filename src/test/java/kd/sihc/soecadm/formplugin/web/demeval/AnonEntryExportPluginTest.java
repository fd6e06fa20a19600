/*
 * Checks the anonymous account export of a democratic evaluation bill. The file name starts with
 * fixed text and ends with today's date as yyyyMMdd, the id column is dropped, and passwords are
 * read from the form. A bill with an empty name shows a tip and exports nothing.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class AnonEntryExportPluginTest {

    @Test
    public void fileIsNamedAndTheIdColumnDroppedAndPasswordsComeFromTheForm() {
        Scenarios.run("demeval-export.json");
        // The date part is computed at run time, so the check holds on any day.
        assertTrue(Transcript.contains("export file 匿名民主测评_匿名账号_" + new SimpleDateFormat("yyyyMMdd").format(new Date())));
        assertTrue(Transcript.contains("export column 0 accountanon"));
        assertTrue(Transcript.contains("export column 1 passwordanon"));
        assertFalse(Transcript.contains("anonentry_id"));
        // The password is the one stored in the form's entry row, not one generated during export.
        assertTrue(Transcript.contains("export row 2: accountanon=MZ002 passwordanon=Ww7n2Hxe"));
    }

    @Test
    public void aBillWithoutNameIsNotExported() {
        JSONObject scenario = Scenarios.load("demeval-export.json");
        // An empty name fails the required-field check before any file is written.
        scenario.getJSONObject("data").getJSONArray("soecadm_demeval").getJSONObject(0).put("name", "");
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("tip: 请按要求填写“名称”。"));
        assertFalse(Transcript.contains("export file"));
    }
}
