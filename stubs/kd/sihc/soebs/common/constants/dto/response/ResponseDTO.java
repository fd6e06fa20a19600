// Stand-in for the sibling app's service answer: success, a result and a message.
package kd.sihc.soebs.common.constants.dto.response;

public class ResponseDTO<T> {
    private final boolean success;
    private final T result;
    private final String message;

    public ResponseDTO(boolean success, T result, String message) {
        this.success = success;
        this.result = result;
        this.message = message;
    }

    public static <T> ResponseDTO<T> success(T result) {
        return new ResponseDTO<>(true, result, null);
    }

    public static <T> ResponseDTO<T> fail(T result, String message) {
        return new ResponseDTO<>(false, result, message);
    }

    public Boolean getSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
