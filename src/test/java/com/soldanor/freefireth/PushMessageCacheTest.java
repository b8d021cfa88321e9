/*
 * Checks the cache of received push messages through the messaging service's static methods.
 * Messages sent from the host are stored in the cache only while caching is turned on. The cache
 * can be read back as one string and wiped by message id. When every message has been wiped, a
 * read returns null.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class PushMessageCacheTest {
    private static final String S = "com.soldanor.freefireth.FFFirebaseMessagingService.";

    @Before
    public void start() throws Exception {
        EngineHost.startGame();
    }

    @Test
    public void receivedMessagesAreCachedReadAndWipedById() throws Exception {
        // Two messages, then a read, a wipe of m1, and a second read, all in one script run.
        String out = Calls.run("ctx = com.unity3d.player.UnityPlayer.currentActivity",
                "host.FirebaseCloud.send(\"m1\", \"gift\", \"gems\")", "host.FirebaseCloud.send(\"m2\", \"gift\", \"skin\")",
                S + "getCachedMessagesString(ctx)", S + "wipeMessages(ctx, [\"m1\"])", S + "getCachedMessagesString(ctx)");
        // Splitting on the wipe call separates the first read's output from the second's.
        String[] reads = out.split("wipeMessages");
        assertTrue(out, reads[0].contains("\"gift\":\"gems\"") && reads[0].contains("\"gift\":\"skin\""));
        // Only m2 is left after the wipe.
        assertTrue(out, reads[1].contains("\"google.message_id\":\"m2\"") && !reads[1].contains("\"google.message_id\":\"m1\""));

        out = Calls.run("ctx = com.unity3d.player.UnityPlayer.currentActivity",
                S + "wipeMessages(ctx, [\"m2\"])", S + "getCachedMessagesString(ctx)");
        // Wiping the last message empties the cache, and a read then gives null.
        assertTrue(out, out.endsWith("= null\n"));
    }

    @Test
    public void nothingIsCachedWhileCachingIsOff() throws Exception {
        // With caching off, the flag reads false and a message sent afterwards does not reach the
        // cache.
        String out = Calls.run("ctx = com.unity3d.player.UnityPlayer.currentActivity",
                S + "cacheRmtMsg(ctx, false)", S + "shouldCacheRmtMsg(ctx)",
                "host.FirebaseCloud.send(\"m1\", \"gift\", \"gems\")", S + "getCachedMessagesString(ctx)");
        assertTrue(out, out.endsWith("= false\n> host.FirebaseCloud.send(\"m1\", \"gift\", \"gems\")\n"
                + "> " + S + "getCachedMessagesString(ctx)\n= null\n"));

        out = Calls.run("ctx = com.unity3d.player.UnityPlayer.currentActivity", S + "cacheRmtMsg(ctx, true)",
                "host.FirebaseCloud.send(\"m1\", \"gift\", \"gems\")", S + "getCachedMessagesString(ctx)");
        // Turning caching back on makes the same message appear in the cache.
        assertFalse(out, out.endsWith("= null\n"));
    }
}
