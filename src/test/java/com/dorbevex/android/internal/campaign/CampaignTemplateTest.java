/*
 * Robolectric tests of in-app templates, shown either full screen in InAppTemplateActivity or as
 * an InAppBannerView, together with their display options and the JavaScript interfaces set on
 * their web views. Most tests use CampaignDisplayTest.start to serve a campaign file, take the
 * started intent with nextStarted and build the activity through Robolectric, then inspect the
 * WebView's shadow. Timeouts are driven by advancing ShadowSystemClock and idling the main looper,
 * so scheduled work runs. Logged events come from logs, while attributes and state read the SDK's
 * database tables directly.
 */
package com.dorbevex.android.internal.campaign;

import static com.dorbevex.android.internal.campaign.CampaignDisplayTest.logs;
import static com.dorbevex.android.internal.campaign.CampaignDisplayTest.nextStarted;
import static com.dorbevex.android.internal.campaign.CampaignDisplayTest.removeServed;
import static com.dorbevex.android.internal.campaign.CampaignDisplayTest.start;
import static com.dorbevex.android.internal.campaign.CampaignDisplayTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.bridge.PushInboxBridge;
import com.dorbevex.android.bridge.CampaignBridge;
import com.dorbevex.android.bridge.DeviceBridge;
import com.dorbevex.android.bridge.InAppInboxBridge;
import com.dorbevex.android.bridge.UserProfileBridge;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.display.option.DisplayOption;
import com.dorbevex.android.internal.network.CampaignFiles;
import com.dorbevex.android.internal.service.CampaignService;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.views.InAppBannerView;
import com.talmetec.AnalyticsSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.valvilia.mynssf.AppHost;
import org.valvilia.mynssf.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** In-app templates (zips from the back end's templates folder) and the page bridges of their web views. */
@RunWith(AppHost.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CampaignTemplateTest {

    @Test
    public void fullScreenTemplateShowsItsDownloadedPageUntilItsTimeout() throws Exception {
        start("show-template.json");
        Intent shown = nextStarted();
        assertEquals(InAppTemplateActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<InAppTemplateActivity> template = Robolectric.buildActivity(InAppTemplateActivity.class, shown).setup();
        // The page is loaded from the campaign's downloaded folder, and the next line checks that
        // folder's index.html holds the served page text.
        assertEquals(CampaignFiles.getIndexUrl("show-tpl"), shadowOf(webView(template.get())).getLastLoadedUrl());
        assertTrue(new String(Files.readAllBytes(new File(CampaignFiles.getCampaignDir("show-tpl"), "index.html").toPath()),
                StandardCharsets.UTF_8).contains("Members offer"));
        // A single display log for show-tpl.
        assertEquals(Arrays.asList("show-tpl"), logs("FALogNameInAppDisplayed"));
        assertEquals("show-tpl", DorbeVex.getCurrentCampaign());

        // Still open at 4 s and finishing at 5 s, so the timeout lies between them; idling the
        // main looper runs the scheduled close.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(template.get().isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(template.get().isFinishing());
        // The dismissal is logged only once the activity goes through pause, stop and destroy.
        template.pause().stop().destroy();
        assertEquals(Arrays.asList("show-tpl"), logs("FALogNameInAppDismissed"));
    }

    /** A window size, in dp, is kept where it fits the screen; otherwise scaled down to it, keeping its shape. */
    @Test
    public void windowSizeFitsTheScreenKeepingItsShape() throws Exception {
        AppHost.launch();
        // Element 0 is the horizontal size and element 1 the vertical size, as the assertions use
        // them.
        int[] screen = DeviceInfo.getScreenSize();
        DisplayOption fits = sized(screen[0] - 20, screen[1] - 40);
        assertEquals(Arrays.asList(screen[0] - 20, screen[1] - 40), Arrays.asList(fits.getHorizontalSize(), fits.getVerticalSize()));
        // Twice the screen height scales both sides by one half; on a 400x800 screen, 200x1600
        // becomes 100x800.
        DisplayOption tall = sized(screen[0] / 2, screen[1] * 2);
        assertEquals(Arrays.asList(screen[0] / 2 / 2, screen[1]), Arrays.asList(tall.getHorizontalSize(), tall.getVerticalSize()));
        // On a 400x800 screen, 800x400 is scaled by one half to 400x200.
        DisplayOption wide = sized(screen[0] * 2, screen[1] / 2);
        assertEquals(Arrays.asList(screen[0], screen[1] / 2 / 2), Arrays.asList(wide.getHorizontalSize(), wide.getVerticalSize()));
    }

    @Test
    public void delayedTemplateRemovedDuringItsDelayShowsNothing() throws Exception {
        start("show-template-delayed.json");
        // The campaign is taken off the back end while its delay is still running.
        removeServed("show-template-delayed.json");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // After 30 s, past the delay, no activity has been started.
        assertNull(nextStarted());
    }

    @Test
    public void templateWhoseFilesAreNotReadyIsSkippedOnce() throws Exception {
        AppHost.launch();
        AppHost.useBackend();
        AppHost.runPendingWork();
        // Its archive holds no index.html.
        Files.write(Files.createDirectories(AppHost.backendData().resolve("templates/no-index")).resolve("notes.txt"),
                "notes".getBytes(StandardCharsets.UTF_8));
        AppHost.serveCampaigns("show-template-no-index.json");
        // Fetches the served campaigns, including the one whose template has no index.html.
        RequestService.requestLoadCampaigns(false);
        AppHost.runPendingWork();

        // The campaign service's requests, run one at a time: the update, then one display request.
        CampaignService.notifyCampaignsUpdated();
        Application app = RuntimeEnvironment.getApplication();
        // onHandleIntent is protected, so reflection lets each queued request run on a freshly
        // created service.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        int requests = 0;
        // Each handled request may start another one; the cap of 10 stops a loop that keeps
        // requesting.
        for (Intent work; requests < 10 && (work = shadowOf(app).getNextStartedService()) != null; requests++) {
            handle.invoke(Robolectric.buildService(CampaignService.Foreground.class, work).create().get(), work);
        }
        // Exactly two requests ran: the update and one display attempt, with no retry after the
        // skip.
        assertEquals(2, requests);
        assertNull(nextStarted());
    }

    @Test
    public void bannerTemplateShowsOnceOnTheTrackedActivityUntilClosed() throws Exception {
        // start returns the host activity's controller, and trackActivity lets the banner be
        // placed in its content view.
        MainActivity main = start("show-template.json").get();
        DorbeVex.trackActivity(main);
        InAppBannerView banner = banners(main).get(0);
        // The banner's first child is the WebView that loads the campaign page.
        WebView page = (WebView) banner.getChildAt(0);
        assertEquals(CampaignFiles.getIndexUrl("show-banner"), shadowOf(page).getLastLoadedUrl());
        CampaignBridge campaign = (CampaignBridge) shadowOf(page).getJavascriptInterface("CurrentCampaign");
        campaign.logAction("join");
        // The action is logged as JSON with the action name and the banner's campaign id.
        assertEquals(Arrays.asList("{\"action\":\"join\",\"campaign_id\":\"show-banner\"}"), logs("FALogNameCampaignAction"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // Closed by the page 4 s in, before its timeout; the banner is GONE only after the main
        // looper has run.
        campaign.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());

        // Closed, then dismissed again by its timeout: each time the activity is tracked again,
        // and the banner, now viewed, does not come back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
        // The same single banner view remains; no second banner was added.
        assertEquals(Arrays.asList(banner), banners(main));
    }

    @Test
    public void bottomSlideLeavesTowardTheBottom() throws Exception {
        AppHost.launch();
        // Only the exit animation is set: the frombottom effect with a delay of 1.
        Animation exit = DisplayOption.fromJson(new JSONObject("{\"sdk_options\": {\"window\": {},"
                + " \"animation\": {\"exit\": {\"effect\": \"frombottom\", \"delay\": 1}}}}")).getExitAnimation(RuntimeEnvironment.getApplication());
        // Width and height are 100, the parent 100 wide and 200 high, so a bottom exit has 200 px
        // to travel.
        exit.initialize(100, 100, 100, 200);
        exit.setStartTime(0);
        Transformation end = new Transformation();
        exit.getTransformation(1000, end);
        float[] matrix = new float[9];
        end.getMatrix().getValues(matrix);
        // At 1000 ms the y translation is 200, the parent height, so the view ends one parent
        // height lower.
        assertEquals(200f, matrix[Matrix.MTRANS_Y], 0.01f);
    }

    @Test
    public void bridgesOfACampaignPageReachTheSdk() throws Exception {
        start("show-template.json");
        ActivityController<InAppTemplateActivity> template = Robolectric.buildActivity(InAppTemplateActivity.class, nextStarted()).setup();
        WebView page = webView(template.get());

        DeviceBridge device = (DeviceBridge) shadowOf(page).getJavascriptInterface("FollowAnalytics");
        device.logEvent("page_opened");
        device.logEvent("page_rated", "5");
        device.logError("page_failed");
        device.logError("page_failed", "timeout");
        // An event or error logged without a detail is stored as an empty JSON object.
        assertEquals(Arrays.asList("{}"), logs("page_opened"));
        assertEquals(Arrays.asList("5"), logs("page_rated"));
        assertEquals(Arrays.asList("{}", "timeout"), logs("page_failed"));
        assertEquals(AnalyticsSdk.getDeviceId(), device.getDeviceId());

        UserProfileBridge profile = (UserProfileBridge) shadowOf(page).getJavascriptInterface("UserAttributes");
        profile.setUserId("member-7");
        // The user id set through the profile bridge is read back through the device bridge.
        assertEquals("member-7", device.getUserId());
        profile.setEmail("ana@example.org");
        profile.setFirstName("Ana");
        profile.setLastName("Diaz");
        profile.setGender(2);
        profile.setCountry("FR");
        profile.setCity("Lyon");
        profile.setRegion("ARA");
        profile.setProfilePictureUrl("https://example.org/ana.png");
        profile.setString("plan", "gold");
        profile.setNumber("visits", 3);
        profile.setNumber("score", 2.5);
        profile.setNumber("points", 7L);
        profile.setBoolean("member", true);
        profile.__setDate("joined", 1709294400000L);
        profile.__setDateTime("renewal", 1709294400000L);
        profile.addToSet("sports", "tennis");
        profile.removeFromSet("sports", "golf");
        profile.clearSet("hobbies");
        profile.setString("nickname", "Ani");
        profile.clear("nickname");
        // Rows are ordered by key, then value; the two date setters store different formats,
        // clearSet stores a null value with DEL, and clear leaves a null value with action none.
        assertEquals(Arrays.asList("city=Lyon none", "country=FR none", "email=ana@example.org none", "first_name=Ana none",
                "gender=2 none", "hobbies=null DEL", "joined=2024-03-01 none", "last_name=Diaz none", "member=true none",
                "nickname=null none", "plan=gold none", "points=7 none", "profile_picture_url=https://example.org/ana.png none",
                "region=ARA none", "renewal=01/03/2024 none", "score=2.5 none", "sports=golf REMOVE", "sports=tennis ADD",
                "visits=3 none"), attributes());

        // The in-app inbox holds the stored campaigns' messages; the push inbox, none yet.
        InAppInboxBridge inbox = (InAppInboxBridge) shadowOf(page).getJavascriptInterface("InApp");
        PushInboxBridge push = (PushInboxBridge) shadowOf(page).getJavascriptInterface("Push");
        JSONArray messages = new JSONArray(inbox.getAll());
        // The two stored campaigns, show-tpl and show-banner, each give one message.
        assertEquals(2, messages.length());
        assertEquals("[]", push.getAll());
        String offer = messages.getJSONObject(0).getString("inbox_id");
        String banner = messages.getJSONObject(1).getString("inbox_id");
        // The order of getAll is not relied on; the ids are swapped so banner holds the one ending
        // in show-banner.
        if (offer.endsWith("show-banner")) {
            banner = offer;
            offer = messages.getJSONObject(1).getString("inbox_id");
        }
        // Each bridge reads a message listed by the other, so both work on the same stored
        // messages.
        assertEquals("show-tpl", new JSONObject(inbox.get(offer)).getString("inbox_campaignId"));
        assertEquals("show-banner", new JSONObject(push.get(banner)).getString("inbox_campaignId"));
        inbox.markAsRead(offer);
        push.markAsRead(banner);
        // Read gives state 0 and unread -1 through either bridge; state returns 99 when no row
        // matches.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(state(offer), state(banner)));
        inbox.markAsUnread(banner);
        push.markAsUnread(offer);
        assertEquals(Arrays.asList(-1, -1), Arrays.asList(state(offer), state(banner)));
        inbox.delete(offer);
        assertEquals(1, new JSONArray(inbox.getAll()).length());
        push.delete(banner);
        // Deleting one message through each bridge leaves the in-app inbox empty.
        assertEquals("[]", inbox.getAll());

        CampaignBridge campaign = (CampaignBridge) shadowOf(page).getJavascriptInterface("CurrentCampaign");
        campaign.logAction("join");
        assertEquals(Arrays.asList("{\"action\":\"join\",\"campaign_id\":\"show-tpl\"}"), logs("FALogNameCampaignAction"));
        campaign.close();
        shadowOf(Looper.getMainLooper()).idle();
        // close finishes the template activity once the main looper has run.
        assertTrue(template.get().isFinishing());
    }

    /** The user attribute changes the SDK holds to send: "key=value action" (null for no value). */
    private static List<String> attributes() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = SdkHub.getCampaignStore().getDbHelper().getReadableDatabase().rawQuery(
                "SELECT attribute_key, attribute_value, action_type FROM user_attribute ORDER BY attribute_key, attribute_value", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "=" + cursor.getString(1) + " " + cursor.getString(2));
            }
        }
        return rows;
    }

    private static int state(String message) {
        try (Cursor cursor = SdkHub.getCampaignStore().getDbHelper().getReadableDatabase().rawQuery(
                "SELECT state FROM fa_push_message WHERE id = ?", new String[]{message})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 99;
        }
    }

    private static DisplayOption sized(int horizontal, int vertical) throws Exception {
        // Builds {"sdk_options":{"window":{"size":{"horizontal":h,"vertical":v}}}}, with both
        // sizes in dp.
        return DisplayOption.fromJson(new JSONObject().put("sdk_options", new JSONObject().put("window",
                new JSONObject().put("size", new JSONObject().put("horizontal", horizontal).put("vertical", vertical)))));
    }

    private static List<InAppBannerView> banners(MainActivity activity) {
        List<InAppBannerView> banners = new ArrayList<>();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only direct children of the content view are checked, which is where the test expects
        // banners to be added.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof InAppBannerView) banners.add((InAppBannerView) content.getChildAt(i));
        }
        return banners;
    }
}
