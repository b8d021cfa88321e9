/*
 * Checks that the app's `FileProvider` serves a file from the app's storage through a content URI.
 * The test builds the URI once from the engine script and once from Java. It then reads the file
 * back through the content resolver. It also checks that external files get their own path segment
 * and that a path outside the app is refused.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {
    /**
     * Authority passed to `getUriForFile` in both the script and the Java calls.
     */
    private static final String AUTHORITY = "com.soldanor.freefireth.fileprovider";

    @Test
    public void aFileUnderTheAppsStorageIsServedByContentUri() throws Exception {
        // Each test has its own data folder, but FileProvider keeps the folders it resolved in a
        // static cache for the life of the process (here, the test JVM): empty it, as at a start.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so reflection has to open it before it can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Activity game = EngineHost.startGame();
        // Writes a known payload so the read through the content URI can be compared byte for
        // byte.
        Files.write(new File(game.getFilesDir(), "shot.txt").toPath(), "pixels".getBytes(StandardCharsets.UTF_8));
        // Builds the URI from the engine script using the activity the engine holds, the way the
        // game itself would.
        String out = Calls.run("ctx = com.unity3d.player.UnityPlayer.currentActivity", "dir = ctx.getFilesDir()",
                "f = new java.io.File(dir, \"shot.txt\")",
                "androidx.core.content.FileProvider.getUriForFile(ctx, \"" + AUTHORITY + "\", f)");
        // A file directly under the files folder maps to the "files" segment.
        String uri = "content://" + AUTHORITY + "/files/shot.txt";
        assertTrue(out, out.endsWith("= " + uri + "\n"));
        try (InputStream in = game.getContentResolver().openInputStream(Uri.parse(uri))) {
            assertEquals("pixels", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // A file under the external files folder maps to the "external_files" segment.
        assertTrue(FileProvider.getUriForFile(game, AUTHORITY, new File(game.getExternalFilesDir(null), "a.png"))
                .toString().startsWith("content://" + AUTHORITY + "/external_files/"));
        // A file outside every configured root is rejected with `IllegalArgumentException`.
        assertThrows(IllegalArgumentException.class,
                () -> FileProvider.getUriForFile(game, AUTHORITY, new File("/etc/hosts")));
    }
}
