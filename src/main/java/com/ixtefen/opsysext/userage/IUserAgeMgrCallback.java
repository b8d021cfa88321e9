/*
 * Declares the one callback that receives an age verification outcome for a callback id, whether
 * it succeeded or failed.
 */
package com.ixtefen.opsysext.userage;

import com.ixtefen.opsysext.IOpSysExtCallback;

public interface IUserAgeMgrCallback extends IOpSysExtCallback {
    void onAgeVerificationResult(
        long callback_id,
        int status,
        String user_install_id,
        String error_code,
        String error,
        int approved_above_age,
        int most_recent_approval_date,
        long attest_time
    );
}
