package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.campaign.InAppTemplateCampaign;
import com.dorbevex.android.internal.campaign.InAppUrlCampaign;
import com.dorbevex.android.internal.campaign.LocalNotificationCampaign;
import com.dorbevex.android.internal.database.CampaignStore;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.network.CampaignFiles;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queues campaign display requests and shows campaigns through the {@link Foreground} or {@link Background} service.
 */
public class CampaignService
{

  private static final String TAG = DorbeVex.class.getName();

  /**
   * Identifiers waiting while another campaign is shown. Duplicates are kept, and entries leave
   * only through displayNextCampaign, one per call.
   */
  private static final Queue<String> pendingCampaignIds = new ConcurrentLinkedQueue<>();
  private static CampaignStore campaignStore;

  // flag field telling us if there is a campaign currently displayed (to the best of our knowledge)
  public static AtomicBoolean displayInProgress = new AtomicBoolean(false);


  /**
   * Pop next campaign in the queue.
   */
  public static void displayNextCampaign()
  {
    // getLifecycleTracker() can be null until SdkHub has been set up, so the null test has to come before
    // isRunning().
    if (SdkHub.getLifecycleTracker() == null || !SdkHub.getLifecycleTracker().isRunning()) {
      return; /* don't display campaigns unless the application is in the foreground */
    }

    if (!DeviceInfo.isCampaignEnabled()) {
      return;
    }

    /* don't display campaign while one is being displayed, incoming trigger will be queued and then poped by this method */
    if (displayInProgress.get()) {
      return;
    }

    // poll() returns null on an empty queue. A null id still goes out, and findCampaign then falls
    // back to the first active campaign.
    String campaignId = pendingCampaignIds.poll();
    sendDisplayIntent(campaignId);
  }


  /**
   * Initialise {@link #campaignStore} field.
   */
  public static void initialize(@NonNull Context context)
  {
    SdkHub.setAppContext(context);
    DorbeVex.init(context);
    // handleReceivedIntent and the scheduled tasks use campaignStore, so both services call this
    // from onCreate before any intent is handled.
    campaignStore = SdkHub.getCampaignStore();
  }

  /**
   * Handle intent, this is common to both the {@link Foreground} and {@link Background} services.
   */
  protected static void handleReceivedIntent(@NonNull Context context, @NonNull Intent intent)
  {
    // A component started by the system can reach here in a new process before anything else has
    // set up the SdkHub.
    SdkHub.setAppContext(context); /* make sure the SdkHub is initialised */

    String action = intent.getAction();

    Logger.debug(TAG, "onReceive() - action:" + action + " campaignDisplayed? ");

    Bundle extras = intent.getExtras();

    if ("com.dorbevex.internal.campaigns.DISPLAY".equals(action)) {

      // A DISPLAY intent without extras is ignored. With extras but no id, the id is null and the
      // first active campaign is used.
      if (extras != null) {
        String campaignId = extras.getString("com.dorbevex.internal.CAMPAIGN_ID");
        displayCampaignById(campaignId);
      }

    } else if ("com.dorbevex.internal.campaigns.STOPPED".equals(action) || "com.dorbevex.internal.campaigns.UPDATED".equals(action)) {

      // campaigns were stopped or the list was updated: pop the next one.
      displayNextCampaign();

    } else if ("com.dorbevex.internal.campaigns.RESUME".equals(action)) {

      Logger.debug("IN_APP_CAMPAIGN", "Campaign#resumeCampaignDisplayAndPaused");
      displayNextCampaign();

    }
  }

  /**
   * Add generic flags to the intent (needed when starting an activity from outside a context).
   */
  private static void addNewTaskFlags(@NonNull Intent intent)
  {
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
  }

  /**
   * Dismiss the current campaign.
   */
  private static void dismissCampaign(@NonNull Campaign campaign)
  {
    switch (campaign.getType()) {
      case CLASSIC:
      case EVALUATION:
        dismissRichCampaign(campaign);
        break;
      case LOCAL_NOTIFICATION:
        dismissLocalNotificationCampaign(campaign);
        break;
      case IN_APP_TEMPLATE:
        InAppTemplateCampaign templateCampaign = (InAppTemplateCampaign) campaign;
        // Only modal templates go through the scheduler in displayCampaignById. Banner and
        // embedded ones have no scheduled task to cancel.
        if (templateCampaign.isBanner() || templateCampaign.isEmbedded()) {
          return;
        }
        dismissRichCampaign(campaign);
        break;
      case IN_APP_URL:
        dismissRichCampaign(campaign);
        break;
      // Types with no pending display to cancel just let the queue advance.
      default:
        displayNextCampaign();
        break;
    }
  }

  private static void dismissLocalNotificationCampaign(Campaign campaign)
  {
    PendingIntent alarmIntent = SdkHub.getPendingIntents().get(campaign.getIdentifier());
    // The stored PendingIntent is the one handed to AlarmManager, so cancel() matches that alarm.
    // The map entry is removed only once the alarm is cancelled.
    if (DeviceInfo.isPushEnabled() && alarmIntent != null) {
      AlarmManager manager = (AlarmManager) SdkHub.getContext().getSystemService(Context.ALARM_SERVICE);
      if (manager != null) {
        manager.cancel(alarmIntent);
        SdkHub.getPendingIntents().remove(campaign.getIdentifier());
      }
    }
  }

  /**
   * Schedule the template activity after the given delay in seconds.
   */
  private static void scheduleTemplateDisplay(final InAppTemplateCampaign campaign, final long delaySeconds)
  {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The task drops its own scheduler entry first, so a later dismiss or reschedule for
            // this id finds no stale entry.
            SdkHub.getTaskHandler().removeTask(campaign.getIdentifier());

            // The campaign is reloaded because it may have been cancelled after this task was
            // scheduled.
            final Campaign finalCampaign = CampaignService.findCampaign(campaign.getIdentifier());
            // The campaign may have been deleted from the store during the delay.
            if (finalCampaign == null) {
                return;
            }
            if (!finalCampaign.isCanceled()) {
                showTemplateActivity(campaign);
            }

            // Time-based campaigns have their triggered flag cleared so they can fire again.
            // Others get their view state reset instead.
            if (finalCampaign.isTimeBased()) {
              finalCampaign.setTriggered(false);
              campaignStore.updateCampaignState(finalCampaign);
            } else {
              campaignStore.markCampaignViewed(finalCampaign);
            }
        }
      };

      // The delay is given in seconds, so a delay of 5 runs the task after 5000 ms. The identifier
      // keys the task, so dismissRichCampaign can cancel it.
      SdkHub.getTaskHandler().postTask(runnable, delaySeconds * 1000L, campaign.getIdentifier());
  }

    /**
     * Schedule the rich activity, or the rich campaign broadcast, after the given delay in seconds.
     */
    private static void scheduleUrlDisplay(final InAppUrlCampaign campaign, final long delay) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SdkHub.getTaskHandler().removeTask(campaign.getIdentifier());

                final Campaign finalCampaign = CampaignService.findCampaign(campaign.getIdentifier());
                // The campaign may have been deleted from the store during the delay.
                if (finalCampaign == null) {
                    return;
                }

                if (!finalCampaign.isCanceled()) {
                    if (finalCampaign.getType() == Campaign.CampaignType.IN_APP_URL) {
                        InAppUrlCampaign inAppUrlCampaign = (InAppUrlCampaign) finalCampaign;
                        // When auto display is off, the data is broadcast to the host app and no
                        // activity is opened.
                        if (!inAppUrlCampaign.isAutoDisplay()) {
                            sendRichCampaignBroadcast(inAppUrlCampaign);
                        } else {
                            showUrlActivity(campaign);
                        }
                    } else {
                        showUrlActivity(campaign);
                    }
                }

                if (finalCampaign.isTimeBased()) {
                    finalCampaign.setTriggered(false);
                    campaignStore.updateCampaignState(finalCampaign);
                } else {
                    campaignStore.markCampaignViewed(finalCampaign);
                }
            }
        };

        // The delay is in seconds and is converted to milliseconds, keyed by the campaign
        // identifier.
        SdkHub.getTaskHandler().postTask(runnable, delay * 1000L, campaign.getIdentifier());
    }


  /**
   * Request the display of a campaign, unless display is blocked or another campaign is being displayed.
   */
  public static void displayCampaign(String campaignId)
  {
    if (SdkHub.getLifecycleTracker() == null || !SdkHub.getLifecycleTracker().isRunning()) {
      return; /* don't display campaigns unless the application is in the foreground */
    }

    if (!DeviceInfo.isCampaignEnabled()) {
      return;
    }

    /* don't display campaign while one is being displayed, incoming trigger will be queued and then poped by {@link #displayNextCampaign} */
    if (displayInProgress.get()) {
      return;
    }

    sendDisplayIntent(campaignId);
  }

  /**
   * Add incoming list of campaign to the list of queued campaigns.
   */
  protected static void queueCampaigns(List<Campaign> campaigns)
  {
    // A null or empty list neither queues nor pops anything.
    if (campaigns == null || campaigns.isEmpty()) {
      return;
    }

    // add the new triggers to the queue
    for (Campaign campaign : campaigns) {
      pendingCampaignIds.add(campaign.getIdentifier());
    }

    // Only one campaign is popped here. The rest wait for STOPPED, UPDATED or RESUME to pop them.
    displayNextCampaign();

  }

  /**
   * Tell the campaign service that the campaigns were updated.
   */
  public static void notifyCampaignsUpdated()
  {
    // the service pops the next queued campaign on this action.
    Intent intent = createServiceIntent();
    intent.setAction("com.dorbevex.internal.campaigns.UPDATED");
    dispatchIntent(intent);
  }

  private static void showDialogActivity(long campaignRowId)
  {
    Intent intent = DialogActivity.createIntent(SdkHub.getContext(), campaignRowId);
    addNewTaskFlags(intent);
    SdkHub.getContext().startActivity(intent);
  }

  private static void dispatchIntent(@NonNull Intent intent)
  {
    // Starting a service from the background is refused on newer Android versions, so background
    // requests go through JobIntentService work instead.
    if (SdkHub.getLifecycleTracker().isRunning()) {
      SdkHub.getContext().startService(intent);
    } else {
      Background.startBackgroundWork(SdkHub.getContext(), intent);
    }
  }

  private static void showTemplateActivity(InAppTemplateCampaign campaign)
  {
    InAppTemplateActivity.launch(SdkHub.getContext(), campaign.getIdentifier());
  }

    /**
     * Ask the campaign service to display the campaign with the given identifier.
     */
    public static void sendDisplayIntent(String campaignId) {

        Intent intent = createServiceIntent();
        intent.setAction("com.dorbevex.internal.campaigns.DISPLAY");
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaignId);
        dispatchIntent(intent);
    }


    /**
     * Create the service intent to launch the right campaign background service depending on application being in the foreground or
     * not.
     */
    private static Intent createServiceIntent() {
        // The foreground state is read here and again in dispatchIntent. Both read it at nearly
        // the same moment and normally agree.
        return (SdkHub.getLifecycleTracker().isRunning()) ? new Intent(SdkHub.getContext(), Foreground.class) : new Intent(SdkHub.getContext(),
                                                                                        Background.class);
    }

    private static void showUrlActivity(InAppUrlCampaign campaign) {

        Intent intent = InAppUrlActivity.createIntent(SdkHub.getContext(), campaign);
        ComponentName componentName = intent.resolveActivity(SdkHub.getContext().getPackageManager());
        Logger.debug(TAG, "Component found for handling rich campaign: " + componentName);
        // With no manifest entry matching the implicit intent, an explicit intent to
        // InAppUrlActivity with the same campaign extras is used instead.
        if (componentName == null) {
            Logger.warn(TAG,
                            "Unable to resolve handler for " +
                            "\n Please add the following configuration to AndroidManifest.xml : \n" +
                            "\n" +
                            " <activity android:name=\"com.dorbevex.android.internal.activities.InAppUrlActivity\"\n" +
                            "            android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"\n" +
                            "            android:configChanges=\"keyboardHidden|orientation\">\n" +
                            "            <intent-filter>\n" +
                            "                <action android:name=\"%YOUR_APP_PACKAGE_NAME%.RICH_CAMPAIGN_VIEW\"/>\n" +
                            "                <category android:name=\"android.intent.category.BROWSABLE\" />\n" +
                            "                <category android:name=\"android.intent.category.DEFAULT\" />\n" +
                            "            </intent-filter>\n" +
                            "        </activity>\n" +
                            " Trying to use the default handler instead"
            );
            intent = new Intent(SdkHub.getContext(), InAppUrlActivity.class);
            InAppUrlActivity.putCampaignExtras(intent, campaign);
        }
        // The application context is not an activity, so startActivity needs
        // FLAG_ACTIVITY_NEW_TASK.
        addNewTaskFlags(intent);
        SdkHub.getContext().startActivity(intent);
    }

    private static void sendRichCampaignBroadcast(InAppUrlCampaign campaign) {
        Intent intent = new Intent("BROADCAST_RICH_CAMPAIGN_DATA");
        // The action used for delivery is the one from broadcastAction. The string passed to the
        // constructor is replaced by this call.
        intent.setAction(campaign.broadcastAction(SdkHub.getContext()));
        intent.putExtra("EXTRA_FA_URL", campaign.getUrl());
        intent.putExtra("EXTRA_FA_TITLE", campaign.getTitle());
        intent.putExtra("EXTRA_FA_CUSTOM_PARAMS", campaign.getParameters());
        SdkHub.getContext().sendBroadcast(intent);
        Logger.debug("BROADCAST_RICH_CAMPAIGN_DATA", "Broadcast sent");
    }

    /**
     * Display the campaign corresponding by its identifier.
     */
    private static void displayCampaignById(final String campaignId) {
        Campaign campaign = findCampaign(campaignId);

        if (campaign == null) {
            return;
        }

        Logger.debug(TAG, "Displaying " + campaign.getIdentifier());

        // A time-based campaign can trigger again while an earlier display is still pending. The
        // earlier one is cancelled and the view reset first, so two tasks are not stacked.
        if (campaign.isTimeBased()) {
            dismissCampaign(campaign);
            campaignStore.markCampaignViewed(campaign);
        }
        switch (campaign.getType()) {
            case CLASSIC:
            case EVALUATION:
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        SdkHub.getTaskHandler().removeTask(campaign.getIdentifier());
                        final Campaign finalCampaign = findCampaign(campaign.getIdentifier());
                        // The campaign may have been deleted from the store during the delay.
                        if (finalCampaign == null) {
                            return;
                        }
                        if (!finalCampaign.isCanceled()) {
                            showDialogActivity(finalCampaign.getDatabaseId());
                        }
                        if (finalCampaign.isTimeBased()) {
                            finalCampaign.setTriggered(false);
                            campaignStore.updateCampaignState(finalCampaign);
                        } else {
                            campaignStore.markCampaignViewed(finalCampaign);
                        }
                    }
                };
                // The delay is in seconds and is converted to milliseconds before scheduling,
                // keyed by the campaign's identifier.
                SdkHub.getTaskHandler().postTask(runnable, campaign.getDelay() * 1000, campaign.getIdentifier());
                break;
            case LOCAL_NOTIFICATION:
                if (DeviceInfo.isPushEnabled()) {
                    LocalNotificationCampaign localCampaign = (LocalNotificationCampaign) campaign;
                    Intent intent = FaSdkReceiver.createActionIntent(SdkHub.getContext(),
                                                                     "com.dorbevex.android.notification.locale");
                    intent.putExtra("message", localCampaign.getJson());

                    // The request code comes from the campaign id, and FLAG_UPDATE_CURRENT is set.
                    // Triggering the same id again reuses the PendingIntent with fresh extras and
                    // replaces its alarm.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(SdkHub.getContext(),
                                                                             campaign.getIdentifier().hashCode(),
                                                                             intent,
                                                                             PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) SdkHub.getContext()
                            .getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        // RTC_WAKEUP counts in wall-clock milliseconds and wakes the device. A
                        // delay of 60 fires 60000 ms after the current time.
                        alarmManager.set(AlarmManager.RTC_WAKEUP,
                                         TimeUtils.currentTimeMillis() + campaign.getDelay() * 1000,
                                         pendingIntent);
                    }
                    // Kept so dismissLocalNotificationCampaign can cancel the alarm later. The
                    // entry is stored even when no AlarmManager was returned.
                    SdkHub.getPendingIntents().put(campaign.getIdentifier(), pendingIntent);
                }
                break;
            case IN_APP_TEMPLATE:
                if (CampaignFiles.isCampaignReady(campaign)) {
                    final InAppTemplateCampaign templateCampaign = (InAppTemplateCampaign) campaign;
                    DeviceInfo.setCurrentCampaign(templateCampaign);
                    if (templateCampaign.isModal()) {
                        scheduleTemplateDisplay(templateCampaign, templateCampaign.getDelay());
                    }
                } else {
                    // If the template files are not ready, this campaign is skipped and the next
                    // queued one is tried. Without an id it is the campaign an empty queue falls
                    // back to, which the next try would pick again, so nothing more is tried.
                    if (campaignId != null) {
                        displayNextCampaign();
                    }
                }
                break;
            case IN_APP_URL:
                scheduleUrlDisplay(((InAppUrlCampaign) campaign), campaign.getDelay());
                break;
            default:
                break;
        }
    }

  private static void dismissRichCampaign(Campaign currentlyDisplayedCampaign)
  {
    SdkHub.getTaskHandler().cancelTask(currentlyDisplayedCampaign.getIdentifier());
  }


  /**
   * Get campaign from trigger, or null if not available.
   */
  @Nullable
  private static Campaign findCampaign(final String campaignId)
  {
    Campaign campaign = null;
    if (campaignId == null) {
      // With no id, only the first active campaign is handled and any others are ignored.
      List<Campaign> campaigns = campaignStore.getActiveCampaigns(false);
      if (campaigns.isEmpty()) {
        Logger.debug(TAG, "No ongoing campaigns with triggers to see.");
      } else {
        if (campaigns.size() > 1) {
          Logger.debug(TAG, "More than one campaign ! Will only treat the first one");
        }
        campaign = campaigns.get(0);
      }
    } else {
      campaign = campaignStore.getCampaignByIdentifier(campaignId);
    }
    return campaign;
  }


  /**
   * This service is enqueued as work when the application is not in the foreground.
   */
  public static class Background extends JobIntentService
  {

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
      handleReceivedIntent(getApplicationContext(), intent);
    }

    @Override
    public void onCreate()
    {
      super.onCreate();
      initialize(getApplicationContext());
    }

    public static void startBackgroundWork(@NonNull Context context, @NonNull Intent intent)
    {
      // All background work uses one fixed job id, and JobIntentService expects the same id for
      // every enqueue of a given class.
      int workerId = 3333;
      enqueueWork(context, Background.class, workerId, intent);
    }

  }

  /**
   * This service is started directly when the application is in the foreground.
   */
  public static class Foreground extends IntentService
  {

    public Foreground()
    {
      // IntentService handles intents one at a time on a worker thread with this name.
      super("CampaignService.Foreground");
    }

    @Override
    public void onCreate()
    {
      super.onCreate();
      initialize(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
      handleReceivedIntent(getApplicationContext(), intent);
    }
  }

}
