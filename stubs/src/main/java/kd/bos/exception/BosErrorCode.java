// Stand-in for the Cosmic platform's kd.bos.exception.BosErrorCode: the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
}
