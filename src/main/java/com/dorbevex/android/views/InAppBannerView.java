/*
 * Shows a ready banner campaign as a card overlaid on an activity's content, with the campaign
 * page loaded in a JsWebView. show picks the next ready banner from TriggerHelper and builds its
 * index URL; showBanner marks it viewed, sizes and positions the card from its DisplayOption, adds
 * it to the window, plays the entry animation and may schedule an automatic dismiss. The view also
 * acts as the CampaignListener for its web view: dismiss plays the exit animation, and when it
 * ends the card is hidden and the activity is tracked again.
 */
package com.dorbevex.android.views;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.dorbevex.android.JsWebView;
import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.bridge.CampaignListener;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.campaign.InAppTemplateCampaign;
import com.dorbevex.android.internal.display.option.DisplayOption;
import com.dorbevex.android.internal.network.CampaignFiles;
import com.dorbevex.android.internal.trigger.TriggerHelper;

public class InAppBannerView extends CardView implements Animation.AnimationListener, CampaignListener {
    /**
     * Kept to build the exit animation and to track the activity again after dismissal.
     */
    private final Activity activity;
    private final DisplayOption config;
    private String campaignIdentifier;

    private InAppBannerView(Activity activity, DisplayOption displayOption) {
        super(activity);
        this.activity = activity;
        this.config = displayOption;
    }

    public static void show(Activity activity) {
        // Null when no banner is ready, in which case nothing is shown.
        InAppTemplateCampaign inAppTemplateCampaign = TriggerHelper.findReadyBanner();
        if (inAppTemplateCampaign != null) {
            showBanner(activity, inAppTemplateCampaign, CampaignFiles.getIndexUrl(inAppTemplateCampaign.getIdentifier()));
        }
    }

    public static void showBanner(final Activity activity, InAppTemplateCampaign inAppTemplateCampaign, String url) {
        if (activity != null && inAppTemplateCampaign != null) {
            DisplayOption options = inAppTemplateCampaign.getOptions();
            TriggerHelper.markBannerViewed(inAppTemplateCampaign);
            final InAppBannerView inAppBannerView = new InAppBannerView(activity, options);
            inAppBannerView.campaignIdentifier = inAppTemplateCampaign.getIdentifier();
            inAppBannerView.addWebView(url, options);
            // Sizes below 1 fall back to match_parent width and wrap_content height
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(options.getHorizontalSizePx() < 1 ? FrameLayout.LayoutParams.MATCH_PARENT : options.getHorizontalSizePx(), options.getVerticalSizePx() < 1 ? FrameLayout.LayoutParams.WRAP_CONTENT : options.getVerticalSizePx());
            // getPosition is used directly as the FrameLayout gravity, so it places the card
            // within the content area.
            layoutParams.gravity = options.getPosition();
            // Only corner type 0 applies the configured radius; any other type leaves the card's
            // radius as it is.
            if (options.getCornerType() == 0) {
                inAppBannerView.setRadius(options.getCornerRadius());
            }
            layoutParams.setMargins(options.getPaddingLeftPx(), options.getPaddingTopPx(), options.getPaddingRightPx(), options.getPaddingBottomPx());
            activity.getWindow().addContentView(inAppBannerView, layoutParams);
            inAppBannerView.startAnimation(options.getEntryAnimation(activity));
            // A timeout of 0 or less means no automatic dismiss; otherwise, e.g. 5000, dismiss
            // runs about that many milliseconds later on the thread that called showBanner.
            if (options.getTimeout() > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inAppBannerView.dismiss();
                    }
                }, options.getTimeout());
            }
        }
    }

    private void addWebView(String url, DisplayOption displayOption) {
        // The web view fills the card and is given this banner as its CampaignListener.
        JsWebView jsWebView = new JsWebView(getContext(), this);
        jsWebView.setBackgroundColor(displayOption.getColor());
        jsWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        jsWebView.loadUrl(url);
        addView(jsWebView);
    }

    @Override
    public void dismiss() {
        // Dismissal only animates; the view is hidden in onAnimationEnd, not removed from the
        // window.
        Animation exitAnimation = this.config.getExitAnimation(this.activity);
        startAnimation(exitAnimation);
        exitAnimation.setAnimationListener(this);
    }

    @Override
    public String getCampaignIdentifier() {
        // The banner shown, marked viewed as it showed: findReadyBanner no longer names it.
        return this.campaignIdentifier;
    }

    @Override
    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.BANNER_VIEW;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE leaves the view in the hierarchy but takes it out of layout; tracking is skipped
        // for an activity that is finishing.
        setVisibility(View.GONE);
        if (this.activity != null && !this.activity.isFinishing()) {
            DorbeVex.trackActivity(this.activity);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
