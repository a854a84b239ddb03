/*
 * Runs the SDK's network jobs end to end against the back end that AppHost serves. The jobs
 * covered are authorisation and the choice of domain, session and log uploads and their batching,
 * user properties, campaign and template downloads, push tokens, GDPR requests, crash reports, the
 * privacy policy and opting out of collection. Each test launches the app, switches it to the back
 * end with useBackend, and lets queued work and alarms run through runPendingWork and passTime.
 * Results are read from the back end's JSON state through app(), sessions(), names() and log(),
 * and from the SDK's own store through SdkHub. The helpers at the end start services, jobs and
 * alarms the way the system would.
 */
package com.dorbevex.android.internal.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.GdprRequest;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.activities.DeviceIdActivity;
import com.dorbevex.android.internal.network.CampaignFiles;
import com.dorbevex.android.internal.utils.DateFormatter;
import com.talmetec.AnalyticsSdk;
import com.talmetec.AnalyticsSdk.UserProperties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.valvilia.mynssf.AppHost;
import org.valvilia.mynssf.MainActivity;
import org.valvilia.mynssf.MainApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/** The SDK's network jobs, run as the app starts them, against the back end's stand-in. */
@RunWith(AppHost.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkJobsTest {

    /**
     * The expected device id; sessions, attributes, push tokens and test devices are looked up
     * under it in the back end's state.
     */
    private static final String DEVICE = "9774d56d682e549c";

    @Test
    public void firstRunAuthorizesAndLaterRequestsGoToTheServiceDomain() throws Exception {
        AppHost.launch();
        AppHost.useBackend();
        AppHost.runPendingWork();

        // The first run makes one deployment request. It yields the country "US" and the
        // redirection token "nssf", and that token becomes the sub-domain of later hosts, such as
        // "nssf.sdk-backend.example".
        assertEquals(1, app().getInt("deployment_requests"));
        assertEquals("US", DeviceInfo.getCountryCode());
        assertEquals("nssf", RuntimeEnvironment.getApplication().getSharedPreferences("url_manager.preferences", Context.MODE_PRIVATE)
                .getString("com.dorbevex.prefs.key_redirection_token", null));
        assertEquals("nssf.sdk-backend.example", sessions().get(0).getString("host"));
        assertEquals("nssf.sdk-backend.example", UrlManager.getInstance().getLogsUrl().getHost());
    }

    @Test
    public void eventsAndErrorsAreUploadedUnderTheirSession() throws Exception {
        AppHost.launch();
        // logEvent and logError return true when they accept a log. An empty name is refused with
        // false and is not uploaded.
        assertTrue(AnalyticsSdk.logEvent("menu-opened"));
        assertTrue(AnalyticsSdk.logEvent("page", "contributions"));
        assertTrue(AnalyticsSdk.logError("load-failed"));
        assertTrue(AnalyticsSdk.logError("form-error", "field nin"));
        // The logs are queued before useBackend and are uploaded together once the back end is
        // set.
        assertFalse(AnalyticsSdk.logEvent(""));
        AppHost.useBackend();
        AppHost.runPendingWork();

        List<JSONObject> sessions = sessions();
        assertEquals(1, sessions.size());
        assertEquals(DEVICE, sessions.get(0).getString("deviceId"));
        // Logs with string details are listed as "name=details". The session-start and foreground
        // entries come from the launch.
        assertEquals("[FALogNameStartSession, FALogNameEnterForeground, App set to foreground, menu-opened, page=contributions,"
                        + " load-failed, form-error=field nin]", names(sessions.get(0)).toString());
        // Events are uploaded with logType 2 and errors with logType 1.
        assertEquals(2, log(sessions.get(0), "menu-opened").getInt("logType"));
        assertEquals(1, log(sessions.get(0), "form-error").getInt("logType"));
    }

    @Test
    public void sessionEndsAfterTheBackgroundTimeoutAndTheNextEventOpensANewOne() throws Exception {
        ActivityController<MainActivity> activity = AppHost.launch();
        AppHost.useBackend();
        AppHost.runPendingWork();
        // Sending the activity to the background starts the session timeout.
        activity.pause().stop();
        AppHost.runPendingWork();

        // After 119 s the timeout has not passed, so "still-away" joins the first session. Two
        // more seconds (121 s) pass it, so the first session ends and "back-later" opens a second
        // one. The last 10 s let the uploads run.
        AppHost.passTime(Duration.ofSeconds(119));
        AnalyticsSdk.logEvent("still-away");
        AppHost.passTime(Duration.ofSeconds(2));
        AnalyticsSdk.logEvent("back-later");
        AppHost.passTime(Duration.ofSeconds(10));

        List<JSONObject> sessions = sessions();
        assertEquals(2, sessions.size());
        List<String> first = names(sessions.get(0));
        assertEquals("[still-away, FALogNameEndSession]", first.subList(first.size() - 2, first.size()).toString());
        assertEquals("[FALogNameStartSession, back-later]", names(sessions.get(1)).toString());
    }

    @Test
    public void sessionNotYetSentAlsoEndsAfterTheBackgroundTimeout() throws Exception {
        ActivityController<MainActivity> activity = AppHost.launch();
        AppHost.useBackend();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network nothing is uploaded. The end-session log must still be written
        // after the timeout, so it is counted straight in the local logs table.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHost.runPendingWork();
        activity.pause().stop();
        AppHost.runPendingWork();

        AppHost.passTime(Duration.ofSeconds(121));
        SQLiteDatabase db = SdkHub.getCampaignStore().getDbHelper().getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "logs", "log_name = ?", new String[]{"FALogNameEndSession"}));
    }

    @Test
    public void userPropertiesReachTheServerAndAreRemovedLocallyOnceSent() throws Exception {
        AppHost.launch();
        UserProperties.setEmail("member@example.org");
        UserProperties.setFirstName("Ama");
        // The back end stores FEMALE as 2 and the Date property as "2024-03-01", as asserted
        // below. Repeated addStringValue calls build a list in call order.
        UserProperties.setGender(AnalyticsSdk.Gender.FEMALE);
        UserProperties.setStringProperty("scheme", "voluntary");
        UserProperties.setIntegerProperty("dependants", 3);
        UserProperties.setDateProperty("joined", new Date(1709251200000L));
        UserProperties.addStringValue("services", "pension");
        UserProperties.addStringValue("services", "health");
        AppHost.useBackend();
        AppHost.runPendingWork();

        JSONObject values = app().getJSONObject("attributes").getJSONObject(DEVICE).getJSONObject("values");
        assertEquals("member@example.org", values.getString("email"));
        assertEquals("Ama", values.getString("first_name"));
        assertEquals(2, values.getInt("gender"));
        assertEquals("voluntary", values.getString("scheme"));
        assertEquals(3, values.getInt("dependants"));
        assertEquals("2024-03-01", values.getString("joined"));
        assertEquals("[\"pension\",\"health\"]", values.getJSONArray("services").toString());
        // Once the back end accepts the attributes, they are removed from the local store.
        assertTrue(SdkHub.getCampaignStore().getUserAttributes().isEmpty());

        // Removing a value leaves the list without it. The event and the passed time give the
        // upload a chance to run, and the back end then holds only "health".
        UserProperties.removeStringValue("services", "pension");
        AnalyticsSdk.logEvent("profile-saved");
        AppHost.runPendingWork();
        AppHost.passTime(Duration.ofSeconds(10));
        values = app().getJSONObject("attributes").getJSONObject(DEVICE).getJSONObject("values");
        assertEquals("[\"health\"]", values.getJSONArray("services").toString());
        assertTrue(SdkHub.getCampaignStore().getUserAttributes().isEmpty());
    }

    @Test
    public void manyUserPropertiesAreSentInTurnsAndRemovedLocally() throws Exception {
        AppHost.launch();
        // All 460 properties must reach the back end, and the local table must be empty
        // afterwards.
        for (int i = 0; i < 460; i++) {
            UserProperties.setStringProperty("answer-" + i, "yes");
        }
        AppHost.useBackend();
        AppHost.runPendingWork();

        assertEquals(460, app().getJSONObject("attributes").getJSONObject(DEVICE).getJSONObject("values").length());
        assertTrue(SdkHub.getCampaignStore().getUserAttributes().isEmpty());
    }

    @Test
    public void campaignsAreFetchedIntoTheStoreAndTheirTemplatesUnzipped() throws Exception {
        AppHost.launch();
        AppHost.useBackend();
        AppHost.serveCampaigns("net-welcome.json");
        AppHost.runPendingWork();

        assertEquals("Welcome to MyNSSF", SdkHub.getCampaignStore().getCampaignByIdentifier("net-welcome").getName());
        // The template zip is unpacked into the campaign's directory. Its index.html must match
        // the served file byte for byte, and the back end records the zip download.
        File index = new File(CampaignFiles.getCampaignDir("net-welcome"), "index.html");
        assertArrayEquals(Files.readAllBytes(AppHost.backendData().resolve("templates/net-welcome/index.html")),
                Files.readAllBytes(index.toPath()));
        assertEquals("net-welcome.zip", app().getJSONArray("template_downloads").getJSONObject(0).getString("name"));

        // A fetch the server refuses keeps the stored campaigns.
        Files.write(AppHost.backendData().resolve("apps.json"), "{}".getBytes(StandardCharsets.UTF_8));
        RequestService.requestLoadCampaigns(true);
        AppHost.runPendingWork();
        assertEquals("Welcome to MyNSSF", SdkHub.getCampaignStore().getCampaignByIdentifier("net-welcome").getName());
    }

    @Test
    public void aFailedDownloadIsTriedAgainAfterAShortWait() throws Exception {
        AppHost.launch();
        AppHost.useBackend();
        AppHost.serveCampaigns("net-welcome.json");
        Path template = AppHost.backendData().resolve("templates/net-welcome");
        // Moving the template directory away makes the first download fail, and the thread below
        // puts it back after a second. The retry must succeed and the whole run must stay under 60
        // s, which shows the wait before retrying is short.
        Path away = Files.move(template, template.resolveSibling("net-welcome-away"));
        // The template is served again a second after its first download failed.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                Files.move(away, template);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();

        long started = System.nanoTime();
        AppHost.runPendingWork();
        assertTrue(new File(CampaignFiles.getCampaignDir("net-welcome"), "index.html").exists());
        assertTrue(Duration.ofNanos(System.nanoTime() - started).getSeconds() < 60);
    }

    @Test
    public void deviceIdActivityRegistersATestDeviceAndShowsARefusedToken() throws Exception {
        AppHost.startApplication();
        AppHost.useBackend();
        // AsyncTask work runs inline on the calling thread, so the registration started by the
        // click finishes before the idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The deep link carries the registration token before "@register". Child 1 shows the
        // device id, child 2 is the register button and child 0 shows the result.
        LinearLayout screen = openDeviceIdActivity("mynssf://qa-7f3k@register");
        assertEquals("Device ID : \n\n\n " + DEVICE, ((TextView) screen.getChildAt(1)).getText().toString());
        screen.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your device is successfully registered under the name: \n\n QA Pixel",
                ((TextView) screen.getChildAt(0)).getText().toString());
        assertEquals("qa-7f3k", app().getJSONObject("test_devices").getJSONObject(DEVICE).getString("token"));

        // A token the back end does not know brings back its error message in the result text.
        screen = openDeviceIdActivity("mynssf://expired-link@register");
        screen.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" An error occurred when registering your device id :Unknown token: this registration link is not valid.",
                ((TextView) screen.getChildAt(0)).getText().toString());
    }

    @Test
    public void deviceIdActivityClosedDuringItsRegistrationIsLeftAlone() throws Exception {
        AppHost.startApplication();
        AppHost.useBackend();
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected instead of run, so the activity can be destroyed before
        // its registration work runs; the result text must then stay empty.
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        ActivityController<DeviceIdActivity> activity = Robolectric.buildActivity(DeviceIdActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mynssf://qa-7f3k@register"))).setup();
        LinearLayout screen = (LinearLayout) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(2).performClick();
        activity.pause().stop().destroy();
        for (Runnable task : background) {
            task.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) screen.getChildAt(0)).getText().toString());
    }

    @Test
    public void gdprRequestsAreKeptUntilSentThenSent() throws Exception {
        AppHost.launch();
        AppHost.useBackend();
        AppHost.runPendingWork();
        Path apps = AppHost.backendData().resolve("apps.json");
        byte[] known = Files.readAllBytes(apps);
        // With apps.json emptied, the request is refused. The GDPR request stays stored with its
        // token, and none reaches the back end.
        Files.write(apps, "{}".getBytes(StandardCharsets.UTF_8));

        requestGdpr(new GdprRequest("member-42", DateFormatter.format(new Date()), "access-1", GdprRequest.Type.ACCESS_DATA));
        assertEquals("access-1", SdkHub.getCampaignStore().getGdprRequests().get(0).getToken());
        assertEquals(0, app().getJSONArray("gdpr_requests").length());

        // Once apps.json is restored and time passes, the pending request is sent and removed. The
        // back end records it as "collect" with one session found.
        Files.write(apps, known);
        AppHost.passTime(Duration.ofSeconds(10));
        assertTrue(SdkHub.getCampaignStore().getGdprRequests().isEmpty());
        JSONObject access = app().getJSONArray("gdpr_requests").getJSONObject(0);
        assertEquals("collect access-1 member-42 1", access.getString("type") + " " + access.getString("token") + " "
                + access.getString("userId") + " " + access.getJSONObject("found").getInt("sessions"));

        // A delete request is sent as "erasure", nothing stays pending, and the back end then
        // holds no sessions for the app.
        requestGdpr(new GdprRequest("member-42", DateFormatter.format(new Date()), "erase-1", GdprRequest.Type.DELETE_DATA));
        assertTrue(SdkHub.getCampaignStore().getGdprRequests().isEmpty());
        assertEquals("erasure", app().getJSONArray("gdpr_requests").getJSONObject(1).getString("type"));
        assertEquals(0, app().getJSONObject("sessions").length());
    }

    @Test
    public void pushTokenRefusedByTheServerIsTriedAgainAndAnAcceptedOneIsDone() throws Exception {
        AppHost.launch();
        AppHost.useBackend();
        AppHost.runPendingWork();
        // The passed time lets start-up work finish before tokens are registered.
        AppHost.passTime(Duration.ofSeconds(10));

        RequestService.requestRegisterFcm("token-2");
        AppHost.runPendingWork();
        assertEquals("token-2", app().getJSONObject("push_tokens").getJSONObject(DEVICE).getString("deviceToken"));
        // An accepted registration leaves no pending-actions alarm. A refused one, once apps.json
        // is emptied, sets that alarm.
        assertNull(alarmFor("com.dorbevex.internal.request.EXECUTE_PENDING_ACTIONS"));

        Files.write(AppHost.backendData().resolve("apps.json"), "{}".getBytes(StandardCharsets.UTF_8));
        RequestService.requestRegisterFcm("token-3");
        AppHost.runPendingWork();
        assertNotNull(alarmFor("com.dorbevex.internal.request.EXECUTE_PENDING_ACTIONS"));
    }

    @Test
    public void pendingActionsRunAgainWhenTheNetworkComesBackAndAfterABoot() throws Exception {
        AppHost.launch();
        AppHost.useBackend();
        AppHost.runPendingWork();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // Offline, "offline-1" stays queued. Restoring the network, running the job the SDK
        // scheduled under id 1111 and sending a connectivity broadcast get it uploaded.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AnalyticsSdk.logEvent("offline-1");
        AppHost.runPendingWork();
        assertFalse(names(sessions().get(0)).contains("offline-1"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        runScheduledJob(1111);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.runPendingWork();
        assertTrue(names(sessions().get(0)).contains("offline-1"));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        AnalyticsSdk.logEvent("offline-2");
        AppHost.runPendingWork();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A BOOT_COMPLETED broadcast also sends the logs that were queued while offline.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.runPendingWork();
        assertTrue(names(sessions().get(0)).contains("offline-2"));
    }

    @Test
    public void crashIsLoggedAndSentOnTheSendAlarmAndThePreviousHandlerGetsIt() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> previous = new ArrayList<>();
        // The recorder is installed before launch, so the SDK's handler sits on top of it; the
        // finally puts back the original default handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
        try {
            AppHost.launch();
            AppHost.useBackend();
            AppHost.runPendingWork();
            IllegalStateException crash = new IllegalStateException("portal page failed");
            // The crash's single frame is in the app's package. The second exception below keeps
            // the trace it was created with.
            crash.setStackTrace(new StackTraceElement[]{
                    new StackTraceElement("org.valvilia.mynssf.MainActivity", "onPageFinished", "MainActivity.java", 120)});
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The crash was handed on to the previous handler.
            assertEquals(Collections.singletonList(crash), previous);
            AppHost.runPendingWork();
            // Ordinary queued work does not upload the crash log; it goes out only when the send
            // alarm fires.
            assertFalse(names(sessions().get(0)).contains("FALogNameCrash"));
            fireAlarm("com.dorbevex.android.send");

            List<String> names = names(sessions().get(0));
            // The crash and the end of the session are the session's last two logs.
            assertEquals("[FALogNameCrash, FALogNameEndSession]", names.subList(names.size() - 2, names.size()).toString());
            JSONObject report = log(sessions().get(0), "FALogNameCrash").getJSONObject("logDetails");
            assertEquals("java.lang.IllegalStateException", report.getJSONObject("crash").getJSONObject("error").getString("type"));

            // a crash in the SDK's own code is not handed on
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("sdk"));
            // The second exception was not handed on, so the recorder still holds one.
            assertEquals(1, previous.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    @Config(application = SeededApplication.class)
    public void privacyPolicyAssetIsLoadedAndANewerServerPolicyIsStoredUnread() throws Exception {
        // The seed runs in onCreate before MainApplication's own setup. It puts the PolicyOptions
        // class name in the manifest meta-data, so the SDK uses these options.
        SeededApplication.seed = app -> shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.followanalytics.configuration", PolicyOptions.class.getName());
        AppHost.launch();
        // The asset policy gives version 1.0 at launch. After the back end answers, the stored row
        // holds version 2.0 with French text and isRead 0.
        assertEquals("1.0", SdkHub.getCampaignStore().getDataWalletVersion());
        AppHost.useBackend();
        AppHost.runPendingWork();

        try (Cursor wallet = SdkHub.getCampaignStore().getDbHelper().getReadableDatabase()
                .rawQuery("SELECT version, policy, isRead FROM data_wallet", null)) {
            assertTrue(wallet.moveToFirst());
            assertEquals("2.0", wallet.getString(0));
            assertTrue(wallet.getString(1), wallet.getString(1).contains("Français"));
            assertEquals(0, wallet.getInt(2));
        }
        // onInitialised was called once.
        assertEquals(1, PolicyOptions.initialised);
    }

    @Test
    @Config(application = SeededApplication.class)
    public void withCollectionOptedOutNothingIsStoredOrSent() throws Exception {
        // Seeds the preference before the SDK starts. The test then expects no event accepted,
        // nothing sent, and the sessions, logs and user_attribute tables empty.
        SeededApplication.seed = app -> app.getSharedPreferences("followanalytics.configuration", Context.MODE_PRIVATE)
                .edit().putBoolean("followanalytics.configuration.optout", false).commit();
        AppHost.launch();
        assertFalse(AnalyticsSdk.logEvent("menu-opened"));
        UserProperties.setStringProperty("scheme", "voluntary");
        AppHost.useBackend();
        AppHost.runPendingWork();
        AppHost.passTime(Duration.ofSeconds(10));

        assertEquals(0, app().getJSONObject("sessions").length());
        assertEquals(0, app().getJSONObject("attributes").length());
        SQLiteDatabase db = SdkHub.getCampaignStore().getDbHelper().getReadableDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "sessions") + DatabaseUtils.queryNumEntries(db, "logs")
                + DatabaseUtils.queryNumEntries(db, "user_attribute"));
    }

    @Test
    public void uploadsCarryAtMost100LogsAndStopOncePast65000Bytes() throws Exception {
        AppHost.launch();
        for (int i = 0; i < 120; i++) {
            AnalyticsSdk.logEvent("step-" + i);
        }
        AppHost.useBackend();
        AppHost.runPendingWork();
        // There are 120 events plus 3 launch logs. The first upload carries 100 of them, and the
        // upload after 10 s brings the session to 123.
        assertEquals(100, names(sessions().get(0)).size());
        AppHost.passTime(Duration.ofSeconds(10));
        assertEquals(123, names(sessions().get(0)).size());

        for (int i = 0; i < 10; i++) {
            AnalyticsSdk.logError("dump-" + i, "x".repeat(10000));
        }
        // The count before the ten large errors, so the batches below can be measured against it.
        int before = names(sessions().get(0)).size();
        AppHost.runPendingWork();
        AppHost.passTime(Duration.ofSeconds(10));
        // a batch takes logs while it is still under 65000 bytes: 7 of 10 KB each
        assertEquals(before + 7, names(sessions().get(0)).size());
        AppHost.passTime(Duration.ofSeconds(10));
        // The next batch carries the remaining 3 of the 10.
        assertEquals(before + 10, names(sessions().get(0)).size());
    }

    @Test
    public void authorizationIsRenewedAfterFourHoursAndAMovedDomainIsThenUsed() throws Exception {
        AppHost.launch();
        AppHost.useBackend();
        AppHost.runPendingWork();
        // The new apps.json gives the token "nssf2" and the country "GH"; the SDK only picks them
        // up when it authorises again.
        Files.write(AppHost.backendData().resolve("apps.json"),
                "{\"mynssf-app-key\": {\"token\": \"nssf2\", \"country_code\": \"GH\"}}".getBytes(StandardCharsets.UTF_8));

        // At 3 h 59 min the first authorisation still holds, so there is one deployment request
        // and the old host is used.
        ShadowSystemClock.advanceBy(Duration.ofHours(4).minusMinutes(1));
        AnalyticsSdk.logEvent("before-renewal");
        AppHost.runPendingWork();
        AppHost.passTime(Duration.ofSeconds(10));
        assertEquals(1, app().getInt("deployment_requests"));
        assertEquals("nssf.sdk-backend.example", log(sessions().get(0), "before-renewal").getString("host"));

        // One more minute reaches 4 h. The next upload authorises again, giving two requests, then
        // uses the new host and country.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        AnalyticsSdk.logEvent("after-renewal");
        AppHost.runPendingWork();
        AppHost.passTime(Duration.ofSeconds(10));
        assertEquals(2, app().getInt("deployment_requests"));
        assertEquals("GH", DeviceInfo.getCountryCode());
        assertEquals("nssf2.sdk-backend.example", log(sessions().get(0), "after-renewal").getString("host"));
    }

    // ---- the app's start -------------------------------------------------------------------------

    /** The app's Application, with the device's settings seeded before it starts. */
    public static class SeededApplication extends MainApplication {
        /**
         * Set by each test before launch; onCreate calls it before super, so preferences and
         * meta-data are in place before the app and the SDK start.
         */
        static Consumer<Application> seed;

        @Override
        public void onCreate() {
            seed.accept(this);
            super.onCreate();
        }
    }

    /** Init options an app names in its manifest: the privacy policy from its assets. */
    public static class PolicyOptions extends AnalyticsSdk.InitOptions {
        /**
         * Static so the test can read how many times onInitialised ran.
         */
        static int initialised;

        @Override
        public boolean isAutoStartEnabled() {
            return true;
        }

        @Override
        public String getPrivacyPolicyPath() {
            return "privacy/policy.json";
        }

        @Override
        public void onInitialised() {
            initialised++;
        }
    }

    // ---- the device ----------------------------------------------------------------------------

    /** Hands a privacy request to RequestService as the system delivers a started service's intent. */
    private static void requestGdpr(GdprRequest request) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts RequestService.Foreground with the request as an extra under the action's name;
        // runPendingWork then runs the service's work.
        app.startService(new Intent(app, RequestService.Foreground.class)
                .setAction("com.followanalytics.gdpr.data.request")
                .putExtra("com.followanalytics.gdpr.data.request", request));
        AppHost.runPendingWork();
    }

    /** Runs the job the app scheduled with this id, as the job scheduler does once its constraints hold. */
    private static void runScheduledJob(int id) throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(id);
        // Builds the service class named by the pending job. JobParameters is made with the job's
        // id and extras, and onStartJob is called directly.
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName())
                .asSubclass(JobService.class)).create().get();
        service.onStartJob(new JobParameters(null, null, id, job.getExtras(), null, null, 0, false, false, false, null, null, null));
    }

    /** The alarm set for this action, null when there is none. */
    private static ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matches the action of the intent saved in each scheduled alarm's PendingIntent; the
            // first match is returned.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm set for this action only, then runs what it started. */
    private static void fireAlarm(String action) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(action);
        if (alarm == null) {
            throw new AssertionError("no alarm for " + action);
        }
        ((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        alarm.operation.send();
        AppHost.runPendingWork();
    }

    private static LinearLayout openDeviceIdActivity(String uri) {
        DeviceIdActivity activity = Robolectric.buildActivity(DeviceIdActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        // The activity's screen is the first child of its content view, a LinearLayout.
        return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    // ---- the stand-in's state -------------------------------------------------------------------

    private static JSONObject app() throws Exception {
        // The app's entry under its app key in the back end's JSON state.
        return new JSONObject(AppHost.backendState()).getJSONObject("apps").getJSONObject("mynssf-app-key");
    }

    /** The sessions the stand-in holds, oldest first. */
    private static List<JSONObject> sessions() throws Exception {
        JSONObject held = app().getJSONObject("sessions");
        List<JSONObject> sessions = new ArrayList<>();
        for (Iterator<String> ids = held.keys(); ids.hasNext(); ) {
            sessions.add(held.getJSONObject(ids.next()));
        }
        // Sessions are sorted by their "created" strings; a session without one sorts as "".
        sessions.sort((a, b) -> a.optString("created").compareTo(b.optString("created")));
        return sessions;
    }

    /** The names of a session's logs, "name=details" where they carry a string. */
    private static List<String> names(JSONObject session) throws Exception {
        JSONArray logs = session.getJSONArray("logs");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.getJSONObject(i);
            Object details = log.opt("logDetails");
            // Only string details are appended, so a log with object details, such as the crash
            // report, shows its name alone.
            names.add(log.getString("logName") + (details instanceof String ? "=" + details : ""));
        }
        return names;
    }

    private static JSONObject log(JSONObject session, String name) throws Exception {
        JSONArray logs = session.getJSONArray("logs");
        for (int i = 0; i < logs.length(); i++) {
            if (name.equals(logs.getJSONObject(i).getString("logName"))) return logs.getJSONObject(i);
        }
        // A missing log fails the test, and the message lists the session's logs.
        throw new AssertionError("no log " + name + " in " + logs);
    }
}
