/*
 * Stand-in for the sign-in SDK's profile sign-in (a sign-in service, not rebuilt): it asks the
 * platform's app to sign its user in and answers with that user's profile.
 */
package com.zalsabex.sdk.sns;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.ixtefen.pay.android.ErrorCode;
import com.zalsabex.sdk.plugin.PluginManager;
import com.zalsabex.sdk.sns.networking.model.SocialMediaProfileResponse;

import auth.AuthResult;

public class ProfileAuthHandler {
    public interface ResultListener {
        void onResult(AuthResult result);
    }

    private final ActivityResultLauncher<Intent> launcher;
    private int platform;

    public ProfileAuthHandler(ComponentActivity activity, ResultListener listener) {
        launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();
            String uid = result.getResultCode() == Activity.RESULT_OK && data != null ? data.getStringExtra("uid") : null;
            if (uid == null) {
                listener.onResult(AuthResult.failure(ErrorCode.USER_CANCELLED, "sign-in cancelled"));
                return;
            }
            String name = data.getStringExtra("name");
            listener.onResult(AuthResult.success(new SocialMediaProfileResponse(name == null ? "" : name, uid, platform,
                    "", "", "", System.currentTimeMillis() / 1000, true)));
        });
    }

    public void authenticate(int platform) {
        this.platform = platform;
        launcher.launch(PluginManager.authIntent(platform));
    }
}
