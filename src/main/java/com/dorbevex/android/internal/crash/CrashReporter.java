package com.dorbevex.android.internal.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.service.SendAlarmScheduler;
import com.dorbevex.android.internal.utils.DateFormatter;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.talmetec.AnalyticsSdk;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the crash, then hands it to the previously installed handler unless a frame belongs to
 * the SDK's own packages.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static final String TAG = DorbeVex.class.getName();

    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Context context) {
        this.context = context;
        // Captured at construction. Creating this after it has itself become the default handler
        // would make it forward to itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Find and return the process name.
     *
     * @return The process name or "" if it's not found.
     */
    private String getProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns "" when the service is unavailable or no process entry has this pid.
        if (manager == null) {
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return "";
    }

    /**
     * Report a crash to the server
     */
    private void reportCrash(Throwable throwable) {
        // JSON errors are logged and swallowed, so uncaughtException still goes on to the
        // default-handler step.
        try {
            JSONObject crashReport = buildCrashReport(throwable);
            SdkHub.getLogManager().logEventWithJson(LogEntry.LogType.SYSTEM, "FALogNameCrash", crashReport);
            // Sends the logs right away and schedules the send service.
            if (!AnalyticsSdk.isOptedIn()) {
                return;
            }
            SdkHub.getLogManager().endSession();
            SendAlarmScheduler.scheduleSend(context);
        } catch (JSONException e) {
            Logger.logException(TAG, "Cannot parse crash information", e);
        }
    }

    /**
     * Get the current timestamp.
     *
     * @return the current timestamp
     */
    private String getTimestamp() {
        return DateFormatter.format(new Date());
    }

    /**
     * Build a crash report in JSON
     *
     * @param throwable The exception where the crash happened
     * @return The JSON object of the report
     */
    private JSONObject buildCrashReport(Throwable throwable) throws JSONException {
        DeviceInfo deviceInfo = DeviceInfo.INSTANCE;
        JSONObject crash = new JSONObject();

        JSONObject report = new JSONObject();
        report.put("type", "standard");
        report.put("process_name", getProcessName());
        report.put("timestamp", getTimestamp());
        crash.put("report", report);

        JSONObject error = new JSONObject();
        error.put("diagnosis", getDiagnosis(throwable));
        JSONObject typeObj = new JSONObject();
        typeObj.put("type", throwable.getClass().getName());
        error.put("error", typeObj);
        crash.put("crash", error);

        JSONObject system = new JSONObject();
        // The report key is "jailbroken", but the value is DeviceInfo.isRooted().
        system.put("jailbroken", DeviceInfo.isRooted());
        system.put("process_name", getProcessName());
        system.put("memory", getMemoryInfo());
        system.put("system_name", "Android");
        system.put("process_id", android.os.Process.myPid());
        system.put("machine", Build.DEVICE);
        system.put("os_version", Build.VERSION.RELEASE);
        system.put("model", Build.MODEL);
        String arch;
        // SUPPORTED_ABIS exists only from Lollipop (API 21); earlier releases use CPU_ABI. Index 0
        // is the device's preferred ABI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            arch = android.os.Build.CPU_ABI;
        } else {
            arch = android.os.Build.SUPPORTED_ABIS[0];
        }
        system.put("cpu_arch", arch);
        system.put("kernel_version", Build.DISPLAY);
        system.put("boot_time", getBootTime());
        crash.put("system", system);

        return crash;
    }

    /**
     * Retrieve the diagnosis / stacktrace
     *
     * @param throwable The exception where the crash happened
     * @return The diagnosis / stacktrace
     */
    private String getDiagnosis(Throwable throwable) {
        // A null message is written as the text "null" in the string.
        return throwable.getMessage() + " - " + Log.getStackTraceString(throwable);
    }

    /**
     * Retrieve memory information from the runtime
     *
     * @return The JSON object containing memory information
     */
    private JSONObject getMemoryInfo() throws JSONException {
        Runtime runtime = Runtime.getRuntime();
        JSONObject memory = new JSONObject();
        memory.put("free", runtime.freeMemory());
        // The runtime's total memory is sent as the usable value.
        memory.put("usable", runtime.totalMemory());
        // This is the maximum memory the runtime can use.
        memory.put("size", runtime.maxMemory());
        return memory;
    }

    /**
     * Retrieve boot time from the device
     *
     * @return The boot time as a string
     */
    private String getBootTime() {
        // Boot time is wall clock minus the time elapsed since boot. For example, 10:00:00 with
        // 3,600,000 ms elapsed gives 09:00:00. Changing the wall clock shifts the result.
        return DateFormatter.format(new Date(TimeUtils.currentTimeMillis() - android.os.SystemClock.elapsedRealtime()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.logException(TAG, "New crash detected", throwable);
        // A message containing the crash-test marker turns on debug mode before the report is
        // built.
        if (throwable.getMessage() != null && throwable.getMessage()
                .contains("com.followanalytics.crash_test")) {
            InstallationChecker.setDebugEnabled(true);
        }
        reportCrash(throwable);

        boolean sdkCrash = false;
        if (throwable.getStackTrace() != null) {
            // One frame from com.dorbevex.android or com.followanalytics is enough to mark the
            // crash as the SDK's own.
            for (StackTraceElement element : throwable.getStackTrace()) {
                if (element.getClassName() != null && (
                        element.getClassName().startsWith("com.dorbevex.android")
                        || element.getClassName().startsWith("com.followanalytics"))) {
                    sdkCrash = true;
                }
            }
        }
        // Crashes marked as the SDK's own, and crashes with no previous handler, stop here.
        if (!sdkCrash && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
