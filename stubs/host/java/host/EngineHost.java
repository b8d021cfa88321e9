/*
 * Stand-in for the Unity game engine, which is not rebuilt here. It does the engine's part and no
 * more: Robolectric starts the application and the manifest's launcher activity, then EngineScript
 * runs the engine's calls from a script file and prints what comes back.
 *
 *   java ... host.EngineHost examples/start.calls     (the README's ./run does this)
 */
package host;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class EngineHost {
    private static final String SCRIPT = "engine.script";

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: EngineHost <script of engine calls>");
            System.exit(2);
        }
        System.setProperty(SCRIPT, args[0]);
        Result result = new JUnitCore().run(EngineHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        startGame();
        new EngineScript().run(Files.readAllLines(Paths.get(System.getProperty(SCRIPT))));
    }

    /**
     * Starts the launcher activity the way the launcher does: its intent, then create to resume.
     * First, as Android does at a start, the device's media store and speech recogniser and the
     * manifest's providers.
     */
    public static Activity startGame() throws Exception {
        StreamServer.start();
        CompanionApp.install();
        SpeechService.install();
        Context app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.install();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launch).setup().get();
    }
}
