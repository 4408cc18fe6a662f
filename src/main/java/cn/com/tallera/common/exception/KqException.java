/*
 * Unchecked exception that carries a numeric response code. It is built either directly or from a
 * KqRespCode, whose message gets any extra arguments appended.
 */
package cn.com.tallera.common.exception;

import cn.com.tallera.common.model.KqRespCode;

public class KqException extends RuntimeException {

    private final int code;

    public KqException(int code, String message) {
        super(message);
        this.code = code;
    }

    public KqException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public KqException(KqRespCode respCode, String... args) {
        // With PARAM_MISSING and the args "name" and "type", the message is the code's msg
        // followed by ": name, type"; with no args it is the msg alone.
        this(respCode.getCode(), args.length == 0 ? respCode.getMsg() : respCode.getMsg() + ": " + String.join(", ", args));
    }

    public int getCode() {
        return code;
    }

    /**
     * 不需要堆栈时 (如用户中心返回的业务错误) 丢弃之.
     */
    public KqException fillInStackTrace(boolean fill) {
        if (!fill) {
            // Replaces the captured trace with an empty array, while true keeps it. It returns
            // this so it can be used inside a throw expression.
            setStackTrace(new StackTraceElement[0]);
        }
        return this;
    }

}
