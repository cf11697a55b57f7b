// Stand-in for Google Play services' Task: a result or failure set once; listeners and continuations are posted to the main Looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    synchronized void finish(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        for (Runnable r : waiting) {
            MAIN.post(r);
        }
        waiting.clear();
    }

    synchronized Task<TResult> whenDone(Runnable r) {
        if (complete) {
            MAIN.post(r);
        } else {
            waiting.add(r);
        }
        return this;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }

    /**
     * The activity is ignored, so the listener still runs after that activity stops; Play services
     * removes an Activity-scoped listener when its activity stops.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        return whenDone(() -> listener.onComplete(this));
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenDone(() -> {
            if (isSuccessful()) {
                listener.onSuccess(getResult());
            }
        });
    }

    /**
     * This also ignores the activity, unlike Play services.
     */
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenDone(() -> {
            if (!isSuccessful()) {
                listener.onFailure(getException());
            }
        });
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }

    public <R> Task<R> continueWithTask(final Continuation<TResult, Task<R>> continuation) {
        final Task<R> next = new Task<>();
        whenDone(() -> {
            final Task<R> inner;
            try {
                inner = continuation.then(this);
            } catch (Exception e) {
                next.finish(null, e);
                return;
            }
            if (inner == null) {
                next.finish(null, new NullPointerException("Continuation returned null"));
            } else {
                inner.whenDone(() -> next.finish(inner.isSuccessful() ? inner.getResult() : null, inner.getException()));
            }
        });
        return next;
    }
}
