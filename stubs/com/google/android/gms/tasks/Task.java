// Stand-in for Google Play services' com.google.android.gms.tasks.Task: the result of an
// asynchronous call. No Play services on this machine; the stand-ins hand out tasks that are
// already complete (see Tasks.forResult).
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    /** Runs the listener on the executor once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);
}
