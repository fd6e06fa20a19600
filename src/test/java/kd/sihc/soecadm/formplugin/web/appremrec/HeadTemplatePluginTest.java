/*
 * Checks how the head template fills the person header of a registration from two scenarios:
 * regrec-head.json, with an outside person, and regrec-record.json, with an employee. Each test
 * reads the values from the model and checks whether the flex box around each value is visible.
 * For the outside person, the values come from the soecs_appremperson row, and its photo
 * attachment can be downloaded and previewed. For the employee, age and education come from cadre
 * file and education experience rows when those exist. Empty values hide their box, and a missing
 * person leaves the whole header empty.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class HeadTemplatePluginTest {

    /**
     * Reads the name of a basedata value; it throws a NullPointerException on an empty field, so
     * it is used only where a value is expected.
     */
    private static String name(FormView view, String field) {
        return ((DynamicObject) view.getModel().getValue(field)).getString("name");
    }

    @Test
    public void outsidePersonFillsHeaderAndPhotoDownloadsAndPreviews() {
        FormView view = Scenarios.run("regrec-head.json").root();
        assertEquals("赵六", view.getModel().getValue("fullname"));
        assertEquals("W302", view.getModel().getValue("fullnumber"));
        assertEquals("女", name(view, "gender"));
        assertEquals("回族", name(view, "folk"));
        assertEquals("硕士研究生", name(view, "education"));
        assertEquals("41", String.valueOf(view.getModel().getValue("age")));
        assertEquals("赵六.jpg", ((Label) view.getControl("outattachment")).getText());
        assertTrue(view.isVisible("flex_attachment"));
        // Filling the header is expected to leave getDataChanged false.
        assertFalse(view.getModel().getDataChanged());
        assertTrue(Transcript.contains("download: /attach/download.do?path=%2Fsoecs%2F302%2Fphoto.jpg"));
        assertTrue(Transcript.contains("preview attachment: 赵六.jpg /attach/download.do?path=%2Fsoecs%2F302%2Fphoto.jpg"));
    }

    @Test
    public void employeeTakesAgeAndEducationFromCadreFileElseFromEmployee() {
        FormView view = Scenarios.run("regrec-record.json").root();
        assertEquals("王五", view.getModel().getValue("fullname"));
        assertEquals("E201", view.getModel().getValue("fullnumber"));
        assertEquals("男", name(view, "gender"));
        assertEquals("45", String.valueOf(view.getModel().getValue("age")));
        // With the employee scenario's default data, the education and attachment boxes are
        // hidden.
        assertFalse(view.isVisible("flex_education") || view.isVisible("flex_attachment"));

        JSONObject scenario = Scenarios.load("regrec-record.json");
        scenario.put("steps", JSON.parseArray("[]"));
        JSONObject data = scenario.getJSONObject("data");
        // A birthday 38 years and one day back gives an age of exactly 38 on whatever day the test
        // runs.
        data.put("soebs_cadrefile", JSON.parseArray("[{\"id\": 921, \"employee\": 201, \"birthday\": \""
                + LocalDate.now().minusYears(38).minusDays(1) + "\"}]"));
        // Row 931 is flagged as the highest degree and row 932 as the cadre highest degree; the
        // expected education is row 932's, so the cadre flag takes precedence.
        data.put("hrpi_pereduexp", JSON.parseArray("[{\"id\": 931, \"employee\": 201, \"ishighestdegree\": \"1\", \"iscadrehighestdegree\": \"0\","
                + " \"education\": {\"id\": 4, \"name\": \"本科\"}}, {\"id\": 932, \"employee\": 201, \"ishighestdegree\": \"0\","
                + " \"iscadrehighestdegree\": \"1\", \"education\": {\"id\": 5, \"name\": \"硕士研究生\"}}]"));
        // hbss_diploma supplies the education basedata rows that ids 4 and 5 in the experience
        // rows point to.
        data.put("hbss_diploma", JSON.parseArray("[{\"id\": 4, \"name\": \"本科\"}, {\"id\": 5, \"name\": \"硕士研究生\"}]"));
        view = Scenarios.run(scenario).root();
        assertEquals("38", view.getModel().getValue("age"));
        assertEquals("硕士研究生", name(view, "education"));
        assertTrue(view.isVisible("flex_education"));
    }

    @Test
    public void emptyValuesAndMissingPersonHideTheirBoxes() {
        JSONObject scenario = Scenarios.load("regrec-head.json");
        scenario.put("steps", JSON.parseArray("[{\"click\": \"outattachment\"}]"));
        JSONObject person = scenario.getJSONObject("data").getJSONArray("soecs_appremperson").getJSONObject(0);
        // An age of 0 counts as empty: the age box is hidden and the model value is null rather
        // than 0.
        person.put("age", 0);
        person.remove("nation");
        // Without attachment rows, clicking outattachment still logs a download, with a null
        // address.
        scenario.getJSONObject("data").remove("bos_attachment");
        FormView view = Scenarios.run(scenario).root();
        assertFalse(view.isVisible("flex_age") || view.isVisible("flex_folk") || view.isVisible("flex_attachment"));
        assertTrue(view.isVisible("flex_sex"));
        assertNull(view.getModel().getValue("age"));
        assertTrue(Transcript.contains("download: null"));

        // Removing the appremper reference leaves no person, so every box is hidden and fullname
        // stays null.
        scenario.getJSONObject("data").getJSONArray("soecadm_appremreg").getJSONObject(0).remove("appremper");
        view = Scenarios.run(scenario).root();
        assertFalse(view.isVisible("flex_sex") || view.isVisible("flex_folk") || view.isVisible("flex_age") || view.isVisible("flex_education"));
        assertNull(view.getModel().getValue("fullname"));
    }
}
