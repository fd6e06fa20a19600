/*
 * Tests the confirm-transfer dialog that the confirmtran operation opens for registration 11,
 * playing regsup-confirmtra.json with changed data or steps. Assertions read the dialog's controls
 * and model through host.top, the messages in Transcript and the stored registration in Db.
 * Together they cover the date bounds, field defaults, org/position/pattern linkage, the refusal
 * rules and the final write-back of movestatus and the moved-to post.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Db;
import standin.Host;
import standin.Transcript;

public class ConfirmTraPluginTest {

    /**
     * Opening step shared by most tests. Any further step strings are appended after it inside one
     * JSON array.
     */
    private static final String OPEN = "{\"operation\": \"confirmtran\", \"select\": [11]}";

    private static Host run(JSONObject scenario, String steps) {
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    /**
     * Formats dates at day precision so comparisons ignore the time part.
     */
    private static String day(Date date) {
        return HRDateTimeUtils.format(date, "yyyy-MM-dd");
    }

    /**
     * Returns the primary key of a base-data field, or 0 when it is empty. An unset field then
     * fails an equality check against a real id instead of throwing.
     */
    private static long id(FormView view, String field) {
        Object value = view.getModel().getValue(field);
        return value == null ? 0L : ((Number) ((DynamicObject) value).getPkValue()).longValue();
    }

    @Test
    public void confirmedTransferIsWrittenAndTheListRefreshed() {
        // The default steps first enter a date that is refused, then one that is accepted. The
        // dialog closes and the success message shows. Registration 11 gets movestatus B, the
        // actual transfer date, org 110, company 100, position 301 and job grade 5101.
        Scenarios.run("regsup-confirmtra.json");
        assertTrue(Transcript.contains("show soecadm_confirmtra (Modal) {id=11}"));
        assertTrue(Transcript.contains("error: 实际调动日期应早于任职实际生效日期。"));
        assertTrue(Transcript.contains("closed soecadm_confirmtra"));
        assertTrue(Transcript.contains("success: 确认调动成功。"));
        DynamicObject reg = Db.find("soecadm_appremreg", 11L);
        assertEquals("B", reg.getString("movestatus"));
        assertEquals("2025-03-10", day(reg.getDate("acttrandate")));
        assertEquals(110L, reg.getLong("morg"));
        assertEquals(100L, reg.getLong("mcompany"));
        assertEquals(301L, reg.getLong("mposition"));
        assertEquals(5101L, reg.getLong("mjobgrade"));
    }

    @Test
    public void dialogOpensWithBoundsAndTheMainPostDefaults() {
        // Right after opening, the minimum date is the day after the one the finish-day test
        // enters. The maximum is the day before the date the effective-day test enters. The dialog
        // prefills name and the main post's company, org, position and job grade, leaves job level
        // empty, and makes position mandatory but not job.
        FormView dialog = run(Scenarios.load("regsup-confirmtra.json"), "[" + OPEN + "]").top();
        DateEdit moveDate = dialog.getControl("realmovedate");
        assertEquals("2025-03-02", day(moveDate.getMinDate()));
        assertEquals("2099-06-29", day(moveDate.getMaxDate()));
        assertEquals("王五", dialog.getModel().getValue("name"));
        assertEquals(100L, id(dialog, "pcompany"));
        assertEquals(110L, id(dialog, "porg"));
        assertEquals(301L, id(dialog, "pposition"));
        assertEquals(5101L, id(dialog, "mjobgrade"));
        assertNull(dialog.getModel().getValue("mjoblevel"));
        assertTrue(((BasedataEdit) dialog.getControl("pposition")).isMustInput());
        assertFalse(((BasedataEdit) dialog.getControl("pjob")).isMustInput());
    }

    @Test
    public void withoutFinishedCollaborationTheLatestRemovalBoundsTheDate() {
        JSONObject scenario = Scenarios.load("regsup-confirmtra.json");
        // Removing the soecadm_appremcoll data moves the minimum earlier, so those rows decide the
        // default bound.
        scenario.getJSONObject("data").remove("soecadm_appremcoll");
        DateEdit moveDate = run(scenario, "[" + OPEN + "]").top().getControl("realmovedate");
        assertEquals("2025-02-21", day(moveDate.getMinDate()));
    }

    @Test
    public void orgChangeClearsThePositionAndAPositionWritesItsOrgBack() {
        // Changing porg to 120 clears pposition. Picking position 301 then sets porg back to 110.
        Host host = run(Scenarios.load("regsup-confirmtra.json"), "[" + OPEN + ", {\"set\": \"porg\", \"value\": 120}]");
        FormView dialog = host.top();
        assertNull(dialog.getModel().getValue("pposition"));
        host.play(JSON.parseObject("{\"set\": \"pposition\", \"value\": 301}"));
        assertEquals(110L, id(dialog, "porg"));
        assertEquals(301L, id(dialog, "pposition"));
    }

    @Test
    public void jobPatternTakesTheConfiguredTransferJob() {
        // Pattern 2 clears the position, fills job 402 and job level 5201, and makes pjob
        // mandatory.
        Host host = run(Scenarios.load("regsup-confirmtra.json"), "[" + OPEN + ", {\"set\": \"ppostpattern\", \"value\": \"2\"}]");
        FormView dialog = host.top();
        assertNull(dialog.getModel().getValue("pposition"));
        assertEquals(402L, id(dialog, "pjob"));
        assertEquals(5201L, id(dialog, "mjoblevel"));
        assertTrue(((BasedataEdit) dialog.getControl("pjob")).isMustInput());
    }

    @Test
    public void dateOnTheFinishDayRaisesTheMinimumPastIt() {
        // Entering that day and pressing OK leaves the minimum at the next day. movestatus stays
        // A, so nothing was written.
        Host host = run(Scenarios.load("regsup-confirmtra.json"),
                "[" + OPEN + ", {\"set\": \"realmovedate\", \"value\": \"2025-03-01\"}, {\"click\": \"btnok\"}]");
        DateEdit moveDate = host.top().getControl("realmovedate");
        assertEquals("2025-03-02", day(moveDate.getMinDate()));
        assertEquals("A", Db.find("soecadm_appremreg", 11L).getString("movestatus"));
    }

    @Test
    public void recordsThatMayNotMoveAreRefused() {
        // Each case loads a fresh scenario, breaks one precondition and repeats the same date and
        // OK. The three preconditions are validstatus 2, movestatus already B, and an aacteffdate
        // on the first aentryentity row.
        String steps = "[" + OPEN + ", {\"set\": \"realmovedate\", \"value\": \"2025-03-10\"}, {\"click\": \"btnok\"}]";
        JSONObject invalid = Scenarios.load("regsup-confirmtra.json");
        invalid.getJSONObject("data").getJSONArray("soecadm_appremreg").getJSONObject(0).put("validstatus", "2");
        run(invalid, steps);
        assertTrue(Transcript.contains("error: 仅任免状态为任免流程中/任免生效状态为待生效的单据允许确认调动。"));

        JSONObject moved = Scenarios.load("regsup-confirmtra.json");
        moved.getJSONObject("data").getJSONArray("soecadm_appremreg").getJSONObject(0).put("movestatus", "B");
        run(moved, steps);
        assertTrue(Transcript.contains("error: 仅待调动的单据允许确认调动。"));

        JSONObject effective = Scenarios.load("regsup-confirmtra.json");
        effective.getJSONObject("data").getJSONArray("soecadm_appremreg").getJSONObject(0).getJSONArray("aentryentity")
                .getJSONObject(0).put("aacteffdate", "2025-04-01");
        run(effective, steps);
        assertTrue(Transcript.contains("error: 该人员主任职已生效，无法确认调动。"));
        // After the last refusal, the dialog has not been closed.
        assertFalse(Transcript.contains("closed soecadm_confirmtra"));
    }

    @Test
    public void dateOnTheEffectiveDayIsRefused() {
        // A date equal to the effective date is refused. The maximum stays one day earlier, and
        // the record keeps movestatus A.
        Host host = run(Scenarios.load("regsup-confirmtra.json"),
                "[" + OPEN + ", {\"set\": \"realmovedate\", \"value\": \"2099-06-30\"}, {\"click\": \"btnok\"}]");
        assertTrue(Transcript.contains("error: 实际调动日期应早于任职实际生效日期。"));
        assertEquals("2099-06-29", day(((DateEdit) host.top().getControl("realmovedate")).getMaxDate()));
        assertEquals("A", Db.find("soecadm_appremreg", 11L).getString("movestatus"));
    }
}
