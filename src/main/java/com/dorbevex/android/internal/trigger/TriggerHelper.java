package com.dorbevex.android.internal.trigger;

import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.campaign.InAppTemplateCampaign;
import com.dorbevex.android.internal.network.CampaignFiles;

import java.util.List;

public class TriggerHelper {

    /**
     * Marks the InApp that a banner shows as viewed, unless it is embedded or time based.
     */
    public static void markBannerViewed(InAppTemplateCampaign banner) {
        // Embedded and time-based InApps are never shown from here.
        if (!banner.isEmbedded() && !banner.isTimeBased()) {
            SdkHub.getCampaignStore().markCampaignViewed(banner);
        }
    }

    /**
     * Returns the first ready banner InApp or null if not found.
     */
    public static InAppTemplateCampaign findReadyBanner() {
        // Returns the first banner whose files are ready, in list order. A null campaign list is
        // treated as empty.
        List<InAppTemplateCampaign> inApps = SdkHub.getCampaignStore().getTemplateCampaigns();
        if (inApps == null) {
            return null;
        }
        for (InAppTemplateCampaign inApp : inApps) {
            if (inApp.isBanner() && CampaignFiles.isCampaignReady(inApp)) {
                return inApp;
            }
        }
        return null;
    }

}
