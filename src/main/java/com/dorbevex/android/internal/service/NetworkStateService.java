/*
 * Registers the SDK's shared receiver for connectivity changes when a JobScheduler job starts, and
 * records in a static flag that it is registered. If registering throws, the failure is logged as
 * an existing registration, the flag is still set, and a connectivity broadcast is sent so the
 * receiver runs anyway.
 */
package com.dorbevex.android.internal.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p> Service which starts the network state receiver for android versions >= 5.0
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkStateService extends JobService
{

  /**
   * Static, so it is shared by every instance and caller; onStartJob sets it true on both the
   * success and the exception path.
   */
  private static AtomicBoolean receiverRegistered = new AtomicBoolean(false);

  public static void setReceiverRegistered(boolean isRegistered)
  {
    receiverRegistered.set(isRegistered);
  }

  public static boolean isReceiverRegistered()
  {
    return receiverRegistered.get();
  }

  @Override
  public boolean onStartJob(JobParameters params)
  {
    try {
      // Registered on the application context: this service is destroyed soon after the job ends.
      getApplicationContext().registerReceiver(SdkHub.getReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      setReceiverRegistered(true);
    } catch (Exception e) {
      Logger.debug("NetworkStateJob", "BroadcastReceiver already registered.");
      setReceiverRegistered(true);
      // Sent because no new registration happened here, so this broadcast is what makes the
      // already registered receiver run.
      sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    Logger.debug("NetworkStateJob", "Job : " + params.getJobId() + " has started.");

    // False tells JobScheduler that no work continues after this method returns, so jobFinished
    // never needs to be called.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters params)
  {
    Logger.debug("NetworkStateJob", "Job : " + params.getJobId() + " has stopped.");

    // True asks JobScheduler to reschedule the job if the system stops it.
    return true;
  }

}
