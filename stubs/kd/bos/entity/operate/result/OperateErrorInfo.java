// Stand-in for one error of an operation result.
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {
    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, Object pkValue) {
        super(message, pkValue);
    }
}
