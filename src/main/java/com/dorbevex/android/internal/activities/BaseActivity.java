/*
 * Marks a campaign display as running while an activity of this type exists. onCreate sets the
 * shared CampaignService.displayInProgress flag before framework setup. onDestroy clears the flag
 * and then asks CampaignService to show the next campaign.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;

import com.dorbevex.android.internal.service.CampaignService;

/**
 * Base activity for campaign displays.
 */
public class BaseActivity extends Activity {

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already raised while subclasses run their own
        // creation.
        CampaignService.displayInProgress.set(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // lets the next queued campaign be displayed
        CampaignService.displayInProgress.set(false);
        CampaignService.displayNextCampaign();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
