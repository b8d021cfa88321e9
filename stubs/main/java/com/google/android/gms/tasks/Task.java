/*
 * Stand-in for Play services' Task (com.google.android.gms.tasks), the one Task type of the whole
 * program: the result of an operation that completes later, once, with a result or an
 * exception. TaskCompletionSource completes it. Listeners and continuations given no executor
 * run on the main thread, as in Play services.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Keeps one outcome under the task's own lock; listeners added before completion wait in pending
 * until finish hands each to its executor once, and those added after completion go to their
 * executor straight away.
 */
public class Task<TResult> {
    private static final Executor MAIN = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> pending = new ArrayList<>();

    Task() {}

    public synchronized boolean isComplete() {
        return complete;
    }

    /** Nothing here cancels a task. */
    public boolean isCanceled() {
        return false;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        // A failed task throws a plain RuntimeException wrapping its exception here, where Play
        // services throws RuntimeExecutionException, a subclass of it.
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(MAIN, listener);
    }

    public Task<TResult> addOnCompleteListener(Executor executor, final OnCompleteListener<TResult> listener) {
        whenDone(executor, new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(MAIN, listener);
    }

    public Task<TResult> addOnSuccessListener(Executor executor, final OnSuccessListener<? super TResult> listener) {
        whenDone(executor, new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(MAIN, listener);
    }

    public Task<TResult> addOnFailureListener(Executor executor, final OnFailureListener listener) {
        whenDone(executor, new Runnable() {
            @Override
            public void run() {
                if (getException() != null) listener.onFailure(getException());
            }
        });
        return this;
    }

    public <R> Task<R> continueWith(Continuation<TResult, R> continuation) {
        return continueWith(MAIN, continuation);
    }

    public <R> Task<R> continueWith(Executor executor, final Continuation<TResult, R> continuation) {
        final TaskCompletionSource<R> next = new TaskCompletionSource<>();
        whenDone(executor, new Runnable() {
            @Override
            public void run() {
                try {
                    next.setResult(continuation.then(Task.this));
                } catch (Exception e) {
                    next.setException(e);
                }
            }
        });
        return next.getTask();
    }

    private void whenDone(final Executor executor, final Runnable action) {
        Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                executor.execute(action);
            }
        };
        synchronized (this) {
            if (!complete) {
                pending.add(dispatch);
                return;
            }
        }
        dispatch.run();
    }

    /** Completes the task once; false when it was already complete. */
    boolean finish(TResult value, Exception error) {
        List<Runnable> listeners;
        synchronized (this) {
            if (complete) return false;
            complete = true;
            result = value;
            exception = error;
            listeners = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable listener : listeners) listener.run();
        return true;
    }
}
