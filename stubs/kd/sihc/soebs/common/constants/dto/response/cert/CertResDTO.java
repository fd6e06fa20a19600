// Stand-in for the sibling app's licence-check answer: success and the prompt type.
package kd.sihc.soebs.common.constants.dto.response.cert;

public class CertResDTO<T> {
    private final boolean success;
    private final T result;

    public CertResDTO(boolean success, T result) {
        this.success = success;
        this.result = result;
    }

    public boolean getSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }
}
