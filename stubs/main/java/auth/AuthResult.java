/* Stand-in for the sign-in SDK's auth result as its newer code makes it (a sign-in service, not rebuilt). */
package auth;

import com.ixtefen.pay.android.ErrorCode;

public class AuthResult extends plugin.AuthResult {
    private AuthResult(Object data, ErrorCode error, Exception exception) {
        super(data, error, exception);
    }

    public static AuthResult success(Object data) {
        return new AuthResult(data, ErrorCode.SUCCESS, null);
    }

    public static AuthResult failure(ErrorCode error, String message) {
        return new AuthResult(null, error, new Exception(message));
    }

    public ErrorCode getErrorCode() {
        return getError();
    }
}
