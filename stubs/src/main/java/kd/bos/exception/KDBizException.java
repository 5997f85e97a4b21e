/*
 * Stand-in for the platform's business exception (unchecked), carrying an error code.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
