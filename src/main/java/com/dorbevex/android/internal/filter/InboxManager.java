package com.dorbevex.android.internal.filter;

import com.talmetec.AnalyticsSdk.Profile;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;

import java.util.List;

/**
 * Static entry points that pass inbox changes to the campaign store. Every call looks up the
 * store through SdkHub again.
 */
public class InboxManager {

    /**
     * Null or empty varargs return at once, so the store is never called with nothing to act on.
     * removeFilters and clearFilters follow the same rule.
     */
    public static void addFilters(String... filters) {
        if (filters == null || filters.length == 0) {
            return;
        }

        // addFilters passes push state 0 to updatePushMessagesState. removeFilters makes the same call
        // with -1.
        SdkHub.getCampaignStore().updatePushMessagesState(0, filters);
    }

    public static void removeFilters(String... filters) {
        if (filters == null || filters.length == 0) {
            return;
        }

        SdkHub.getCampaignStore().updatePushMessagesState(-1, filters);
    }

    public static void clearFilters(String... filters) {
        if (filters == null || filters.length == 0) {
            return;
        }

        SdkHub.getCampaignStore().deletePushMessages(filters);
    }

    public static List<Profile> getNotificationFilters() {
        return SdkHub.getCampaignStore().getPushMessages("filter_notification");
    }

    public static List<Profile> getInAppFilters() {
        return SdkHub.getCampaignStore().getPushMessages("filter_in_app");
    }

    public static InboxMessage getFilter(String uid) {
        return SdkHub.getCampaignStore().getPushMessage(uid);
    }

    /**
     * Notification wins. An entry flagged for both is saved only under "filter_notification", and
     * an entry matching neither is not saved. entry must be non-null.
     */
    public static void saveFilter(InboxMessage entry) {
        if (DeviceInfo.isPushEnabled() && entry.isDebug()) {
            SdkHub.getCampaignStore().insertPushMessage(entry, "filter_notification");
        } else if (DeviceInfo.isInAppEnabled() && entry.isEnabled()) {
            SdkHub.getCampaignStore().insertPushMessage(entry, "filter_in_app");
        }
    }
}
