/* Stand-in for the host platform: a platform exception with an error code. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? (cause == null ? errorCode.getCode() : cause.getMessage())
                : String.format(errorCode.getMessage(), args), cause);
    }

    protected KDException(String message) {
        super(message);
    }
}
