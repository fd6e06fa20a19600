/*
 * Tests the motion preparation bill: adding and filling candidate cards, their row actions and org
 * lookup, a main org change, submit with push-down to registration, and the presubmit, save and
 * rights checks. removalMotionScenario extends motionpre-bill.json with a position relation, a
 * reason group and a second bill, pk 2, of motiontype 2, whose single person row is supplied as
 * JSON text. removalMotion runs that scenario. Tests read saved bills from Db and match lines in
 * Transcript.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class MotionPreFormPluginTest {

    /** The bill scenario with a removal motion (pk 2) whose person row is given, opened with the given steps. */
    private static Host removalMotion(String personRow, String steps) {
        return Scenarios.run(removalMotionScenario(personRow, steps));
    }

    /**
     * personRow is inserted raw into motionrentry, so it must be one JSON object. Relation 701
     * links employee 501 to org 100 and position 201, which the push-down test expects on the
     * registration.
     */
    private static JSONObject removalMotionScenario(String personRow, String steps) {
        JSONObject scenario = Scenarios.load("motionpre-bill.json");
        JSONObject data = scenario.getJSONObject("data");
        data.put("hrpi_empposorgrel", JSON.parseArray("[{\"id\": 701, \"name\": \"张三\", \"employee\": 501, \"adminorg\": 100, \"position\": 201}]"));
        // Reason group 71 belongs to appointment type group 1020, the same group used in the
        // appointment type lookup.
        data.put("soecadm_apptreasongroup", JSON.parseArray("[{\"id\": 71, \"name\": \"工作调动\", \"appointtypegroup\": 1020}]"));
        // Bill 2 is added with status A and modifier 10; the presubmit and save tests then change
        // stored bills in Db.
        data.getJSONArray("soecadm_motionpre").add(JSON.parseObject("{\"id\": 2, \"billno\": \"DY-002\", \"org\": 100, \"motiontype\": \"2\","
                + " \"motionstatus\": \"A\", \"modifier\": 10, \"motionrentry\": [" + personRow + "]}"));
        scenario.put("open", JSON.parseObject("{\"form\": \"soecadm_motionpre\", \"pk\": 2}"));
        scenario.put("steps", JSON.parseArray(steps));
        return scenario;
    }

    @Test
    public void cardsAreAddedFilledMirroredSavedAndSubmitConfirmed() {
        // Plays the whole bill scenario: cards are added, filled, mirrored to meeting cards, saved
        // and submitted after confirmation.
        Scenarios.run("motionpre-bill.json");
        // The appointment type lookup is filtered by group 1020, and the listed choices are type
        // 61 and position 202.
        assertTrue(Transcript.contains("lookup rappointtype on soecadm_appointtype where [group.id = 1020]"));
        assertTrue(Transcript.contains("list soecadm_appointtype: [61]"));
        assertTrue(Transcript.contains("list hbpm_positionhrf7: [202]"));
        assertTrue(Transcript.contains("caption of soebs_certprompt: 添加内部人选"));
        assertTrue(Transcript.contains("caption of soebs_certprompt: 添加免职人选"));
        // Submit first shows the confirmation sub-form with the bill id and the option flag; the
        // success tip and the closing follow it.
        assertTrue(Transcript.contains("show soecadm_motsubcom (Modal) {billid=1, showappremregoption=true}"));
        assertTrue(Transcript.contains("success: 提交成功。"));
        assertTrue(Transcript.contains("closed soecadm_motionpre"));

        DynamicObject bill = Db.find("soecadm_motionpre", 1L);
        DynamicObjectCollection cards = bill.getDynamicObjectCollection("soecadm_motionpjcard");
        // Three cards are stored. Index 1 is the standard position card with mode 3, and index 2
        // carries job 301.
        assertEquals(3, cards.size());
        DynamicObject stPositionCard = cards.get(1);
        assertEquals("3", stPositionCard.getString("motiontypemode"));
        assertEquals(202L, stPositionCard.getLong("stposition.id"));
        // Admin org 110 and company 100 are checked on the card although no step shown here sets
        // them; they come with position 202.
        assertEquals(110L, stPositionCard.getLong("adminorg.id"));
        assertEquals(100L, stPositionCard.getLong("company.id"));
        assertEquals(1, stPositionCard.getDynamicObjectCollection("mpsubentry").size());
        assertEquals(402L, stPositionCard.getDynamicObjectCollection("mpsubentry").get(0).getLong("appremperson.id"));
        assertEquals(301L, cards.get(2).getLong("job.id"));

        // The meeting card at the same index repeats the admin org and the person of the standard
        // position card.
        DynamicObject meetCard = bill.getDynamicObjectCollection("soecadm_motmeetpjcard").get(1);
        assertEquals(110L, meetCard.getLong("madminorg.id"));
        assertEquals(402L, meetCard.getDynamicObjectCollection("mmeetpsubentry").get(0).getLong("mappremperson.id"));
        // The removal person entry stays empty, since this scenario adds only candidate cards.
        assertTrue(bill.getDynamicObjectCollection("motionrentry").isEmpty());
    }

    @Test
    public void cardRowsShowTheirActionsAndTheOrgLookupHoldsTheStandardPositionsOrgs() {
        Host host = Scenarios.run("motionpre-cardops.json");
        // Both rows show the attach and delete actions; row 0 also shows the process action, which
        // row 1 has locked.
        assertTrue(Transcript.contains("mpsubentry row 0: operationcolumnap [opt_attach, deleteentry], operationprocess [isprocess]"));
        assertTrue(Transcript.contains("mpsubentry row 1: operationcolumnap [opt_attach, deleteentry], operationprocess [] locked [isprocess]"));
        // The org lookup is filtered to orgs 100 and 110 only.
        assertTrue(Transcript.contains("show haos_adminorgtreelistf7 (Modal) {bizQFilterKey=adminorg.id in (100,110)}"));
        DynamicObjectCollection rows = host.embedded("soecadm_motionpjcard", 0).getModel().getEntryEntity("mpsubentry");
        // After the scenario's steps the first card's sub-entry holds a single row, id 111.
        assertEquals(1, rows.size());
        assertEquals(111L, rows.get(0).getLong("id"));

        JSONObject fromRecord = Scenarios.load("motionpre-cardops.json");
        // Reopening with openfromrec "1" and no steps locks the delete action on row 0.
        fromRecord.getJSONObject("open").put("params", JSON.parseObject("{\"openfromrec\": \"1\"}"));
        fromRecord.remove("steps");
        Scenarios.run(fromRecord);
        assertTrue(Transcript.contains("mpsubentry row 0: operationcolumnap [opt_attach] locked [deleteentry], operationprocess [isprocess]"));
    }

    @Test
    public void mainOrgChangeOnANewBillDropsItsCards() {
        Host host = Scenarios.run("motionpre-orgchange.json");
        // Changing the main org on a new bill creates the data again for org 110 and closes the
        // open card view.
        assertTrue(Transcript.contains("new data of soecadm_motionpre created again for org #110 华南分部"));
        assertTrue(Transcript.contains("closed soecadm_motionpjcard"));
        assertEquals(110L, ((DynamicObject) host.root().getModel().getValue("org")).getLong("id"));
        assertTrue(host.root().getModel().getEntryEntity("soecadm_motionpjcard").isEmpty());
        // No card view remains in FormView.OPEN and the cached child view key is cleared, so no
        // old card view is found again.
        assertFalse(FormView.OPEN.stream().anyMatch(view -> "soecadm_motionpjcard".equals(view.getFormId())));
        assertNull(host.root().getPageCache().get("cache_child_view"));
    }

    @Test
    public void removalMotionIsSubmittedAndPushedDownToRegistration() {
        // The person row has both appointment type 61 and reason group 71, so presubmit passes its
        // checks.
        removalMotion("{\"id\": 21, \"empposrel\": 701, \"isremjob\": \"1\", \"rappointtype\": 61, \"rapptreasongroup\": 71}",
                "[{\"operation\": \"presubmit\"}]");
        // Presubmit runs save and then submit, each with its variable key, and skips the
        // confirmation sub-form.
        assertTrue(Transcript.contains("operation save on soecadm_motionpre [2] {saveVariableKey=1}"));
        assertTrue(Transcript.contains("operation submit on soecadm_motionpre [2] {submitVariableKey=1}"));
        assertFalse(Transcript.contains("show soecadm_motsubcom"));
        // The push-down creates a registration holding the bill, the employee and the removed
        // position with its appointment type.
        DynamicObject reg = Db.rows("soecadm_appremreg").get(0);
        assertEquals(2L, reg.getLong("motionpre.id"));
        assertEquals(501L, reg.getLong("employee.id"));
        assertEquals("0", reg.getDynamicObject("appremper").getString("type"));
        DynamicObject remRow = reg.getDynamicObjectCollection("rentryentity").get(0);
        assertEquals(201L, remRow.getLong("rposition.id"));
        assertEquals(61L, remRow.getLong("rappointtype.id"));

        // The same scenario with submit refused shows that no registration is created when submit
        // fails.
        JSONObject scenario = removalMotionScenario("{\"id\": 21, \"empposrel\": 701, \"isremjob\": \"1\", \"rappointtype\": 61,"
                + " \"rapptreasongroup\": 71}", "[{\"operation\": \"presubmit\"}]");
        scenario.put("refuse", JSON.parseObject("{\"soecadm_motionpre/submit\": \"审批流程未配置。\"}"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("operation submit on soecadm_motionpre refused: 审批流程未配置。"));
        assertTrue(Db.rows("soecadm_appremreg").isEmpty());
    }

    @Test
    public void presubmitStopsOnMissingInputAndOnPersonInAnotherMotion() {
        // A row missing both type and reason group cancels presubmit with a tip naming row 1.
        removalMotion("{\"id\": 21, \"empposrel\": 701, \"isremjob\": \"1\"}", "[{\"operation\": \"presubmit\"}]");
        assertTrue(Transcript.contains("tip: 第1行免职人员请填写任免类型和任免原因组。"));
        assertTrue(Transcript.contains("operation presubmit cancelled"));

        // No steps are played, so Db can be changed before presubmit runs.
        Host host = removalMotion("{\"id\": 21, \"empposrel\": 701, \"isremjob\": \"0\"}", "[]");
        // Bill 1 is set to status B and given a person row with the same relation 701, so that
        // person is already in another motion.
        DynamicObject other = Db.find("soecadm_motionpre", 1L);
        other.set("motionstatus", "B");
        other.getDynamicObjectCollection("motionrentry").addNew().set("empposrel", Db.find("hrpi_empposorgrel", 701L));
        Db.save("soecadm_motionpre", other);
        // play runs one more step on the host that is already open.
        host.play(JSON.parseObject("{\"operation\": \"presubmit\"}"));
        assertTrue(Transcript.contains("tip: “张三”已在动议“DY-001”中，不能重复动议。"));
        assertFalse(Transcript.contains("operation submit"));
        assertTrue(Db.rows("soecadm_appremreg").isEmpty());
    }

    @Test
    public void saveStopsWhenTheStoredBillChangedMeanwhile() {
        // The stored status of bill 2 is changed after the form has loaded it, so the save sees a
        // changed bill and is cancelled.
        Host host = removalMotion("{\"id\": 21, \"empposrel\": 701, \"isremjob\": \"0\"}", "[]");
        DynamicObject stored = Db.find("soecadm_motionpre", 2L);
        stored.set("motionstatus", "B");
        Db.save("soecadm_motionpre", stored);
        host.play(JSON.parseObject("{\"operation\": \"save\"}"));
        assertTrue(Transcript.contains("tip: 单据状态已变更，不能保存，请刷新后重试。"));
        assertTrue(Transcript.contains("operation save cancelled"));
    }

    @Test
    public void onlyOneCadreCategoryCardAndExternalPersonNeedsModifyRight() {
        JSONObject scenario = Scenarios.load("motionpre-bill.json");
        scenario.getJSONObject("data").put("hbss_cadrecategory", JSON.parseArray("[{\"id\": 801, \"name\": \"中层干部\", \"enable\": \"1\"}]"));
        // Removing grants takes away the modify right that adding an external person requires.
        scenario.remove("grants");
        // Adds a cadre category card, picks category 801, tries a second add, then asks the card
        // at index 1 to add an external person.
        scenario.put("steps", JSON.parseArray("[{\"click\": \"btnadd\"}, {\"pick\": [801]}, {\"click\": \"btnadd\"},"
                + " {\"in\": \"soecadm_motionpjcard\", \"at\": 1, \"click\": \"btnaddout\"}]"));
        Host host = Scenarios.run(scenario);
        assertEquals("0", host.root().getModel().getEntryEntity("soecadm_motionpjcard").get(1).getString("motiontypemode"));
        assertTrue(Transcript.contains("tip: 只能添加一个干部类别。"));
        // The category list is queried once; the second add stops at the tip before any listing.
        assertEquals(1, Transcript.lines().stream().filter(l -> l.startsWith("list hbss_cadrecategory")).count());
        assertTrue(Transcript.contains("error: 无“任免人员”的“修改”权限，请联系管理员。"));
        // Without the right, the external person form never opens.
        assertFalse(Transcript.contains("show soecadm_addexterper"));
    }
}
