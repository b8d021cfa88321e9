/*
 * Runs Firebase Cloud Messaging topic subscribe and unsubscribe requests for the Unity side and
 * reports how each one ends. Each request stores its pending Task in a static per-topic map. When
 * the task finishes, its continuation removes the entry and sends a JSON TopicResult through
 * FFMainActivity.FFSendToUnity to the game object named by SetUnitySendMessageGameObjectName.
 * Until then, the Check methods can poll the stored task for the same JSON. The game object name
 * is read when the continuation runs, so it must be set before any request completes.
 */
package com.soldanor.freefireth;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.HashMap;

public class FFFirebaseManager
{
    /**
     * Holds the most recent subscribe task per topic, only while its continuation has not yet run.
     */
    private static HashMap<String, Task<Void>> _SubscribeTasks = new HashMap<>();
    private static HashMap<String, Task<Void>> _UnsubscribeTasks = new HashMap<>();

    /**
     * Stays null until SetUnitySendMessageGameObjectName is called and is passed on as is.
     */
    private static String _UnitySendMessageGameObjectName;

    /**
     * Returns an empty string when no task is stored for the topic, which covers both a topic
     * never requested and a topic whose result was already sent. Otherwise it returns a snapshot
     * of the running task, with Topic left null, so Gson leaves that key out.
     */
    public static String CheckSubscribeTask(String topic)
    {
        Task<Void> localTask = _SubscribeTasks.get(topic);
        if (localTask == null) return "";

        TopicResult result = new TopicResult();
        result.Completed = localTask.isComplete();
        result.Cancelled = localTask.isCanceled();
        // Failed is the negation of isSuccessful, so a task that is still running reports
        // Completed false and Failed true at the same time.
        result.Failed = !localTask.isSuccessful();
        if (localTask.getException() != null)
        {
            result.Exception = localTask.getException().getMessage();
        }

        return new Gson().toJson(result);
    }

    /**
     * Works the same way as CheckSubscribeTask, but reads the unsubscribe map.
     */
    public static String CheckUnsubscribeTask(String topic)
    {
        Task<Void> localTask = _UnsubscribeTasks.get(topic);
        if (localTask == null) return "";

        TopicResult result = new TopicResult();
        result.Completed = localTask.isComplete();
        result.Cancelled = localTask.isCanceled();
        result.Failed = !localTask.isSuccessful();
        if (localTask.getException() != null)
        {
            result.Exception = localTask.getException().getMessage();
        }

        return new Gson().toJson(result);
    }

    public static void SetUnitySendMessageGameObjectName(String value) { _UnitySendMessageGameObjectName = value; }

    public static void SubscribeTopic(final String topic)
    {
        // The task goes into the map before the continuation is attached, so a poll straight after
        // this call already finds it.
        Task<Void> localTask = FirebaseMessaging.getInstance().subscribeToTopic(topic);
        _SubscribeTasks.put(topic, localTask);
        localTask.continueWith(new Continuation<Void, Object>()
        {
            @Override
            public Object then(@NonNull Task<Void> task) throws Exception
            {
                // The entry is removed before the result is sent, so a later check returns an
                // empty string rather than a stale result; a newer task's entry stays.
                _SubscribeTasks.remove(topic, task);
                TopicResult result = new TopicResult();
                result.Topic = topic;
                result.Completed = task.isComplete();
                result.Cancelled = task.isCanceled();
                result.Failed = !task.isSuccessful();
                if (task.getException() != null)
                {
                    result.Exception = task.getException().getMessage();
                }
                // Unlike the Check results, this payload carries Topic, so the receiver can match
                // it to its request; Exception stays null and is left out when the task did not
                // fail with an exception.
                FFMainActivity.FFSendToUnity(_UnitySendMessageGameObjectName, "OnSubscribedTopic", new Gson().toJson(result));
                return null;
            }
        });
    }

    public static void UnsubscribeTopic(final String topic)
    {
        Task<Void> localTask = FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        // A second call for the same topic replaces the stored task; the first task's callback
        // removes the entry only while it is still its own.
        _UnsubscribeTasks.put(topic, localTask);
        localTask.continueWith(new Continuation<Void, Object>()
        {
            @Override
            public Object then(@NonNull Task<Void> task) throws Exception
            {
                // The two-argument remove deletes the entry only if it still maps to this task.
                _UnsubscribeTasks.remove(topic, task);
                TopicResult result = new TopicResult();
                result.Topic = topic;
                result.Completed = task.isComplete();
                result.Cancelled = task.isCanceled();
                result.Failed = !task.isSuccessful();
                if (task.getException() != null)
                {
                    result.Exception = task.getException().getMessage();
                }
                // Sends OnUnsubscribedTopic instead of OnSubscribedTopic, so Unity can tell which
                // kind of request finished.
                FFMainActivity.FFSendToUnity(_UnitySendMessageGameObjectName, "OnUnsubscribedTopic", new Gson().toJson(result));
                return null;
            }
        });
    }

    /**
     * Gson uses these field names unchanged as the JSON keys, for example
     * {"Topic":"news","Completed":true,"Cancelled":false,"Failed":false}.
     */
    private static class TopicResult
    {
        public String Topic;
        public boolean Completed;
        public boolean Cancelled;
        public boolean Failed;
        public String Exception;
    }
}
