// Stand-in for the platform's operation result: success, the pks that succeeded and the messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private Map<Object, String> billNos = new LinkedHashMap<>();
    private boolean showMessage = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> ids) {
        successPkIds.clear();
        successPkIds.addAll(ids);
    }

    /** The bill numbers of the objects operated on, by pk. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** The errors as the platform's validation results: one result holding every error. */
    public ValidateResultCollection getValidateResult() {
        ValidateResultCollection results = new ValidateResultCollection();
        if (!errors.isEmpty()) {
            ValidateResult result = new ValidateResult();
            for (IOperateInfo e : errors) {
                result.getAllErrorInfo().add(e instanceof OperateErrorInfo ? (OperateErrorInfo) e : new OperateErrorInfo(e.getMessage(), e.getPkValue()));
            }
            results.getValidateErrors().add(result);
        }
        return results;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(success ? "success" : "failed");
        if (message != null) {
            sb.append(": ").append(message);
        }
        for (IOperateInfo e : errors) {
            sb.append("; ").append(e.getMessage());
        }
        return sb.toString();
    }
}
