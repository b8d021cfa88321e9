/* Stand-in for the sign-in SDK's auth result (a sign-in service, not rebuilt). */
package plugin;

import com.ixtefen.pay.android.ErrorCode;

public class AuthResult extends PluginResult {
    public AuthResult(Object data, ErrorCode error, Exception exception) {
        super(data, error, exception);
    }
}
