/*
 * Checks CadreBasedataEdit, the cadre picker on the registration bill. Text typed in the client
 * calls getLookUpList, which returns matching current, in-service cadres within the rule as
 * [number, name, id] rows with a next flag for more pages. Choosing an item writes the cadre into
 * the field and fires the after-F7 listeners, after which the bill's licence check can still clear
 * the value.
 */
package kd.sihc.soecadm.formplugin.web.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class CadreBasedataEditTest {

    /**
     * A client call template: the typed search text replaces %s and is sent to getLookUpList on
     * the cadrefile control.
     */
    private static final String LOOKUP = "{\"client\": \"cadrefile\", \"method\": \"getLookUpList\", \"args\": [\"cadrefile\", \"%s\"]}";

    /**
     * Replaces the scenario's steps with the given array and runs it, returning the host for
     * further inspection.
     */
    private static Host run(JSONObject scenario, String steps) {
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    @Test
    public void typedTextListsMatchingCadresAndChoosingOneWritesIt() {
        FormView bill = Scenarios.run("regbill-cadre-lookup.json").root();
        assertTrue(bill.getControl("cadrefile") instanceof CadreBasedataEdit);
        // Matches for the typed text are listed with cadre 802 before 801, and next=false marks
        // that no further page exists.
        assertTrue(Transcript.contains("data=[[E502, 张四, 802], [E501, 张三, 801]]"));
        assertTrue(Transcript.contains("next=false"));
        assertTrue(Transcript.contains("client cadrefile.v = [802, 张四, E502]"));
        // the chosen cadre's employee then meets the licence check, which refuses and clears both
        assertTrue(Transcript.contains("show soebs_certprompt"));
        assertNull(bill.getModel().getValue("cadrefile"));
    }

    @Test
    public void blankTextListsEveryCurrentInServiceCadreWithinTheRule() {
        run(Scenarios.load("regbill-cadre-lookup.json"), "[" + String.format(LOOKUP, " ") + "]");
        // A single space counts as blank and lists all three eligible cadres, including 805, which
        // the default typed text did not match.
        assertTrue(Transcript.contains("data=[[E502, 张四, 802], [E501, 张三, 801], [E505, 王五, 805]]"));
    }

    @Test
    public void aFullPageDropsItsLastRowAndFlagsMore() {
        JSONObject scenario = Scenarios.load("regbill-cadre-lookup.json");
        JSONArray cadres = scenario.getJSONObject("data").getJSONArray("soebs_cadrefile");
        // Eight more cadres (ids 811 to 818, rule sort 10 to 17) on employee 502 and org 100 fill
        // a page past its size.
        for (int i = 0; i < 8; i++) {
            cadres.add(JSON.parseObject("{\"id\": " + (811 + i) + ", \"employee\": 502, \"org\": 100, \"businessstatus\": \"1\","
                    + " \"iscurrentversion\": \"1\", \"rulesortnum\": " + (10 + i) + "}"));
        }
        run(scenario, "[" + String.format(LOOKUP, "张") + "]");
        // The second Transcript line holds the lookup reply.
        String line = Transcript.lines().get(1);
        assertTrue(line.contains("next=true"));
        // The page ends at 817 and 818 is dropped, which is how the reply signals more rows
        // alongside next=true.
        assertTrue(line.contains("[E502, 张四, 817]]"));
        assertFalse(line.contains("818"));
    }

    @Test
    public void choosingFiresTheAfterSelectListenersWithTheClientId() {
        JSONObject scenario = Scenarios.load("regbill-cadre-lookup.json");
        Host host = Host.start(scenario.toJSONString());
        List<Object> chosen = new ArrayList<>();
        CadreBasedataEdit edit = host.root().getControl("cadrefile");
        edit.addAfterF7SelectListener(e -> chosen.addAll(e.getInputValues()));
        // An empty id from the client selects nothing, so the listener receives no values.
        host.play(JSON.parseObject("{\"client\": \"cadrefile\", \"method\": \"setItemByIdFromClient\", \"args\": [\"\"]}"));
        assertEquals(0, chosen.size());
        // Step 1 of the scenario is the choice of cadre 802, which reaches the listener as the
        // Long 802.
        host.play(scenario.getJSONArray("steps").getJSONObject(1));
        assertEquals(Arrays.asList((Object) 802L), chosen);
    }
}
