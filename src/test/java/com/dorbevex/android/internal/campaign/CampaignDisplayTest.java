/*
 * Robolectric tests that run the host app against a local back end serving campaign files, then
 * check each way a campaign reaches the screen: classic and evaluation dialogs, rich web pages and
 * their broadcasts, local notifications, queued and delayed campaigns, and the integration check
 * screen. Most tests begin with start(), which launches the main activity, switches the SDK to the
 * back end, serves a file and runs pending work. nextStarted() then drains the main looper and
 * pops the next activity intent. Results are checked on those intents, on the dialogs built from
 * them, and on rows read back from the SDK's logs table.
 */
package com.dorbevex.android.internal.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorbevex.android.ResourceIds;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;
import com.dorbevex.android.internal.activities.FaWebViewActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.views.InAppCardView;
import com.talmetec.AnalyticsSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.valvilia.mynssf.AppHost;
import org.valvilia.mynssf.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Each way the SDK shows a campaign it fetched from the back end (src/test/resources/campaigns). */
@RunWith(AppHost.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CampaignDisplayTest {

    @Test
    public void classicCampaignShowsItsDialogAndAButtonActs() throws Exception {
        start("show-classic.json");
        Intent shown = nextStarted();
        // campaignOf turns the database id carried by the intent back into the campaign
        // identifier.
        assertEquals("show-classic", campaignOf(shown));
        // setup() takes DialogActivity through create, start and resume, so its dialog field is
        // built and showing before it is read.
        AlertDialog dialog = Robolectric.buildActivity(DialogActivity.class, shown).setup().get().dialog;
        assertEquals("Hello", shadowOf(dialog).getTitle());
        // text() gives null for a hidden view, so each of these equalities also proves that the
        // view is visible.
        assertEquals("Welcome back", text(dialog, ResourceIds.Id.content_view));
        assertEquals("Later", text(dialog, ResourceIds.Id.button1));
        assertEquals("Open", text(dialog, ResourceIds.Id.button2));
        assertEquals("Card", text(dialog, ResourceIds.Id.button3));

        // This button opens a web page: it starts FaWebViewActivity with the URL extra and logs a
        // dismissal whose detail maps the campaign identifier to the id of the button pressed.
        dialog.findViewById(ResourceIds.Id.button2).performClick();
        Intent page = nextStarted();
        assertEquals(FaWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.org/offer", page.getStringExtra("EXTRA_FA_URL"));
        assertEquals(list("show-classic"), logs("FALogNameInAppDisplayed"));
        assertEquals(list("{\"show-classic\":\"b-open\"}"), logs("FALogNameInAppDismissed"));
    }

    @Test
    public void classicButtonsPerformTheirActions() throws Exception {
        start("show-classic.json");
        // Each dialog is closed before the next is taken, so the map's key order is the order in
        // which the SDK showed the three campaigns.
        Map<String, Intent> dialogs = dialogsInTurn();
        assertEquals(list("show-classic", "show-perks", "show-tip"), new ArrayList<>(dialogs.keySet()));

        // press rebuilds the dialog from its saved intent, so any button of any campaign can be
        // tried on a fresh instance.
        Intent view = press(dialogs.get("show-classic"), ResourceIds.Id.button3);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mynssf://card", view.getDataString());
        // The section and gift actions both start the app's main activity, each carrying its value
        // in its own string extra.
        Intent section = press(dialogs.get("show-perks"), ResourceIds.Id.button2);
        assertEquals(MainActivity.class.getName(), section.getComponent().getClassName());
        assertEquals("3", section.getStringExtra("EXTRA_FA_SECTION"));
        Intent gift = press(dialogs.get("show-perks"), ResourceIds.Id.button3);
        assertEquals(MainActivity.class.getName(), gift.getComponent().getClassName());
        assertEquals("42", gift.getStringExtra("gift"));

        AlertDialog tip = Robolectric.buildActivity(DialogActivity.class, dialogs.get("show-tip")).setup().get().dialog;
        // show-tip has only its first button. Pressing it starts nothing but still records a
        // dismissal for the campaign.
        assertEquals(View.GONE, tip.findViewById(ResourceIds.Id.button2).getVisibility());
        assertEquals(View.GONE, tip.findViewById(ResourceIds.Id.button3).getVisibility());
        assertNull(press(dialogs.get("show-tip"), ResourceIds.Id.button1));
        assertTrue(logs("FALogNameInAppDismissed").contains("show-tip"));
    }

    @Test
    public void evaluationCampaignLeadsToTheRateOrNoticeDialog() throws Exception {
        start("show-eval.json");
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class, nextStarted()).setup();
        DialogActivity activity = controller.get();
        assertEquals("Enjoying the app?", shadowOf(activity.dialog).getTitle());
        assertEquals("Tell us", shadowOf(activity.dialog).getMessage());

        // A negative answer swaps the same dialog's title to the notice and logs the negative
        // press.
        click(activity.dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Sorry", shadowOf(activity.dialog).getTitle());
        assertEquals(list("show-eval"), logs("FALogNameInAppEvaluationNegPressed"));

        // Pausing and resuming puts the first question back on the same activity, so the positive
        // path can be tried next.
        controller.pause().resume();
        assertEquals("Enjoying the app?", shadowOf(activity.dialog).getTitle());
        click(activity.dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Rate us", shadowOf(activity.dialog).getTitle());
        assertEquals(list("show-eval"), logs("FALogNameInAppEvaluationPosPressed"));
        // The rate button starts a view of the store page for the app's package and finishes the
        // activity.
        click(activity.dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=org.valvilia.mynssf", nextStarted().getDataString());
        assertEquals(list("show-eval"), logs("FALogNameInAppEvaluationRatePressed"));
        assertTrue(activity.isFinishing());
        // The question was shown twice (at the start and again after resume), hence two display
        // logs against a single dismissal.
        assertEquals(list("show-eval", "show-eval"), logs("FALogNameInAppDisplayed"));
        assertEquals(list("show-eval"), logs("FALogNameInAppDismissed"));
    }

    @Test
    public void richCampaignOpensItsUrlOrGoesToTheApp() throws Exception {
        start("show-rich.json");
        Intent shown = nextStarted();
        // A rich campaign is started by an action string, not by a class. InAppUrlActivity is then
        // built from that intent to load the page into its card's web view.
        assertEquals("org.valvilia.mynssf.RICH_CAMPAIGN_VIEW", shown.getAction());
        assertEquals("News", shown.getStringExtra("EXTRA_FA_TITLE"));
        ActivityController<InAppUrlActivity> controller = Robolectric.buildActivity(InAppUrlActivity.class, shown).setup();
        assertEquals("https://example.org/news", shadowOf(webView(controller.get())).getLastLoadedUrl());
        assertEquals(list("show-rich"), logs("FALogNameInAppDisplayed"));
        // The dismissal is expected only after finish, the teardown callbacks and the pending work
        // have all run.
        controller.get().finish();
        controller.pause().stop().destroy();
        AppHost.runPendingWork();
        assertEquals(list("show-rich"), logs("FALogNameInAppDismissed"));

        // The next one, with auto-display off, goes to the app as a broadcast.
        Intent quiet = null;
        // Every matching broadcast overwrites quiet, so the last one sent with that action is the
        // one checked.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("org.valvilia.mynssf.BROADCAST_RICH_CAMPAIGNS_ACTION".equals(broadcast.getAction())) quiet = broadcast;
        }
        assertEquals("https://example.org/quiet", quiet.getStringExtra("EXTRA_FA_URL"));
        assertEquals("Quiet", quiet.getStringExtra("EXTRA_FA_TITLE"));
        assertEquals("spring", ((Map<?, ?>) quiet.getSerializableExtra("EXTRA_FA_CUSTOM_PARAMS")).get("season"));
        // The quiet campaign goes out only as a broadcast and must not start an activity.
        assertNull(nextStarted());
    }

    @Test
    public void richCampaignWithNullSdkOptionsShowsWithTheDefaults() throws Exception {
        AppHost.launch();
        AppHost.useBackend();
        // Writes a one-campaign file straight into the back end's data folder, with sdk_options
        // set to JSON null, to show that the page still loads with the defaults.
        Files.write(Files.createDirectories(AppHost.backendData().resolve("campaigns/mynssf-app-key")).resolve("show-plain.json"),
                ("[{\"identifier\": \"show-plain\", \"type\": \"rich\", \"name\": \"Plain\", \"start_date\": 1000000000, \"end_date\": 4102444800,"
                        + " \"contents\": {\"inapp_content_url\": \"https://example.org/plain\", \"inapp_content_title\": \"Plain\", \"sdk_options\": null}}]")
                        .getBytes(StandardCharsets.UTF_8));
        AppHost.runPendingWork();
        ActivityController<InAppUrlActivity> controller = Robolectric.buildActivity(InAppUrlActivity.class, nextStarted()).setup();
        assertEquals("https://example.org/plain", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void campaignPageKeepsItsOwnSiteAndOpensOthersOutside() throws Exception {
        start("show-rich.json");
        WebView page = webView(Robolectric.buildActivity(InAppUrlActivity.class, nextStarted()).setup().get());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // false means the web view loads the link itself: a link on the campaign's own site stays
        // in the page and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://example.org/news/2"));
        assertNull(nextStarted());

        // Another site does not get the page's bridges: it opens in the browser.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://elsewhere.example.net/"));
        // A true return meant the SDK handled the link by starting a view intent for it, which is
        // read here.
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://elsewhere.example.net/", outside.getDataString());
    }

    @Test
    public void delayedRichCampaignRemovedDuringItsDelayShowsNothing() throws Exception {
        start("show-rich-delayed.json");
        // The file is withdrawn and campaigns reload before the 30 s delay runs out. Once the
        // clock moves past the delay, nothing may start.
        removeServed("show-rich-delayed.json");
        // ShadowSystemClock moves the clock past the delay with no real waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertNull(nextStarted());
    }

    @Test
    public void localNotificationCampaignShowsItsNotificationWhenItsAlarmFires() throws Exception {
        start("show-local.json");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification exists yet: it is posted only when the scheduled alarm fires.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // fireAlarms delivers the scheduled alarm, and that is what posts the notification.
        AppHost.fireAlarms();
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Reminder", shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Your renewal is due", shadowOf(shown.get(0)).getContentText());
    }

    @Test
    public void campaignsWaitTheirTurnAndTheirDelay() throws Exception {
        start("show-queue.json");
        AnalyticsSdk.logEvent("a");
        AppHost.runPendingWork();
        Intent now = nextStarted();
        assertEquals("show-now", campaignOf(now));
        // The dialog activity is set up so that a campaign is on screen while event b is logged.
        ActivityController<DialogActivity> showing = Robolectric.buildActivity(DialogActivity.class, now).setup();

        // "show-later" (30 s delay) waits while "show-now" shows, then waits its delay.
        AnalyticsSdk.logEvent("b");
        AppHost.runPendingWork();
        // 40 s passes while show-now is still showing, more than show-later's 30 s delay, and
        // nothing starts: the delay does not run out while another campaign is displayed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        AppHost.runPendingWork();
        assertNull(nextStarted());

        showing.get().finish();
        showing.pause().stop().destroy();
        AppHost.runPendingWork();
        // After show-now is destroyed, 29 s is one second short of the delay, so nothing starts.
        // The 30th second starts show-later, so the delay counts from the moment the screen is
        // free.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        AppHost.runPendingWork();
        assertNull(nextStarted());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        AppHost.runPendingWork();
        assertEquals("show-later", campaignOf(nextStarted()));
    }

    @Test
    public void delayedDialogShowsItsOwnCampaignThoughANewerOneArrivesMeanwhile() throws Exception {
        start("show-delayed.json");
        // While show-delayed waits out its delay, the back end switches to another file and
        // campaigns reload. The dialog that finally starts must still be the one that was
        // scheduled.
        AppHost.serveCampaigns("show-eval.json");
        RequestService.requestLoadCampaigns(false);
        AppHost.runPendingWork();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertEquals("show-delayed", campaignOf(nextStarted()));
    }

    @Test
    public void delayedDialogRemovedDuringItsDelayShowsNothing() throws Exception {
        start("show-delayed.json");
        // As in the rich case, withdrawing the campaign during its delay must cancel the pending
        // dialog.
        removeServed("show-delayed.json");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertNull(nextStarted());
    }

    @Test
    public void integrationCheckListsWhatTheManifestAndSetupHold() {
        AppHost.launch();
        // Only coarse location is granted, so the report is expected to pass coarse and warn about
        // fine.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(FaSDKValidatorActivity.class).setup();
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        String report = shadowOf(check).getMessage().toString();
        // Each expected line, the device id included, must appear somewhere in the report. The
        // assertion message names any line that is missing.
        for (String line : list("✅ FAID is defined", "✅ Coarse location permission",
                "❕ Fine location permission (geofencing features won't work)", "✅ SDK services are all declared",
                "✅ SDK receivers are all declared", "✅ SDK activities are all declared", AnalyticsSdk.getDeviceId())) {
            assertTrue(line, report.contains(line));
        }
        // The negative button leaves the check screen for the app's main activity.
        click(check, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    static ActivityController<MainActivity> start(String campaigns) throws Exception {
        // The order matters: the app launches first, then the back end is chosen and the file
        // served. Running pending work lets the SDK fetch and schedule the campaigns before the
        // test looks.
        ActivityController<MainActivity> main = AppHost.launch();
        AppHost.useBackend();
        AppHost.serveCampaigns(campaigns);
        AppHost.runPendingWork();
        return main;
    }

    /** The back end stops serving these campaigns, and the app loads its campaigns again. */
    static void removeServed(String campaigns) throws Exception {
        // Deleting the served file and asking the SDK to reload is how a test tells it that a
        // campaign is gone.
        Files.delete(AppHost.backendData().resolve("campaigns/mynssf-app-key").resolve(campaigns));
        RequestService.requestLoadCampaigns(false);
        AppHost.runPendingWork();
    }

    static Intent nextStarted() {
        // Draining the main looper first lets any posted startActivity run, so its intent is
        // recorded before it is popped. null means nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String campaignOf(Intent dialog) {
        // The SDK's campaign store resolves the intent's row id to its campaign.
        return SdkHub.getCampaignStore().getCampaignById(dialog.getLongExtra("EXTRA_CAMPAIGN_DATABASE_ID", -1)).getIdentifier();
    }

    /** The dialogs the SDK shows one after the other, each closed before the next: their intents by campaign. */
    private static Map<String, Intent> dialogsInTurn() throws Exception {
        // LinkedHashMap keeps the order in which the dialogs were shown.
        Map<String, Intent> dialogs = new LinkedHashMap<>();
        // Each round records the dialog under its campaign and tears its activity down, then runs
        // pending work so that the SDK can start the next one. The loop ends when nothing more
        // starts.
        for (Intent shown; (shown = nextStarted()) != null; AppHost.runPendingWork()) {
            dialogs.put(campaignOf(shown), shown);
            Robolectric.buildActivity(DialogActivity.class, shown).setup().pause().stop().destroy();
        }
        return dialogs;
    }

    /** Shows the dialog again, presses one of its buttons, and gives the activity that then started. */
    private static Intent press(Intent dialog, int button) {
        // Only the first started intent after the click is returned, or null if the button starts
        // nothing.
        Robolectric.buildActivity(DialogActivity.class, dialog).setup().get().dialog.findViewById(button).performClick();
        return nextStarted();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the work posted by the click (a swapped dialog, a started activity, a log)
        // happen before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web view of a campaign activity's card. */
    static WebView webView(Activity activity) {
        // Relies on the card view being the first child of the activity's content frame.
        return ((InAppCardView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getWebView();
    }

    private static String text(AlertDialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views read as null, so a missing button is told apart from a visible one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The details of the SDK's stored logs with that name: the bare value for a value log. */
    static List<String> logs(String name) throws Exception {
        List<String> details = new ArrayList<>();
        try (Cursor cursor = SdkHub.getCampaignStore().getDbHelper().getReadableDatabase()
                .rawQuery("SELECT log_details FROM logs WHERE log_name = ? ORDER BY _id", new String[]{name})) {
            while (cursor.moveToNext()) {
                JSONObject json = new JSONObject(cursor.getString(0));
                // A detail with the "" key is reduced to that key's string. Any other detail is
                // compared as its whole JSON text, like the dismissal map in the classic test.
                details.add(json.has("") ? json.getString("") : json.toString());
            }
        }
        return details;
    }

    private static List<String> list(String... values) {
        // A fixed-size list, which is enough for equality checks against the lists logs() returns.
        return Arrays.asList(values);
    }
}
