/*
 * Shows an in-app URL campaign in an InAppCardView and logs its display and dismissal.
 * createIntent builds an intent from the campaign's richViewAction, and putCampaignExtras adds the
 * URL, title and identifier. onCreate uses only the identifier to reload the campaign from
 * CampaignStore. The activity is its own CampaignListener, so a dismiss from the card finishes it,
 * and back steps through web history before closing.
 */
package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.dorbevex.android.bridge.CampaignListener;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.campaign.InAppUrlCampaign;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.views.InAppCardView;

public class InAppUrlActivity extends BaseActivity implements CampaignListener {

    private String campaignId = null;

    private InAppCardView campaignView;

    public static Intent createIntent(Context context,InAppUrlCampaign campaign) {
        // The intent's action comes from the campaign, so the campaign decides which activity
        // receives it. The extras also carry EXTRA_FA_URL, which FaWebViewActivity reads.
        Intent intent = new Intent(campaign.richViewAction(context));

        InAppUrlActivity.putCampaignExtras(intent,campaign);

        return intent;
    }

    public static void putCampaignExtras(Intent intent, InAppUrlCampaign campaign) {
        intent.putExtra("EXTRA_FA_URL", campaign.getUrl());
        intent.putExtra("EXTRA_FA_TITLE", campaign.getTitle());
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaign.getIdentifier());
    }

    @Override
    public void dismiss() {
        finish();
    }

    @Override
    public String getCampaignIdentifier() {
        return campaignId;
    }

    @Override
    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.IN_APP_URL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before setContentView, as window features must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();

        // The campaign must be in the store under the identifier extra and be an InAppUrlCampaign.
        InAppUrlCampaign inAppUrlCampaign = (InAppUrlCampaign) SdkHub.getCampaignStore().getCampaignByIdentifier(intent.getStringExtra("com.dorbevex.internal.CAMPAIGN_ID"));

        campaignId = inAppUrlCampaign.getIdentifier();

        // The true here fills the argument that InAppTemplateActivity takes from fitsScreen.
        campaignView = new InAppCardView(this, true, inAppUrlCampaign.getOptions(), inAppUrlCampaign.getUrl(), this);

        setContentView(campaignView);
        Logger.log("IN_APP_CAMPAIGN", "InAppUrlActivity#onCreate");
        SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameInAppDisplayed", inAppUrlCampaign.getIdentifier());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Logged after super.onDestroy, so it follows BaseActivity clearing the display flag and
        // asking for the next campaign.
        SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameInAppDismissed", campaignId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down presses of back are consumed: web history is walked back first, then the
        // activity finishes.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if(campaignView.getWebView().canGoBack()) {
                        campaignView.getWebView().goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
