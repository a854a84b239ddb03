/*
 * Contract a campaign view fulfils so page script can dismiss it and tag the actions it logs.
 */
package com.dorbevex.android.bridge;

import com.dorbevex.android.internal.campaign.Campaign;

public interface CampaignListener {
    void dismiss();

    String getCampaignIdentifier();

    Campaign.CampaignType getCampaignInAppType();
}
