package org.valvilia.mynssf;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.JobIntentService;

import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.utils.TimeUtils;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Stream;

/**
 * Does the host's part of running the app under Robolectric: a device identity, the back end's
 * stand-in (stubs/backend) reached as an HTTP proxy, and the services, jobs and alarms that a
 * device would run. Test classes that use it run with {@link Runner} and
 * {@code @LazyApplication(ON)}, so that the device is set up before the manifest's Application
 * starts.
 */
public final class AppHost {

    /**
     * Runs each test in a new process, as a device would after the app is stopped: the SDK keeps
     * its state in statics, which would otherwise outlive the test's Application.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected AndroidSandbox getSandbox(FrameworkMethod method) {
            try {
                Field manager = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
                manager.setAccessible(true);
                Object sandboxManager = manager.get(this);
                Field sandboxes = sandboxManager.getClass().getDeclaredField("sandboxesByKey");
                sandboxes.setAccessible(true);
                ((Map<?, ?>) sandboxes.get(sandboxManager)).clear();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return super.getSandbox(method);
        }
    }

    private static Process backend;
    private static int broadcastsSeen;
    private static int backendPort;
    private static Path backendData;

    private AppHost() {
    }

    /**
     * The device's identity, which Robolectric leaves unset, and its wall clock (Robolectric's
     * starts in 1970; tests move it with ShadowSystemClock.advanceBy); then the Application starts.
     */
    public static Application startApplication() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as a launcher does: the Application from the manifest, then MainActivity. */
    public static ActivityController<MainActivity> launch() {
        startApplication();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Starts the back end's stand-in on 127.0.0.1 with a copy of the test data folder (once per
     * JVM), and points the started SDK at it: plain HTTP, through it as the proxy.
     */
    public static void useBackend() throws IOException {
        if (backend == null) {
            backendData = Files.createTempDirectory("backend");
            Path source = Paths.get("src/test/resources/backend");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path target = backendData.resolve(source.relativize(file).toString());
                    if (Files.isDirectory(file)) Files.createDirectories(target);
                    else Files.copy(file, target);
                }
            }
            backend = new ProcessBuilder("python3", "stubs/backend/server.py", "--port", "0",
                    "--data", backendData.toString())
                    .redirectError(new File("target/backend.log")).start();
            String line = new BufferedReader(new InputStreamReader(backend.getInputStream(), StandardCharsets.UTF_8)).readLine();
            backendPort = Integer.parseInt(line.replace("LISTENING", "").trim());
            Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backendPort));
        RuntimeEnvironment.getApplication().getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE)
                .edit().putString("com.dorbevex.prefs.key_protocol", "http").commit();
        UrlManager.getInstance().loadConfig();
    }

    /** The folder the back end's stand-in reads its apps, campaigns and tokens from. */
    public static Path backendData() {
        return backendData;
    }

    /**
     * Has the back end's stand-in serve these campaigns to the app, from
     * src/test/resources/campaigns (the stand-in reads its data folder at each request).
     */
    public static void serveCampaigns(String... names) throws IOException {
        Path campaigns = Files.createDirectories(backendData.resolve("campaigns/mynssf-app-key"));
        for (String name : names) {
            Files.copy(Paths.get("src/test/resources/campaigns", name), campaigns.resolve(name));
        }
    }

    /** Everything the back end's stand-in holds, as JSON. */
    public static String backendState() throws IOException {
        try (Scanner scanner = new Scanner(new URL("http://127.0.0.1:" + backendPort + "/_state").openStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** The custom events the SDK stored in its database, as "name=details", oldest first. */
    public static List<String> storedEvents() {
        List<String> events = new ArrayList<>();
        try (Cursor cursor = SdkHub.getCampaignStore().getDbHelper().getReadableDatabase().query("logs",
                new String[]{"log_name", "log_details"}, "log_type = 2", null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                events.add(cursor.getString(0) + "=" + cursor.getString(1));
            }
        }
        return events;
    }

    /**
     * Runs what the app handed to the system until nothing is left: the main looper's messages,
     * the services it started and the work it enqueued for its job services.
     *
     * @return how many services and jobs ran
     */
    public static int runPendingWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int ran = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverBroadcasts();
            Intent work;
            synchronized (ShadowJobIntentService.enqueued) {
                work = ShadowJobIntentService.enqueued.poll();
            }
            if (work == null) {
                work = shadowOf(app).getNextStartedService();
            }
            if (work == null) {
                return ran;
            }
            runService(work);
            ran++;
        }
    }

    /**
     * Robolectric, given the resources APK, registers none of the manifest's receivers; this hands
     * each broadcast sent since last time to a new instance of the manifest receiver it names
     * (an alarm's, a notification's) or whose filter it matches, as a device does.
     */
    public static void deliverBroadcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        while (broadcastsSeen < sent.size()) {
            Intent intent = sent.get(broadcastsSeen++);
            List<String> receivers = new ArrayList<>();
            if (intent.getComponent() != null) {
                receivers.add(intent.getComponent().getClassName());
            } else {
                for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                    receivers.add(receiver.activityInfo.name);
                }
            }
            for (String receiver : receivers) {
                ((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(app, new Intent(intent));
            }
        }
    }

    private static void runService(Intent started) throws Exception {
        // The system hands the intent over in a Parcel, as to another process.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent work = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        Class<?> type = Class.forName(work.getComponent().getClassName());
        work.setExtrasClassLoader(type.getClassLoader());
        Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), work).create().get();
        Method handler = JobIntentService.class.isAssignableFrom(type)
                ? JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class)
                : IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handler.setAccessible(true);
        handler.invoke(service, work);
    }

    /** Fires the alarms the app has set, as if their time had come, then runs what they started. */
    public static void fireAlarms() throws Exception {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
            alarm.operation.send();
        }
        runPendingWork();
    }

    /** Moves the clock on and fires the alarms that came due, then runs what they started. */
    public static void passTime(Duration duration) throws Exception {
        ShadowSystemClock.advanceBy(duration);
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm due;
        while ((due = shadowOf(alarmManager).peekNextScheduledAlarm()) != null
                && due.triggerAtTime <= TimeUtils.currentTimeMillis()) {
            alarmManager.cancel(due.operation);
            due.operation.send();
            runPendingWork();
        }
        runPendingWork();
    }
}
