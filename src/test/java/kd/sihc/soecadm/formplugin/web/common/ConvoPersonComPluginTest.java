/*
 * Tests the talk-person part of the convo bill. Picked employees are appended as rows with their
 * main positions, and the names are joined into jconvoperson on save. The person category switches
 * between inner and outer layouts and clears the other side's data, and picks stop at 200 rows.
 * Each case runs talk-persons.json or a sibling scenario, with steps swapped in through the
 * helper, and then reads the entry rows from the root view and the saved bill through Db.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class ConvoPersonComPluginTest {

    /**
     * Loads the base scenario and replaces its steps, so a case keeps the data and the user but
     * plays only the actions it is given.
     */
    private static JSONObject scenario(String steps) {
        JSONObject scenario = Scenarios.load("talk-persons.json");
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    @Test
    public void pickedPersonsAreAppendedWithPositionsAndJoinedBeforeSave() {
        Host host = Scenarios.run("talk-persons.json");
        // the picked employee 201 and 204 (not hired) are not offered
        assertTrue(Transcript.contains("list hrpi_employee: [202, 203]"));
        DynamicObjectCollection rows = host.root().getModel().getEntryEntity("convopersonentry");
        assertEquals(3, rows.size());
        // The second row, the first appended pick, carries position relation 302.
        assertEquals(302L, rows.get(1).getLong("empposorgrel.id"));
        // 王五 has no valid main post
        assertNull(rows.get(2).get("empposorgrel"));
        // The saved text joins the entry names in row order with a full-width semicolon, followed
        // by one more name that is not in the entry.
        assertEquals("张三；李四；王五；市纪委王主任", Db.find("soecadm_convo", 1L).getString("jconvoperson"));
    }

    @Test
    public void rowPersonLookupOffersTheCurrentHiredEmployees() {
        Scenarios.run("talk-rowperson.json");
        // 203's relation is not current, 204 is not hired
        assertTrue(Transcript.contains("list hrpi_employee: [201, 202]"));
        assertEquals("李四", Db.find("soecadm_convo", 1L).getString("jconvoperson"));
    }

    @Test
    public void categoryPicksTheLayoutAndClearsTheOtherData() {
        // Category B keeps only the outside-person text. The entry is cleared and the inner panel
        // hidden, and save stores that text alone.
        Host host = Scenarios.run(scenario("[{\"set\": \"percategory\", \"value\": \"B\"},"
                + " {\"set\": \"convoperson\", \"value\": \"外部专家\"}, {\"operation\": \"save\"}]"));
        FormView view = host.root();
        assertTrue(view.getModel().getEntryEntity("convopersonentry").isEmpty());
        assertTrue(view.getHidden().contains("inperflex"));
        assertEquals("外部专家", Db.find("soecadm_convo", 1L).getString("jconvoperson"));

        // Switching back to A clears the outside text and swaps which panel is hidden.
        host.play(JSON.parseObject("{\"set\": \"percategory\", \"value\": \"A\"}"));
        assertNull(view.getModel().getValue("convoperson"));
        assertTrue(view.getHidden().contains("outperflex"));
        assertTrue(view.isVisible("inperflex"));

        // With no category, both panels are hidden and save stores no joined name at all.
        host.play(JSON.parseObject("{\"set\": \"percategory\", \"value\": null}"));
        host.play(JSON.parseObject("{\"operation\": \"save\"}"));
        assertTrue(view.getHidden().contains("inperflex") && view.getHidden().contains("outperflex"));
        assertNull(Db.find("soecadm_convo", 1L).get("jconvoperson"));
    }

    @Test
    public void picksStopAtTwoHundredRows() {
        // 199 existing rows plus two picks would pass 200. Only the first pick, 202, is added as
        // row 199, and a tip reports the limit.
        JSONObject scenario = scenario("[{\"item\": \"add_icper\", \"toolbar\": \"advcontoolbarap\"}, {\"pick\": [202, 203]}]");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < 199; i++) {
            rows.add(JSON.parseObject("{\"inconvoperson\": 201}"));
        }
        scenario.getJSONObject("data").getJSONArray("soecadm_convo").getJSONObject(0).put("convopersonentry", rows);
        Host host = Scenarios.run(scenario);
        DynamicObjectCollection entry = host.root().getModel().getEntryEntity("convopersonentry");
        assertEquals(200, entry.size());
        assertEquals(202L, entry.get(199).getLong("inconvoperson.id"));
        assertTrue(Transcript.contains("tip: 最多可选择200条数据执行。"));
    }
}
