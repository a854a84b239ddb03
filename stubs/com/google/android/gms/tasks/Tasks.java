// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks: no Play services on this
// machine. forResult gives a task that has already succeeded with the given result.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new Task<TResult>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public TResult getResult() {
                return result;
            }

            @Override
            public Task<TResult> addOnCompleteListener(Executor executor, final OnCompleteListener<TResult> listener) {
                final Task<TResult> task = this;
                executor.execute(() -> listener.onComplete(task));
                return this;
            }
        };
    }
}
