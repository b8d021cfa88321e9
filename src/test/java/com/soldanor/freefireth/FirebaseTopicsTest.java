/*
 * Checks how topic subscribe and unsubscribe results reach Unity. The script starts a task and
 * then polls it with a check call before and after a 400 ms wait. The final result arrives as a
 * `UnitySendMessage` to the registered game object. Once that has been sent, the check call
 * returns an empty string.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTopicsTest {
    private static final String F = "com.soldanor.freefireth.FFFirebaseManager.";

    @Before
    public void start() throws Exception {
        EngineHost.startGame();
        // Names the Unity object that every result message is addressed to.
        Calls.run(F + "SetUnitySendMessageGameObjectName(\"Firebase\")");
    }

    @Test
    public void subscribeIsPendingUntilTheServiceAnswersUnity() throws Exception {
        // The first check comes before the service answers, and the second comes after the 400 ms
        // wait.
        String out = Calls.run(F + "SubscribeTopic(\"news_th\")", F + "CheckSubscribeTask(\"news_th\")",
                "wait 400", F + "CheckSubscribeTask(\"news_th\")");
        // Status the first check answers while the task is still open.
        assertTrue(out, out.contains("= \"{\"Completed\":false,\"Cancelled\":false,\"Failed\":true}\""));
        assertTrue(out, out.contains("UnitySendMessage(Firebase, OnSubscribedTopic, "
                + "{\"Topic\":\"news_th\",\"Completed\":true,\"Cancelled\":false,\"Failed\":false})"));
        // After the result has been sent to Unity, the task is no longer tracked, so the last
        // check returns "".
        assertTrue(out, out.endsWith("= \"\"\n"));
    }

    @Test
    public void aRefusedUnsubscribeReachesUnityWithItsReason() throws Exception {
        String out = Calls.run(F + "UnsubscribeTopic(\"bad topic\")", F + "CheckUnsubscribeTask(\"bad topic\")",
                "wait 400", F + "CheckUnsubscribeTask(\"bad topic\")");
        // The refusal shows up in the check as well as in the message, where the exception text is
        // passed on.
        assertTrue(out, out.contains("= \"{\"Completed\":false,\"Cancelled\":false,\"Failed\":true}\""));
        assertTrue(out, out.contains("UnitySendMessage(Firebase, OnUnsubscribedTopic, {\"Topic\":\"bad topic\","
                + "\"Completed\":true,\"Cancelled\":false,\"Failed\":true,\"Exception\":\"Invalid topic name: bad topic\"})"));
        assertTrue(out, out.endsWith("= \"\"\n"));
    }
}
