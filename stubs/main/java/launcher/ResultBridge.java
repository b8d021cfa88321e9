/*
 * Stand-in for the sign-in SDK's activity result bridge (a sign-in service, not rebuilt): launch
 * starts an activity for its result from any activity, through a fragment without a view, and
 * hands the result on; finishWithResult ends the activity it was made for with a result.
 */
package launcher;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public class ResultBridge {
    private final Activity activity;

    public ResultBridge(Activity activity) {
        this.activity = activity;
    }

    public void finishWithResult(ActivityResult result) {
        activity.setResult(result.getResultCode(), result.getData());
        activity.finish();
    }

    public static void launch(Activity activity, Intent input, ActivityResultCallback<ActivityResult> callback) {
        Host host = new Host();
        host.input = input;
        host.callback = callback;
        activity.getFragmentManager().beginTransaction().add(host, "result_bridge").commitAllowingStateLoss();
    }

    public static class Host extends Fragment {
        Intent input;
        ActivityResultCallback<ActivityResult> callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                startActivityForResult(input, 1);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback != null) {
                callback.onActivityResult(new ActivityResult(resultCode, data));
            }
        }
    }
}
