/*
 * Checks the registration list's data-permission behaviour using reglist-permlist.json. It covers
 * when a list operation is sent with skipCheckDataPermission=true, and when a billno hyperlink is
 * refused or opens the bill. The run helper only swaps the steps; other tests edit the loaded
 * scenario's data or grants before running it.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Host;
import standin.Transcript;

public class AppremRegPermListPluginTest {

    /**
     * This constant has no leading space, so the assertions add one between the id list and the
     * suffix themselves.
     */
    private static final String SKIP = "{skipCheckDataPermission=true}";

    private static Host run(String steps) {
        JSONObject scenario = Scenarios.load("reglist-permlist.json");
        scenario.put("steps", JSON.parseArray(steps));
        return Scenarios.run(scenario);
    }

    @Test
    public void operationSkipsAndHyperlinkChecksOrgAndRule() {
        Host host = Scenarios.run("reglist-permlist.json");
        // Under the default steps, audit on rows 1 and 3 skips the check, and one hyperlink is
        // refused by the data rule. Bill 3 then opens in EDIT as the top form with its pk loaded.
        assertTrue(Transcript.contains("operation audit on soecadm_appremreg [1, 3] " + SKIP));
        assertTrue(Transcript.contains("error: 不能查看。您没有【任免登记】【查询】的数据规则权限，请联系管理员。"));
        assertTrue(Transcript.contains("show soecadm_appremreg (MainNewTabPage) #3 EDIT"));
        assertEquals(3L, host.top().getModel().getDataEntity().getPkValue());
        assertEquals(OperationStatus.EDIT, host.top().getStatus());
    }

    @Test
    public void everyRowMustPassTheRuleUnlessDeletingOrAllWaiting() {
        // 行2的授权组织在规则内、行4不在：非删除操作不跳过数据权限
        JSONObject scenario = Scenarios.load("reglist-permlist.json");
        // The added row 4 has status C and authorg 200.
        scenario.getJSONObject("data").getJSONArray("soecadm_appremreg").add(JSON.parseObject(
                "{\"id\": 4, \"billno\": \"RM-004\", \"appremper\": 501, \"org\": 100, \"appremstatus\": \"C\", \"appremmethod\": \"1\","
                        + " \"authorityentry\": [{\"id\": 41, \"authorg\": 200}]}"));
        scenario.put("steps", JSON.parseArray("[{\"operation\": \"audit\", \"select\": [1, 4]}]"));
        Scenarios.run(scenario);
        // Audit on rows 1 and 4 carries no suffix, while delete on the same two rows does.
        assertTrue(Transcript.contains("operation audit on soecadm_appremreg [1, 4]"));
        assertFalse(Transcript.contains(SKIP));

        scenario.put("steps", JSON.parseArray("[{\"operation\": \"delete\", \"select\": [1, 4]}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("operation delete on soecadm_appremreg [1, 4] " + SKIP));

        // The same scenario object is reused. Setting appremstatus A at index 3 and auditing row 4
        // alone brings the suffix back.
        scenario.getJSONObject("data").getJSONArray("soecadm_appremreg").getJSONObject(3).put("appremstatus", "A");
        scenario.put("steps", JSON.parseArray("[{\"operation\": \"audit\", \"select\": [4]}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("operation audit on soecadm_appremreg [4] " + SKIP));
    }

    @Test
    public void hyperlinkWithoutQueryPermissionShowsError() {
        JSONObject scenario = Scenarios.load("reglist-permlist.json");
        // Without grants, the hyperlink is stopped by the query-permission error, and no
        // soecadm_appremreg form is shown.
        scenario.remove("grants");
        scenario.put("steps", JSON.parseArray("[{\"hyperlink\": \"billno\", \"select\": [3]}]"));
        Scenarios.run(scenario);
        assertTrue(Transcript.contains("error: 无“任免登记单”的“查询”权限，请联系管理员。"));
        assertFalse(Transcript.contains("show soecadm_appremreg"));
    }

    @Test
    public void batchNumberHyperlinkKeepsTheDefaultOpen() {
        // A batchappremno hyperlink opens bill 2 with no error logged.
        run("[{\"hyperlink\": \"batchappremno\", \"select\": [2]}]");
        assertFalse(Transcript.contains("error:"));
        assertTrue(Transcript.contains("show soecadm_appremreg (MainNewTabPage) #2"));
    }
}
