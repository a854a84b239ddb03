/*
 * Builds JobScheduler JobInfo objects that target NetworkStateService: one with no network
 * requirement and one needing any network, each runnable between one and three seconds after
 * scheduling. Both use one ComponentName built from the SDK context when NetworkJobs is first
 * loaded, so SdkHub must hold a context before either factory runs.
 */
package com.dorbevex.android.internal.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.os.Build;

import com.dorbevex.android.internal.SdkHub;

@TargetApi(Build.VERSION_CODES.N)
public class JobInfoFactory {
    public static class NetworkJobs {
        protected static ComponentName networkStateComponent =
                new ComponentName(SdkHub.getContext(),
                        NetworkStateService.class);

        public static class NoNetworkJob {
            public static JobInfo createJob() {
                // The two job ids differ (2222 here, 1111 below), so scheduling one job does not
                // replace the other, since JobScheduler replaces a pending job that has the same
                // id.
                return new JobInfo.Builder(2222,
                        networkStateComponent)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                        .setMinimumLatency(1000)
                        .setOverrideDeadline(3000)
                        .build();
            }
        }

        public static class AnyNetworkJob {
            public static JobInfo createJob() {
                return new JobInfo.Builder(1111,
                        networkStateComponent)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(1000)
                        .setOverrideDeadline(3000)
                        .build();
            }
        }
    }
}
