/*
 * Checks that delivered pushes and fetched in-app campaigns each become inbox entries that can be
 * listed, fetched, marked read or unread and deleted, both through the AnalyticsSdk static API and
 * through the page bridges. The test delivers two pushes with PushTest's deliver helper and takes
 * entry ids from the bridges' JSON. It then changes state through the API and the bridges in turn
 * and reads the state straight from the SDK's database with PushTest.inboxState. Both paths are
 * expected to act on the same stored rows, so a change made through one shows through the other.
 */
package com.dorbevex.android.internal.notification;

import static com.dorbevex.android.internal.notification.PushTest.deliver;
import static com.dorbevex.android.internal.notification.PushTest.inboxState;
import static com.dorbevex.android.internal.notification.PushTest.message;
import static com.dorbevex.android.internal.notification.PushTest.payload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbevex.android.bridge.PushInboxBridge;
import com.dorbevex.android.bridge.InAppInboxBridge;
import com.talmetec.AnalyticsSdk.PushMessages;
import com.talmetec.AnalyticsSdk.InAppMessages;
import com.talmetec.AnalyticsSdk.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.valvilia.mynssf.AppHost;

import java.time.Duration;

/**
 * The message inbox: each push and each in-app message kept as an entry, read and changed through
 * AnalyticsSdk.PushMessages (pushes) and InAppMessages (in-app messages) and the pages' "Push"
 * (PushInboxBridge) and "InApp" (InAppInboxBridge) bridges.
 */
@RunWith(AppHost.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InboxTest {

    @Test
    public void eachMessageIsKeptAndChangedThroughTheApiAndTheBridges() throws Exception {
        AppHost.launch();
        AppHost.useBackend();
        // The campaign file is named before runPendingWork so the fetch it runs brings in the
        // in-app entries asserted below, "inbox-tip" and "inbox-news".
        AppHost.serveCampaigns("inbox-classic.json");
        deliver(message(payload("\"title\":\"Claims\",\"alert\":\"Claim paid\"", "\"i\":\"camp-1\"")));
        // The second push arrives one second later, so the two pushes have different times; the
        // test takes index 0 of the bridge's list as the "camp-1" entry.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        deliver(message(payload("\"alert\":\"Card ready\"", "\"i\":\"camp-2\"")));
        // Runs the queued background work, including the campaign fetch, before the bridges are
        // read.
        AppHost.runPendingWork();

        PushInboxBridge push = new PushInboxBridge();
        InAppInboxBridge inApp = new InAppInboxBridge();
        // getAll returns a JSON array as a string; each entry carries inbox_* fields and an
        // is_push or is_inapp flag.
        JSONArray pushes = new JSONArray(push.getAll());
        JSONArray inApps = new JSONArray(inApp.getAll());
        assertEquals(2, pushes.length());
        assertEquals(2, inApps.length());
        JSONObject claim = pushes.getJSONObject(0);
        assertEquals("camp-1", claim.getString("inbox_campaignId"));
        assertEquals("Claims", claim.getString("inbox_title"));
        assertEquals("Claim paid", claim.getString("inbox_body"));
        assertTrue(claim.getBoolean("is_push"));
        JSONObject tip = inApps.getJSONObject(0);
        assertEquals("inbox-tip", tip.getString("inbox_campaignId"));
        assertEquals("Swipe to refresh", tip.getString("inbox_body"));
        assertTrue(tip.getBoolean("is_inapp"));
        // The ids are generated by the SDK, so they are read from the bridge output and then used
        // with both the API and the bridges.
        String claimId = claim.getString("inbox_id");
        String cardId = pushes.getJSONObject(1).getString("inbox_id");
        String tipId = tip.getString("inbox_id");
        String newsId = inApps.getJSONObject(1).getString("inbox_id");

        // get, getAll
        assertEquals("camp-2", PushMessages.getMessage(cardId).getCampaignId());
        assertEquals("inbox-news", InAppMessages.getMessage(newsId).getCampaignId());
        assertEquals(2, count(PushMessages.getAll()));
        assertEquals(2, count(InAppMessages.getAll()));
        assertEquals("camp-1", new JSONObject(push.get(claimId)).getString("inbox_campaignId"));
        assertEquals("inbox-tip", new JSONObject(inApp.get(tipId)).getString("inbox_campaignId"));

        // read (0) and unread (-1)
        assertEquals(Integer.valueOf(-1), inboxState(claimId));
        PushMessages.markAsRead(claimId);
        InAppMessages.markAsRead(tipId);
        assertEquals(Integer.valueOf(0), inboxState(claimId));
        assertEquals(Integer.valueOf(0), inboxState(tipId));
        PushMessages.markAsUnread(claimId);
        InAppMessages.markAsUnread(tipId);
        assertEquals(Integer.valueOf(-1), inboxState(claimId));
        assertEquals(Integer.valueOf(-1), inboxState(tipId));
        // The same round trip through the bridges, on the two entries the API calls did not touch,
        // so each path is checked on its own entries.
        push.markAsRead(cardId);
        inApp.markAsRead(newsId);
        assertEquals(Integer.valueOf(0), inboxState(cardId));
        assertEquals(Integer.valueOf(0), inboxState(newsId));
        push.markAsUnread(cardId);
        inApp.markAsUnread(newsId);
        assertEquals(Integer.valueOf(-1), inboxState(cardId));
        assertEquals(Integer.valueOf(-1), inboxState(newsId));

        // delete
        PushMessages.delete(claimId);
        push.delete(cardId);
        InAppMessages.delete(tipId);
        inApp.delete(newsId);
        assertNull(push.get(claimId));
        assertNull(inApp.get(newsId));
        assertEquals("[]", push.getAll());
        assertEquals("[]", inApp.getAll());
    }

    /**
     * The API hands back an Iterable with no size, so the entries are counted by walking them.
     */
    private static int count(Iterable<Message> entries) {
        int count = 0;
        for (Message ignored : entries) {
            count++;
        }
        return count;
    }
}
