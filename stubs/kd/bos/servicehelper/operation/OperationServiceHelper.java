// Stand-in for the platform's operation service: save-like operations store the objects (submit
// sets a bill's billstatus to B), delete removes them, any other is recorded; each run is printed in
// the transcript. An operation the scenario's refuse names fails on all its objects with that message.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.Db;
import standin.Registry;
import standin.Session;
import standin.Transcript;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entityId, DynamicObject[] objs, OperateOption option) {
        String refusal = Session.refusal(entityId, operateKey);
        if (refusal != null) {
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            refused.setMessage(refusal);
            for (DynamicObject o : objs) {
                refused.addErrorInfo(new OperateErrorInfo(refusal, o.getPkValue()));
            }
            Transcript.add("operation " + operateKey + " on " + entityId + " refused: " + refusal);
            return refused;
        }
        if ("submit".equals(operateKey) && Registry.fieldType(entityId, "billstatus") != null) {
            // a submitted bill is at status B
            for (DynamicObject o : objs) {
                o.set("billstatus", "B");
            }
        }
        String type = Registry.opType(entityId, operateKey);
        if ("save".equals(type)) {
            Db.save(entityId, objs);
        } else if ("delete".equals(type)) {
            Db.delete(entityId, Db.ids(Arrays.asList(objs)));
        }
        OperationResult result = new OperationResult();
        result.setSuccessPkIds(Db.ids(Arrays.asList(objs)));
        Transcript.add("operation " + operateKey + " on " + entityId + " " + result.getSuccessPkIds()
                + (option == null || option.getVariables().isEmpty() ? "" : " " + Transcript.show(option.getVariables())));
        return result;
    }

    public static OperationResult executeOperate(String operateKey, String entityId, Object[] pks, OperateOption option) {
        DynamicObject[] objs = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            objs[i] = Db.find(entityId, ((Number) pks[i]).longValue());
        }
        return executeOperate(operateKey, entityId, objs, option);
    }
}
