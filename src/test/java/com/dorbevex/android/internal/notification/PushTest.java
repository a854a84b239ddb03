/*
 * Runs the SDK's push handling under Robolectric the way a device would. deliver starts the app's
 * messaging service with a MESSAGING_EVENT intent and waits for its executor to finish, while
 * handle calls AnalyticsSdk.handlePushMessage directly so its boolean result can be checked.
 * Assertions read posted notifications from the shadow NotificationManager, started activities and
 * broadcasts from the shadow application, and inbox rows and logs straight from the SDK's SQLite
 * database. The payload, message, deliver and inboxState helpers are package-visible because
 * InboxTest reuses them. Each test launches the app before it delivers or handles anything.
 */
package com.dorbevex.android.internal.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.SdkListener;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talmetec.AnalyticsSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.valvilia.mynssf.AppHost;
import org.valvilia.mynssf.MainActivity;
import org.valvilia.mynssf.NSSFFirebaseMessagingService;
import org.valvilia.mynssf.R;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Push messages as a device delivers them: the messaging service started with a MESSAGING_EVENT
 * intent, the notification it posts, its taps, the badge and the payload rules.
 */
@RunWith(AppHost.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushTest {

    /** A 1x1 PNG, served by the back end's stand-in as a push's attachment. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @Test
    public void pushMessageIsPostedOnTheSdkChannel() throws Exception {
        AppHost.launch();
        AppHost.useBackend();
        // The image is written under the back end's data directory at templates/claim.png, the
        // same path as the attachment URL below, so the SDK can download it and post a
        // BigPictureStyle notification.
        Path image = Files.createDirectories(AppHost.backendData().resolve("templates")).resolve("claim.png");
        Files.write(image, Base64.getDecoder().decode(PNG));

        // Each "buttons" entry becomes a notification action. "sound":"default" is checked on the
        // channel rather than on the notification.
        deliver(message(payload("\"title\":\"Claims\",\"alert\":\"Your claim moved\",\"sound\":\"default\","
                        + "\"buttons\":[{\"identifier\":\"b1\",\"text\":\"See\",\"action\":\"url\",\"url\":\"nssf://see\"}]",
                "\"i\":\"camp-1\",\"attachment\":\"http://img.test/templates/claim.png\"")));

        // This first notification is the only one, as the size check on the next line confirms.
        Notification notification = notificationManager().getAllNotifications().get(0);
        assertEquals(1, notificationManager().size());
        assertEquals("Claims", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your claim moved", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        // COLOR_DEFAULT means the notification has no accent colour of its own.
        assertEquals(Notification.COLOR_DEFAULT, notification.color);
        assertEquals("See", notification.actions[0].title.toString());
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // From O the SDK's channel carries the sound and the badge.
        NotificationChannel channel = ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("default_notification_fa");
        // The channel is looked up by its id "default_notification_fa" on the real
        // NotificationManager; the notification must be posted on it.
        assertEquals(channel.getId(), notification.getChannelId());
        assertEquals("MyNSSF", channel.getName().toString());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.getSound());
        assertTrue(channel.canShowBadge());
    }

    @Test
    public void tappingANotificationOpensItsDeepLinkAndAButtonDoesItsAction() throws Exception {
        AppHost.launch();
        // "dlu" is the deep link. Each "c" entry is a key/value pair that the tap turns into an
        // intent extra, for example "claim" gives "42". The button is a section action with its
        // own parameters.
        deliver(message(payload("\"alert\":\"Claim paid\",\"buttons\":[{\"identifier\":\"b1\",\"text\":\"Claims\","
                        + "\"action\":\"section\",\"section\":3,\"parameters\":{\"tab\":\"paid\"}}]",
                "\"i\":\"camp-1\",\"dlu\":\"nssf://claims\",\"c\":[{\"k\":\"claim\",\"v\":\"42\"}]")));
        Notification notification = notificationManager().getAllNotifications().get(0);
        // This push's entry is the only row in the inbox table so far, so index 0 is its id.
        String inboxId = inboxIds().get(0);

        // The tap sends the content PendingIntent and delivers the broadcast, so the SDK's
        // receiver opens the deep link.
        tap(notification.contentIntent);

        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("nssf://claims", opened.getDataString());
        assertEquals("42", opened.getStringExtra("claim"));
        // Masking with FLAG_ACTIVITY_CLEAR_TOP checks that one flag, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Besides opening the link, the tap cancels the notification, marks the inbox entry read
        // (state 0) and logs an app-open event whose details include the campaign id.
        assertEquals(0, notificationManager().size());
        assertEquals(Integer.valueOf(0), inboxState(inboxId));
        assertTrue(loggedDetails("FALogNameApplicationOpenedFromPushMessage").contains("camp-1"));

        // Without a deep link a tap launches the app; each notification's button does its own action.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        deliver(message(payload("\"alert\":\"Claim paid\",\"buttons\":[{\"identifier\":\"b1\",\"text\":\"Receipt\","
                + "\"action\":\"url\",\"url\":\"nssf://receipt\"}]", "\"i\":\"camp-2\",\"c\":[{\"k\":\"claim\",\"v\":\"43\"}]")));
        // The tap cancelled the first notification, so index 0 is now the new one.
        Notification second = notificationManager().getAllNotifications().get(0);
        tap(second.contentIntent);
        Intent launched = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals("43", launched.getStringExtra("claim"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, launched.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The url button of the second notification opens its URL as a VIEW intent.
        tap(second.actions[0].actionIntent);
        assertEquals("nssf://receipt", shadowOf(app()).getNextStartedActivity().getDataString());
        // The first notification's button still acts after its notification was cancelled. A
        // section action launches MainActivity with the section number as the string extra
        // "EXTRA_FA_SECTION" and each parameter as an extra of its own.
        tap(notification.actions[0].actionIntent);
        Intent section = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), section.getComponent().getClassName());
        assertEquals("3", section.getStringExtra("EXTRA_FA_SECTION"));
        assertEquals("paid", section.getStringExtra("tab"));
    }

    @Test
    public void badgeDeltaIsAppliedThroughTheLauncher() throws Exception {
        // A launcher that counts badges (ADW's), present before the app starts.
        ResolveInfo home = resolveInfo("org.adw.launcher.Launcher");
        // This second entry answers the counter's SEND action, so a launcher that takes badge
        // counts can be found. The package name must match the one lastBadgeSent expects.
        ResolveInfo counter = resolveInfo("org.adw.launcher.Counter");
        // Both resolve infos go on the system context's package manager before AppHost.launch, so
        // they exist when the app starts.
        Context system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
        shadowOf(system.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(system.getPackageManager()).addResolveInfoForIntent(new Intent("org.adw.launcher.counter.SEND"), counter);
        AppHost.launch();
        // The SDK sets the badge itself only below O (from O the channel shows it).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);

        // With a count of 0 and a badge_delta of 2, the count becomes 2. That value shows up as
        // the notification's number, in the badge manager and in the broadcast to the launcher.
        deliver(message(payload("\"alert\":\"Two new\"", "\"i\":\"camp-1\",\"badge_delta\":2")));
        assertEquals(2, notificationManager().getAllNotifications().get(0).number);
        assertEquals(Integer.valueOf(2), SdkHub.getBadgeManager().getCount());
        assertEquals(2, lastBadgeSent());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // From 2, a delta of -5 would give -3; the count is expected to stop at 0, both as held
        // and as broadcast.
        deliver(message(payload("\"alert\":\"All read\"", "\"i\":\"camp-2\",\"badge_delta\":-5")));
        assertEquals(Integer.valueOf(0), SdkHub.getBadgeManager().getCount());
        assertEquals(0, lastBadgeSent());
    }

    @Test
    public void payloadRules() throws Exception {
        AppHost.launch();
        // The device id is needed to build a test push identifier, "test_" followed by the id.
        String deviceId = DeviceInfo.getDeviceId();

        // No title: none is set from N (the system shows the app's name); no attachment: big text.
        assertTrue(handle(payload("\"alert\":\"Hello\"", "\"i\":\"plain\"")));
        // Notifications are posted with the FA identifier as tag and its hashCode as id, which is
        // how they are looked up here.
        Notification plain = notificationManager().getNotification("plain", "plain".hashCode());
        assertNull(plain.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Hello", plain.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // The same identifier replaces its notification; a test push (TEST_<device id>) never does.
        assertTrue(handle(payload("\"alert\":\"Hello again\"", "\"i\":\"plain\"")));
        // The second "plain" push replaced the first, so one notification remains.
        assertEquals(1, notificationManager().size());
        String test = payload("\"alert\":\"Test\"", "\"i\":\"test_" + deviceId + "\"");
        assertTrue(handle(test));
        // The clock moves one second between the two identical test pushes; the count of 3 shows
        // both were posted next to "plain".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(handle(test));
        assertEquals(3, notificationManager().size());

        // A button that can't be read is dropped, the others are kept in order.
        assertTrue(handle(payload("\"alert\":\"Pick\",\"buttons\":[{\"identifier\":\"b1\",\"action\":\"url\"},"
                + "{\"identifier\":\"b2\",\"text\":\"Yes\",\"action\":\"parameters\",\"parameters\":{\"k\":\"v\"}},"
                + "{\"identifier\":\"b3\",\"text\":\"No\",\"action\":\"dismiss\"}]", "\"i\":\"buttons\"")));
        // b1 has no "text" and is dropped; b2 and b3 remain, in that order.
        Notification.Action[] actions = notificationManager().getNotification("buttons", "buttons".hashCode()).actions;
        assertEquals(2, actions.length);
        assertEquals("Yes", actions[0].title.toString());
        assertEquals("No", actions[1].title.toString());

        // Silent ("fa_silence" true, any case): nothing is posted; the app's listener gets the
        // data, the default handler (which would launch the app) does not.
        String silent = payload("\"alert\":\"\"", "\"i\":\"silent\",\"c\":[{\"k\":\"fa_silence\",\"v\":\"TRUE\"},{\"k\":\"sync\",\"v\":\"1\"}]");
        assertTrue(handle(silent));
        assertNull(shadowOf(app()).getNextStartedActivity());
        List<Map<String, String>> received = new ArrayList<>();
        // The listener is set after the first silent push, so received holds only the second one's
        // data, flattened from the "c" entries into a map.
        DorbeVex.setListener(new RecordingListener(received));
        assertTrue(handle(silent));
        assertEquals("1", received.get(0).get("sync"));
        assertNull(notificationManager().getNotification("silent", "silent".hashCode()));
        // "yes" does not count as true for "fa_silence", so "loud" is posted.
        assertTrue(handle(payload("\"alert\":\"Loud\"", "\"i\":\"loud\",\"c\":[{\"k\":\"fa_silence\",\"v\":\"yes\"}]")));
        assertNotNull(notificationManager().getNotification("loud", "loud".hashCode()));

        // An FA block without an identifier is still posted, under no tag.
        assertTrue(handle(payload("\"alert\":\"No id\"", "\"dlu\":\"nssf://news\"")));
        // With no "i", the notification is found under a null tag with id "null".hashCode().
        assertNotNull(notificationManager().getNotification(null, "null".hashCode()));

        // Not the SDK's: no FA block, or no JSON at all.
        int posted = notificationManager().size();
        // handle returns false when "aps" has no FA block and when the text is not JSON.
        assertFalse(handle("{\"aps\":{\"alert\":\"Other\",\"other\":{}}}"));
        assertFalse(handle("not json"));
        assertEquals(posted, notificationManager().size());
        // The listener holds only the one silent push's data; the pushes posted after it was set
        // added nothing to received.
        assertEquals(1, received.size());
    }

    /** The SDK's payload: an "aps" object with its fields and the SDK's "FA" block. */
    static String payload(String aps, String fa) {
        // Both arguments are raw JSON members without braces, and aps must not be empty because a
        // comma follows it. For example, payload("\"alert\":\"Hi\"", "\"i\":\"x\"") gives
        // {"aps":{"alert":"Hi","other":{"FA":{"i":"x"}}}}.
        return "{\"aps\":{" + aps + ",\"other\":{\"FA\":{" + fa + "}}}}";
    }

    static Intent message(String payload) {
        // The payload travels as the "message" extra, the same key handle puts in its
        // RemoteMessage bundle.
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", payload);
    }

    private static boolean handle(String payload) {
        Bundle data = new Bundle();
        data.putString("message", payload);
        boolean handled = AnalyticsSdk.handlePushMessage(app(), new RemoteMessage(data));
        // Idling the main looper runs what the handler posted to it, so the notification is in
        // place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /**
     * Starts the messaging service as the system does for a message or a new token, and waits
     * (bounded) for its background thread to finish the intent.
     */
    static void deliver(Intent intent) throws Exception {
        // startCommand hands the intent to the service, which queues the work on its executor.
        NSSFFirebaseMessagingService service = Robolectric.buildService(NSSFFirebaseMessagingService.class, intent)
                .create().startCommand(0, 1).get();
        // FirebaseMessagingService has no accessor for its executor, so the field is read by
        // reflection.
        Field field = FirebaseMessagingService.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(service);
        // Shutdown lets the queued work finish but accepts no more. If awaitTermination times out
        // after 20 seconds it returns false and the test fails.
        executor.shutdown();
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps: sends a notification's PendingIntent to the receiver it names. */
    static void tap(PendingIntent pendingIntent) throws Exception {
        pendingIntent.send();
        // send only queues the broadcast; AppHost.deliverBroadcasts hands it to the receiver, and
        // the idle runs whatever the receiver posted.
        AppHost.deliverBroadcasts();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The ids of the inbox's entries, oldest first. */
    static List<String> inboxIds() {
        List<String> ids = new ArrayList<>();
        // Reads the SDK's inbox table directly, ordered by added_time; try-with-resources closes
        // the cursor.
        try (Cursor cursor = SdkHub.getCampaignStore().getDbHelper().getReadableDatabase()
                .rawQuery("SELECT id FROM fa_push_message ORDER BY added_time", null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /** An inbox entry's state (0 read, -1 unread), null when there is no such entry. */
    static Integer inboxState(String id) {
        try (Cursor cursor = SdkHub.getCampaignStore().getDbHelper().getReadableDatabase()
                .rawQuery("SELECT state FROM fa_push_message WHERE id = ?", new String[]{id})) {
            // A missing row gives a boxed null, which is why callers compare with Integer.valueOf.
            return cursor.moveToNext() ? cursor.getInt(0) : null;
        }
    }

    private static String loggedDetails(String name) {
        // Returns the details of the first log row with this name, or null if there is none.
        try (Cursor cursor = SdkHub.getCampaignStore().getDbHelper().getReadableDatabase()
                .rawQuery("SELECT log_details FROM logs WHERE log_name = ?", new String[]{name})) {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        }
    }

    /**
     * Builds an activity in the launcher's package with the given class name; resolvePackageName
     * is set to the same package.
     */
    private static ResolveInfo resolveInfo(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.adw.launcher";
        info.activityInfo.name = name;
        info.resolvePackageName = "org.adw.launcher";
        return info;
    }

    /** The count in the last badge update the launcher was sent. */
    private static int lastBadgeSent() {
        // All recorded broadcasts are scanned and the last matching one is kept; it must be
        // addressed to the launcher's package.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent last = null;
        for (Intent intent : sent) {
            if ("org.adw.launcher.counter.SEND".equals(intent.getAction())) {
                last = intent;
            }
        }
        assertEquals("org.adw.launcher", last.getPackage());
        // -1 is returned when the intent has no COUNT extra.
        return last.getIntExtra("COUNT", -1);
    }

    /**
     * Copies each notification data map into the shared list so the list holds its own map; the
     * other callbacks do nothing.
     */
    private static final class RecordingListener implements SdkListener {
        private final List<Map<String, String>> data;

        RecordingListener(List<Map<String, String>> data) {
            this.data = data;
        }

        @Override
        public void onNotificationBuild(Context context, NotificationCompat.Builder notification, AnalyticsSdk.Message userInfo) {
        }

        @Override
        public void onCustomEvent(Context context, String eventName, Map<String, String> parameters) {
        }

        @Override
        public void onNotificationData(Context context, Map<String, String> userInfo) {
            data.add(new HashMap<>(userInfo));
        }

        @Override
        public void onCampaignEvent(Context context, String eventName, Map<String, String> parameters) {
        }
    }
}
