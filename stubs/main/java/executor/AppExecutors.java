/* Stand-in for the sign-in SDK's executors (a sign-in service, not rebuilt): MAIN runs on the main thread. */
package executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class AppExecutors {
    public static final Executor MAIN = command -> new Handler(Looper.getMainLooper()).post(command);
}
