/*
 * Checks that processOperateInfoMessage swaps bill numbers for the bill's fullname in a failed
 * operation result. Db is reset and loaded with two convo bills. A result with one success, three
 * messages and three bill numbers is then passed in with the entity name.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.Db;

public class OperateResultNumberConvertNameTest {

    @Test
    public void failedResultShowsNamesAndKeepsUnknownNumbers() {
        Db.reset();
        Db.load(JSON.parseObject("{\"soecadm_convo\": [{\"id\": 1, \"billno\": \"TH-001\", \"fullname\": \"张三\"},"
                + " {\"id\": 2, \"billno\": \"TH-002\", \"fullname\": \"李四\"}]}"));
        OperationResult result = new OperationResult();
        result.setSuccessPkIds(Arrays.asList(2L));
        // Only the leading number becomes the name; the later TH-001 inside the sentence stays.
        result.addErrorInfo(new OperateErrorInfo("TH-001：谈话未完成，TH-001不能提交。", 1L));
        // This message stays unchanged: its pk is empty, and bill 2 is in the success list.
        result.addErrorInfo(new OperateErrorInfo("TH-002：无单据信息", ""));
        result.addErrorInfo(new OperateErrorInfo("服务暂不可用。", null));
        result.getBillNos().put(1L, "TH-001");
        result.getBillNos().put(2L, "TH-002");
        // Id 3 has no row in Db, so its number is kept, while 1 and 2 map to names, including the
        // successful 2.
        result.getBillNos().put(3L, "TH-009");
        OperateResultNumberConvertName.processOperateInfoMessage(result, "soecadm_convo");
        assertEquals("张三：谈话未完成，TH-001不能提交。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("TH-002：无单据信息", result.getAllErrorOrValidateInfo().get(1).getMessage());
        assertEquals("{1=张三, 2=李四, 3=TH-009}", result.getBillNos().toString());

        OperationResult success = new OperationResult();
        success.setSuccessPkIds(Arrays.asList(1L));
        success.getBillNos().put(1L, "TH-001");
        // With no errors in the result, the bill number map is left as numbers.
        OperateResultNumberConvertName.processOperateInfoMessage(success, "soecadm_convo");
        assertEquals("{1=TH-001}", success.getBillNos().toString());
    }
}
