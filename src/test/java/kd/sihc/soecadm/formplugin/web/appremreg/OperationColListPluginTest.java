/*
 * Tests the registration list's operation column, row filtering and selection limits using
 * reglist-opcol.json and reglist-noselect.json. The default scenario renders the rows with fixed
 * columns and per-row operation buttons, then drives those buttons. Transcript records the
 * columns, each row with its ops list, the shown forms, the messages and the cancelled operations.
 * Db.ids turns the ListView rows into ids.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.list.ListView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class OperationColListPluginTest {

    private static Host run(JSONObject scenario, String steps) {
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    @Test
    public void registrationListWithOperationColumn() {
        Host host = Scenarios.run("reglist-opcol.json");
        // Row 2 is left out of the default list.
        assertEquals(Arrays.asList(1L, 3L, 4L), Db.ids(((ListView) host.root()).getRows()));
        assertTrue(Transcript.contains("columns: headsculpture (fixed), appremper.name (fixed), billno, appremstatus"));
        // A row's ops follow its data. Row 1 with status A has none, row 3 offers confirmtran,
        // viewflow and openappremrec, and row 4 offers only viewflow.
        assertTrue(Transcript.contains("row #1: headsculpture=/photo/e001.png appremper.name=张三 billno=RM-001 appremstatus=A ops []"));
        assertTrue(Transcript.contains("row #3: headsculpture=/photo/e003.png appremper.name=王五 billno=RM-003 appremstatus=C ops [confirmtran, viewflow, openappremrec]"));
        assertTrue(Transcript.contains("row #4: headsculpture=null appremper.name=赵六 billno=RM-004 appremstatus=C ops [viewflow]"));
        // Both viewflow and openappremrec pass appremregid 3 to the forms they open, and the
        // record form opens in VIEW.
        assertTrue(Transcript.contains("show soecadm_showflow (Modal) {appremregid=3, openSource=billList}"));
        assertTrue(Transcript.contains("show soecadm_appremrec (MainNewTabPage) {appremregid=3} #701 VIEW"));
        assertEquals(Long.valueOf(3L), host.root().getFormShowParameter().getCustomParam("appremregid"));
        assertTrue(Transcript.contains("success: 确认调动成功。"));
        // Once the transfer is confirmed, row 3 is listed again without confirmtran.
        assertTrue(Transcript.contains("row #3: headsculpture=/photo/e003.png appremper.name=王五 billno=RM-003 appremstatus=C ops [viewflow, openappremrec]"));
        // The delete failure text joins two messages with a semicolon, one prefixed by billno and
        // one by the person's name.
        assertTrue(Transcript.contains("operation result: failed: RM-003：任免已生效，不能删除。; 王五：任免已生效，不能删除。"));
        assertTrue(Transcript.contains("show soebs_certprompt (Modal) {prompttype=exceed}"));
        assertTrue(Transcript.contains("operation new cancelled"));
    }

    @Test
    public void selectionCountIsCapped() {
        // Ids 1 to 201 exceed the viewflow cap of 200. attbchdl_list is capped at 20, so 21 rows
        // are refused with a tip and exactly 20 run with no tip.
        JSONArray many = new JSONArray();
        for (long id = 1; id <= 201; id++) {
            many.add(id);
        }
        JSONObject step = new JSONObject();
        step.put("operation", "viewflow");
        step.put("select", many);
        run(Scenarios.load("reglist-opcol.json"), "[" + step.toJSONString() + "]");
        assertTrue(Transcript.contains("tip: 最多可选择200条数据执行。"));
        assertTrue(Transcript.contains("operation viewflow cancelled"));

        step.put("operation", "attbchdl_list");
        step.put("select", many.subList(0, 21));
        run(Scenarios.load("reglist-opcol.json"), "[" + step.toJSONString() + "]");
        assertTrue(Transcript.contains("tip: 最多可选择20条数据执行。"));
        assertTrue(Transcript.contains("operation attbchdl_list cancelled"));

        step.put("select", many.subList(0, 20));
        run(Scenarios.load("reglist-opcol.json"), "[" + step.toJSONString() + "]");
        assertFalse(Transcript.contains("tip:"));
        assertTrue(Transcript.contains("operation attbchdl_list on soecadm_appremreg"));
    }

    @Test
    public void rowOperationsNeedATickedRowRefreshDoesNot() {
        // With nothing ticked, viewflow and openappremrec are each cancelled with the same tip, so
        // the tip appears twice and no form is shown. The list is still loaded twice.
        Scenarios.run("reglist-noselect.json");
        assertTrue(Transcript.contains("operation viewflow cancelled"));
        assertTrue(Transcript.contains("operation openappremrec cancelled"));
        assertEquals(2, Transcript.lines().stream().filter(line -> line.equals("tip: 请选择要执行的数据。")).count());
        assertFalse(Transcript.contains("show "));
        assertEquals(2, Transcript.lines().stream().filter(line -> line.startsWith("list ")).count());
    }

    @Test
    public void previewIsHiddenWithoutRecordViewPermission() {
        JSONObject scenario = Scenarios.load("reglist-opcol.json");
        // Without grants, row 3 loses openappremrec but keeps confirmtran and viewflow.
        scenario.remove("grants");
        run(scenario, "[]");
        assertTrue(Transcript.contains("row #3: headsculpture=/photo/e003.png appremper.name=王五 billno=RM-003 appremstatus=C ops [confirmtran, viewflow]"));
    }

    @Test
    public void nestedAuthOrgRuleLetsOwnDraftsThroughAndKeepsTheRulesOtherConditions() {
        JSONObject scenario = Scenarios.load("reglist-opcol.json");
        // With rule appremmethod = 1 and a nested authorg in [100], only rows 1 and 3 remain.
        scenario.put("dataRules", JSON.parseObject("{\"soecadm_appremreg\": {\"property\": \"appremmethod\", \"cp\": \"=\", \"value\": \"1\","
                + " \"and\": [{\"property\": \"authorityentry.authorg\", \"cp\": \"in\", \"value\": [100]}]}}"));
        Host host = run(scenario, "[]");
        assertEquals(Arrays.asList(1L, 3L), Db.ids(((ListView) host.root()).getRows()));
    }

    @Test
    public void confirmPageClosedWithoutConfirmingDoesNotRefresh() {
        // Closing the confirm dialog without confirming shows no success message, and the list is
        // loaded only once.
        run(Scenarios.load("reglist-opcol.json"), "[{\"operation\": \"confirmtran\", \"select\": [3]}, {\"close\": true}]");
        assertTrue(Transcript.contains("closed soecadm_confirmtra"));
        assertFalse(Transcript.contains("确认调动成功"));
        assertEquals(1, Transcript.lines().stream().filter(line -> line.startsWith("list ")).count());
    }
}
