/* Stand-in for the sign-in SDK's plugin result (a sign-in service, not rebuilt): data, or an error code and exception. */
package plugin;

import com.ixtefen.pay.android.ErrorCode;

public class PluginResult {
    private final Object data;
    private final ErrorCode error;
    private final Exception exception;

    public PluginResult(Object data, ErrorCode error, Exception exception) {
        this.data = data;
        this.error = error;
        this.exception = exception;
    }

    public boolean isSuccess() { return error == ErrorCode.SUCCESS; }
    public boolean isFailure() { return !isSuccess(); }
    public Object getData() { return data; }
    public ErrorCode getError() { return error; }
    public Exception getException() { return exception; }
}
