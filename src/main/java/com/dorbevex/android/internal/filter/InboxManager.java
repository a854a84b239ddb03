package com.dorbevex.android.internal.filter;

import com.talmetec.AnalyticsSdk.Message;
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
     * markUnread and deleteMessages follow the same rule.
     */
    public static void markRead(String... messageIds) {
        if (messageIds == null || messageIds.length == 0) {
            return;
        }

        // markRead passes push state 0 to updateInboxMessagesState. markUnread makes the same call
        // with -1.
        SdkHub.getCampaignStore().updateInboxMessagesState(0, messageIds);
    }

    public static void markUnread(String... messageIds) {
        if (messageIds == null || messageIds.length == 0) {
            return;
        }

        SdkHub.getCampaignStore().updateInboxMessagesState(-1, messageIds);
    }

    public static void deleteMessages(String... messageIds) {
        if (messageIds == null || messageIds.length == 0) {
            return;
        }

        SdkHub.getCampaignStore().deleteInboxMessages(messageIds);
    }

    public static List<Message> getPushMessages() {
        return SdkHub.getCampaignStore().getInboxMessages("filter_notification");
    }

    public static List<Message> getInAppMessages() {
        return SdkHub.getCampaignStore().getInboxMessages("filter_in_app");
    }

    public static InboxMessage getMessage(String id) {
        return SdkHub.getCampaignStore().getInboxMessage(id);
    }

    /**
     * Notification wins. A message flagged for both is saved only under "filter_notification", and
     * a message matching neither is not saved. message must be non-null.
     */
    public static void saveMessage(InboxMessage message) {
        if (DeviceInfo.isPushEnabled() && message.isPush()) {
            SdkHub.getCampaignStore().insertInboxMessage(message, "filter_notification");
        } else if (DeviceInfo.isInAppEnabled() && message.isInApp()) {
            SdkHub.getCampaignStore().insertInboxMessage(message, "filter_in_app");
        }
    }
}
