/*
 * Runs the batch-validate.json scenario through the import path and checks the import log it
 * writes for each row against the expected validation messages. The logs helper filters the shared
 * Transcript down to lines starting with "import log ", so each test reads them by position, and
 * index i holds the log for row i+1. Two variants change the loaded scenario before running it,
 * one switching on the cadre-file setting and one dropping an employee's first post relation, and
 * check that the affected rows then get a different message.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soecadm.testsupport.Scenarios;
import standin.Transcript;

public class BatchAppRemImportValidatorTest {

    /**
     * Keeps only the import log lines, in the order the Transcript recorded them, so list index 0
     * belongs to row 1.
     */
    private static List<String> logs() {
        return Transcript.lines().stream().filter(line -> line.startsWith("import log ")).collect(Collectors.toList());
    }

    @Test
    public void eachRowGetsOneLogWithItsErrorsAndNoneIsImported() {
        Scenarios.run("batch-validate.json");
        List<String> logs = logs();
        // Twelve rows give twelve logs. Row 6 joins several missing fields into one message, and
        // rows 10 and 11 join two separate errors with "； ".
        assertEquals(12, logs.size());
        assertEquals("import log apprementry rows 1-1: “工号”不能为空。", logs.get(0));
        assertEquals("import log apprementry rows 2-2: “入职日期”不能为空。", logs.get(1));
        assertEquals("import log apprementry rows 3-3: “入职日期”时间转换异常，请检查数据。", logs.get(2));
        assertEquals("import log apprementry rows 4-4: 该任免人员不存在，请检查数据。", logs.get(3));
        assertEquals("import log apprementry rows 5-5: 该任免人员已离职，请检查数据。", logs.get(4));
        assertEquals("import log apprementry rows 6-6: “调动类型”、“公司.行政组织编码”、“部门.行政组织编码”、“任职类型”、“是否主任职”、“干部类别”、"
                + "“拟任职任免类型”不能为空； “岗位”不能为空。", logs.get(5));
        assertEquals("import log apprementry rows 7-7: 该人员非干部，无法免职，请检查数据。", logs.get(6));
        assertEquals("import log apprementry rows 8-8: 该人员不在您的“干部管理范围”内，无法免职，请检查数据。", logs.get(7));
        assertEquals("import log apprementry rows 9-9: 拟免职信息不存在生效的任免经历，请核实数据。", logs.get(8));
        assertEquals("import log apprementry rows 10-10: 拟免职信息与现任职信息不一致，请检查数据。； "
                + "只能有一个“任免批次.简体中文”、“任免批次.繁體中文”，请核实数据。", logs.get(9));
        assertEquals("import log apprementry rows 11-11: 只能有一条“基于干部类别任免”的任职记录，请检查数据。； "
                + "只能有一个“调动类型”、“任免批次.简体中文”、“任免批次.繁體中文”，请核实数据。", logs.get(10));
        // Row 12 must report the same errors as row 11: the text from the first colon of row 11's
        // log onward must end row 12's log.
        assertTrue(logs.get(11).endsWith(logs.get(10).substring(logs.get(10).indexOf(':'))));
        // A failing row keeps the whole batch out, so 0 of the 12 rows are written.
        assertTrue(Transcript.contains("imported 0 of 12 rows into apprementry"));
    }

    @Test
    public void withCadreFilesOffARemovalNeedsAnEffectiveRecord() {
        JSONObject scenario = Scenarios.load("batch-validate.json");
        // Replaces soebs_appconfig with one row where isclosecadrefile is true. Rows 8 and 9 then
        // both report the non-cadre message instead of the management-range and effective-record
        // messages, while row 10 keeps its mismatch error.
        scenario.getJSONObject("data").put("soebs_appconfig", JSON.parseArray("[{\"id\": 1, \"isclosecadrefile\": true}]"));
        Scenarios.run(scenario);
        List<String> logs = logs();
        assertEquals("import log apprementry rows 8-8: 该任免人员非干部，无法免职，请检查数据。", logs.get(7));
        assertEquals("import log apprementry rows 9-9: 该任免人员非干部，无法免职，请检查数据。", logs.get(8));
        assertTrue(logs.get(9).startsWith("import log apprementry rows 10-10: 拟免职信息与现任职信息不一致"));
    }

    @Test
    public void anEmployeeWithoutMainPostIsNotFound() {
        JSONObject scenario = Scenarios.load("batch-validate.json");
        // Dropping the first hrpi_empposorgrel entry makes rows 6 and 7 report that the person
        // does not exist.
        scenario.getJSONObject("data").getJSONArray("hrpi_empposorgrel").remove(0);
        Scenarios.run(scenario);
        List<String> logs = logs();
        assertEquals("import log apprementry rows 6-6: 该任免人员不存在，请检查数据。", logs.get(5));
        assertEquals("import log apprementry rows 7-7: 该任免人员不存在，请检查数据。", logs.get(6));
    }
}
