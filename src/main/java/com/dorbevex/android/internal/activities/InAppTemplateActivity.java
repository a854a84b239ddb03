/*
 * Displays an in-app template campaign in a full-screen InAppCardView and dismisses it on back, on
 * timeout or when the card asks. onCreate resolves the campaign from the store by identifier, or
 * else from a parcelled campaign plus zip URL. It then sets the template, builds the view and logs
 * the display; onDestroy logs the dismissal. The activity is its own CampaignListener and
 * animation listener, and the card's close-button delay gates every dismissal. paused and
 * timeoutHandler keep the timeout running only while the activity is in the foreground.
 */
package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.dorbevex.android.bridge.CampaignListener;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.campaign.InAppTemplateCampaign;
import com.dorbevex.android.internal.display.option.DisplayOption;
import com.dorbevex.android.internal.network.CampaignFiles;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.views.InAppCardView;

public class InAppTemplateActivity extends BaseActivity implements Animation.AnimationListener, CampaignListener {

    private static final String TAG = "InAppTemplateActivity";

    /**
     * True from onPause until the end of the next onResume; the timeout runnable checks it before
     * dismissing.
     */
    private boolean paused;

    /**
     * Built while the activity is constructed on the main thread, so the timeout runnable runs
     * there.
     */
    private final Handler timeoutHandler = new Handler();

    private InAppCardView templateView;

    private DisplayOption displayOptions = null;

    /**
     * Taken from the resolved campaign in onCreate, so it is set in the parcel case too.
     */
    private String campaignId = null;

    public static void launch(Context context, String campaignId) {
        context.startActivity(createIntent(context, campaignId));
        Logger.log(TAG, "InAppTemplateActivity#launchInAppTemplateCampaignActivity");
    }

    public static Intent createIntent(Context context, String campaignId) {
        Intent intent = new Intent(context, InAppTemplateActivity.class);
        intent.putExtra("com.dorbevex.android.internal.campaign.id", campaignId);
        // NEW_TASK lets a non-activity context start it. NO_HISTORY drops it once the user leaves
        // it, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    private void dismissWithAnimation() {

        // Posted to the main looper, so dismiss can be called from any thread and the view is
        // still animated on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                    Animation exitAnimation = displayOptions.getExitAnimation(InAppTemplateActivity.this);
                    exitAnimation.setAnimationListener(InAppTemplateActivity.this);
                    templateView.startAnimation(exitAnimation);
                    // The activity is finished right after the exit animation starts, not only in
                    // onAnimationEnd.
                    finish();
            }
        });

    }



    @Override
    public void dismiss() {
        // With a close button, dismissal waits until the card view reports its delay as elapsed;
        // without one it happens at once. Calls made during the delay are dropped, not deferred.
        if (!displayOptions.hasCloseButton() || templateView.isDelayElapsed()) {
            dismissWithAnimation();
        }
    }

    @Override
    public String getCampaignIdentifier() {
        return campaignId;
    }

    @Override
    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.IN_APP_TEMPLATE;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hides the card once the exit animation ends, then finishes.
        templateView.setVisibility(View.GONE);
        finish();
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onBackPressed() {
        WebView webView = templateView.getWebView();

        // Web history is walked back first. After that, the same close-button delay rule as
        // dismiss decides whether back closes the card; during the delay, back does nothing.
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (templateView.isDelayElapsed() || !displayOptions.hasCloseButton()) {
            dismissWithAnimation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String campaignId = getIntent().getStringExtra("com.dorbevex.android.internal.campaign.id");

        InAppTemplateCampaign inAppCampaign;
        String campaignUrl;

        // Identifier path: the campaign must exist in the store and be an InAppTemplateCampaign;
        // its template URL is the local index for that identifier.
        if (campaignId != null) {
            inAppCampaign = (InAppTemplateCampaign) SdkHub.getCampaignStore().getCampaignByIdentifier(campaignId);
            campaignUrl = CampaignFiles.getIndexUrl(inAppCampaign.getIdentifier());
        } else {
            // Without an identifier, the campaign and its URL come from intent extras that
            // createIntent does not set.
            inAppCampaign = getIntent().getParcelableExtra("com.dorbevex.android.internal.campaign");
            campaignUrl = getIntent().getStringExtra("com.dorbevex.android.internal.campaign.zip.url");
        }

        inAppCampaign.setTemplate(campaignUrl);

        this.campaignId = inAppCampaign.getIdentifier();

        templateView = new InAppCardView(this, inAppCampaign.fitsScreen(), inAppCampaign.getOptions(), inAppCampaign.getTemplate(), this);

        // Same options object the card view was built with, so dismiss and back apply the same
        // close-button and timeout settings the view shows.
        displayOptions = inAppCampaign.getOptions();

        setContentView(templateView);

        Logger.log(TAG, "InAppTemplateActivity#onCreate");
        SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameInAppDisplayed", this.campaignId);
    }

    @Override
    public void onDestroy() {
        SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameInAppDismissed",campaignId);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // The timeout starts again on resume.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The timeout is in milliseconds, as postDelayed takes it; zero or negative disables it.
        // Example: 5000 dismisses about five seconds after resume, unless a pause comes first.
        if (displayOptions.getTimeout() > 0) {
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        dismiss();
                    }
                }
            }, displayOptions.getTimeout());
        }

        // Cleared after posting. The runnable runs later on the same thread, so it sees false
        // unless a pause came in between.
        paused = false;
    }
}
