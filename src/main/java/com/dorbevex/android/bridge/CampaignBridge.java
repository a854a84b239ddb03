/*
 * Exposes in-campaign actions to page script running in a web view: script can ask to close the
 * campaign or log a named action. Both calls go through an optional CampaignListener, which
 * supplies the dismissal and the campaign identifier; with no listener set, either call does
 * nothing. A logged action becomes an automatic event carrying the campaign id and the action
 * name.
 */
package com.dorbevex.android.bridge;

import android.webkit.JavascriptInterface;

import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.session.LogEntry.LogType;

import java.util.HashMap;
import java.util.Map;

public class CampaignBridge {
    private static final String TAG = "c";
    /**
     * May stay null until setListener is called; every bridge method checks it before doing
     * anything.
     */
    private CampaignListener listener;

    public CampaignBridge(CampaignListener campaignListener) {
        this.listener = campaignListener;
    }

    public CampaignBridge() {
    }

    public void setListener(CampaignListener campaignListener) {
        this.listener = campaignListener;
    }

    @JavascriptInterface
    public void close() {
        Logger.log("IN_APP_CAMPAIGN", " CurrentCampaign  close");
        if (this.listener != null) {
            this.listener.dismiss();
        }
    }

    @JavascriptInterface
    public void logAction(String action) {
        if (this.listener != null) {
            String campaignIdentifier = this.listener.getCampaignIdentifier();
            if (campaignIdentifier == null) {
                Logger.log(TAG, "Found campaign identifier null");
            } else if (action == null || action.isEmpty()) {
                Logger.log(TAG, "Found empty value for action name variable.");
            } else {
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("campaign_id", campaignIdentifier);
                attributes.put("action", action);
                SdkHub.getLogManager().logEventWithAttributes(LogType.AUTOMATIC, "FALogNameCampaignAction", attributes);
            }
        }
    }
}
