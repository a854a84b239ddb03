package org.valvilia.mynssf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Robolectric's job scheduler keeps the jobs but drops their work items; this keeps the work that
 * the app enqueues, so that {@link AppHost#runPendingWork()} can hand it to the service as a
 * device's job scheduler would.
 */
@Implements(JobIntentService.class)
public class ShadowJobIntentService {

    static final Queue<Intent> enqueued = new ArrayDeque<>();

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        synchronized (enqueued) {
            enqueued.add(new Intent(work).setComponent(component));
        }
    }
}
