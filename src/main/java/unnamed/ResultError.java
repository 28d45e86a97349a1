/*
 * Wraps the ResultCode, such as SESSION_START_FAILED, of a failed response.
 */
package unnamed;

public final class ResultError {
    private final ResultCode code;

    public ResultError(ResultCode code) {
        this.code = code;
    }

    public ResultCode getCode() {
        return code;
    }
}
