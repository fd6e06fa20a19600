/*
 * Exercises the entry rows of the registration bill: aentryentity, rentryentity and ientryentity.
 * It uses the regbill-entry.json, regbill-jobpattern.json and regbill-entryops.json scenarios.
 * Each test either runs a scenario as is or rewrites its bill row and steps. It then reads row
 * values back from the model and matches the lookup filters, tips and operation results logged in
 * the Transcript. The cases cover how org, position, company, job level and grade stay consistent
 * as a row changes, and how lookups are narrowed by the row's org, position and appointment type.
 * They also cover the licence check on choosing an employee, the single full-time main post rule,
 * and the rules for adding and deleting rows.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class AppRemEntryPluginTest {

    /**
     * Replaces the scenario's steps with the given JSON array before running, keeping its data but
     * not its default actions.
     */
    private static Host run(JSONObject scenario, String steps) {
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    /**
     * Returns the first soecadm_appremreg row of the scenario data; because the same JSONObject is
     * run afterwards, edits to it change the bill that opens.
     */
    private static JSONObject bill(JSONObject scenario) {
        return scenario.getJSONObject("data").getJSONArray("soecadm_appremreg").getJSONObject(0);
    }

    /**
     * Maps a null reference to 0, so an empty basedata field can be compared with a plain long.
     */
    private static long id(Object ref) {
        return ref == null ? 0L : ((DynamicObject) ref).getLong("id");
    }

    @Test
    public void rowEditsKeepOrgPositionAndDependentEntriesConsistent() {
        FormView bill = Scenarios.run("regbill-entry.json").root();
        // The org lookup is limited to the two orgs 110 and 120.
        assertTrue(Transcript.contains("lookup aorg on haos_adminorghr where [id in (110,120)]"));
        DynamicObject row = bill.getModel().getEntryEntity("aentryentity").get(0);
        // a non-standard position of another org writes its org back and keeps the position
        assertEquals(120L, id(row.get("aorg")));
        assertEquals(302L, id(row.get("aposition")));
        // Company 100 and job level 703 are filled in for the row, while the grade is left null.
        assertEquals(100L, id(row.get("acompany")));
        assertEquals(703L, id(row.get("ajoblevel")));
        assertNull(row.get("ajobgrade"));
        assertEquals("1", bill.getModel().getValue("affairstype"));
        DynamicObjectCollection removals = bill.getModel().getEntryEntity("rentryentity");
        assertEquals(1, removals.size());
        // The single removal row refers to post relation 2001, with appointment type 1101 and
        // reason group 1201.
        assertEquals(2001L, removals.get(0).getLong("rempposorgrelid"));
        assertEquals(1101L, id(removals.get(0).get("rappointtype")));
        assertEquals(1201L, id(removals.get(0).get("rapptreasongroup")));
        assertEquals(302L, id(bill.getModel().getEntryEntity("ientryentity").get(0).get("iposition")));
        // Here the org process reminder appears as a tip on the employee field, and the cadrefile
        // control carries exactly one tip.
        assertTrue(Transcript.contains("tips on employee: 任免提醒 - “人事部”正在进行组织流程“人事部机构调整”"));
        assertEquals(1, ((BasedataEdit) bill.getControl("cadrefile")).getTips().size());
    }

    @Test
    public void choosingAnEmployeeIsRefusedByTheLicenceCheck() {
        // Setting employee 502 fails the licence check: the certificate prompt opens modally with
        // prompttype exceed, and the employee, the cadre file and the removal rows all stay empty.
        FormView bill = run(Scenarios.load("regbill-entry.json"), "[{\"set\": \"employee\", \"value\": 502}]").root();
        assertTrue(Transcript.contains("show soebs_certprompt (Modal) {prompttype=exceed}"));
        assertTrue(Transcript.contains("caption of soebs_certprompt: 选择待任免人员"));
        assertNull(bill.getModel().getValue("employee"));
        assertNull(bill.getModel().getValue("cadrefile"));
        assertTrue(bill.getModel().getEntryEntity("rentryentity").isEmpty());
    }

    @Test
    public void lookupsAreNarrowedByOrgPositionAndType() {
        // Org 110 and position 301 are set first so the later lookups see them; each {"close":
        // true} closes one lookup before the next opens.
        run(Scenarios.load("regbill-entry.json"), "[{\"set\": \"aorg\", \"value\": 110, \"row\": 0},"
                + " {\"set\": \"aposition\", \"value\": 301, \"row\": 0},"
                + " {\"lookup\": \"aposition\", \"row\": 0}, {\"close\": true},"
                + " {\"lookup\": \"ajoblevel\", \"row\": 0}, {\"close\": true},"
                + " {\"lookup\": \"aappointtype\", \"row\": 0}, {\"close\": true},"
                + " {\"lookup\": \"rapptreasongroup\", \"row\": 0}]");
        // The position filter keeps the org range 110 and 120 and adds the row's own org 110.
        assertTrue(Transcript.contains("lookup aposition on hbpm_positionhr where [adminorg in (110,120), adminorg = 110]"));
        assertTrue(Transcript.contains("lookup ajoblevel on hbjm_joblevelhr where [id in (701,702)]"));
        // Appointment types are narrowed by group 1010, while removal reason groups are narrowed
        // by appointment type group 1020.
        assertTrue(Transcript.contains("lookup aappointtype on soecadm_appointtype where [group.id = 1010]"));
        assertTrue(Transcript.contains("lookup rapptreasongroup on soecadm_apptreasongroup where [appointtypegroup.id = 1020]"));
    }

    @Test
    public void jobPatternTakesTheRowsJobNotTheTransferOnTheHeader() {
        FormView bill = Scenarios.run("regbill-jobpattern.json").root();
        // the header's mjob 401 (a confirmed transfer) has two grades and two levels; the row's job 403 one of each
        assertEquals(603L, id(bill.getModel().getValue("ajobgrade", 0)));
        assertEquals(702L, id(bill.getModel().getValue("ajoblevel", 0)));
        assertTrue(Transcript.contains("lookup ajobgrade on hbjm_jobgradehr where [id in (603)]"));
        assertTrue(Transcript.contains("lookup ajoblevel on hbjm_joblevelhr where [id in (702)]"));
    }

    @Test
    public void storedOrgProcessIsRemindedWhenTheRuleAsksForIt() {
        JSONObject scenario = Scenarios.load("regbill-entry.json");
        // isprocess true together with the appremorgprocessrule value "2" makes the reminder come
        // from the stored soecadm_billorgprocess row for bill 2, employee 501 and org 110, shown
        // on cadrefile.
        bill(scenario).put("isprocess", true);
        scenario.getJSONObject("data").put("soebs_outparamconfig", JSON.parseArray("[{\"id\": 1, \"number\": \"appremorgprocessrule\", \"paramval\": \"2\"}]"));
        scenario.getJSONObject("data").put("soecadm_billorgprocess", JSON.parseArray("[{\"id\": 1, \"entitynumber\": \"soecadm_appremreg\","
                + " \"billid\": 2, \"employee\": 501, \"adminorg\": 110, \"processname\": \"财务部合并\"}]"));
        run(scenario, "[]");
        assertTrue(Transcript.contains("tips on cadrefile: 任免提醒 - “财务部”正在进行组织流程“财务部合并”"));
    }

    @Test
    public void secondFullTimeMainPostIsRejected() {
        JSONObject scenario = Scenarios.load("regbill-entry.json");
        // Row 21 is already a full-time main post (apostype 1010, isamainpost "1"), so ticking row
        // 22 too is refused: its value goes back to null while row 21 keeps "1".
        bill(scenario).put("aentryentity", JSON.parseArray("[{\"id\": 21, \"apostype\": 1010, \"isamainpost\": \"1\"}, {\"id\": 22, \"apostype\": 1010}]"));
        FormView bill = run(scenario, "[{\"set\": \"isamainpost\", \"value\": \"1\", \"row\": 1}]").root();
        assertTrue(Transcript.contains("error: 仅可指定一个全职任职主任职。"));
        assertNull(bill.getModel().getValue("isamainpost", 1));
        assertEquals("1", bill.getModel().getValue("isamainpost", 0));
    }

    @Test
    public void postPatternResetsTheRowsAndTheRequiredFields() {
        JSONObject scenario = Scenarios.load("regbill-entry.json");
        // The first row has org 110; removing the third appointment type of the scenario makes
        // 1102 the type the reset row receives.
        bill(scenario).put("aentryentity", JSON.parseArray("[{\"id\": 21, \"aorg\": 110}, {\"id\": 22}]"));
        scenario.getJSONObject("data").getJSONArray("soecadm_appointtype").remove(2);
        // Switching apostpattern to "2" reduces the rows to one row without an org and makes ajob
        // required instead of aposition.
        FormView bill = run(scenario, "[{\"set\": \"apostpattern\", \"value\": \"2\"}]").root();
        DynamicObjectCollection rows = bill.getModel().getEntryEntity("aentryentity");
        assertEquals(1, rows.size());
        assertNull(rows.get(0).get("aorg"));
        assertEquals(1102L, id(rows.get(0).get("aappointtype")));
        assertTrue(((BasedataEdit) bill.getControl("ajob")).isMustInput());
        assertFalse(((BasedataEdit) bill.getControl("aposition")).isMustInput());
    }

    @Test
    public void addedRowTakesTheOnlyTypeAndReasonAndTickedRowsAreDeleted() {
        FormView bill = Scenarios.run("regbill-entryops.json").root();
        // The scenario adds a row at index 2 and deletes the ticked row 0, leaving row 22 and the
        // new row; the new row gets type 1102 and reason group 1202, while row 22 has no reason
        // group.
        assertTrue(Transcript.contains("operation newentry: row 2 added to aentryentity"));
        assertTrue(Transcript.contains("operation deleteentry: rows [0] of aentryentity deleted"));
        DynamicObjectCollection rows = bill.getModel().getEntryEntity("aentryentity");
        assertEquals(2, rows.size());
        assertEquals(22L, rows.get(0).getLong("id"));
        assertEquals(1102L, id(rows.get(1).get("aappointtype")));
        assertEquals(1202L, id(rows.get(1).get("aapptreasongroup")));
        assertNull(rows.get(0).get("aapptreasongroup"));
    }

    @Test
    public void deletingEveryRowIsRefused() {
        // Selecting the only row and deleting it is cancelled, with a tip asking to keep at least
        // one row.
        run(Scenarios.load("regbill-entry.json"), "[{\"select\": [0], \"entry\": \"aentryentity\"}, {\"operation\": \"deleteentry\"}]");
        assertTrue(Transcript.contains("tip: 请至少保留一行数据。"));
        assertTrue(Transcript.contains("operation deleteentry cancelled"));
    }
}
