/*
 * Checks at runtime how the host app integrates the SDK and shows the result in an alert dialog.
 * showIntegrationDialog builds an HTML report from several probes: the FAID from manifest
 * meta-data or a string resource, the two location permissions, the manifest's declared services,
 * receivers and activities matched by full class name against the names cached in the static
 * block, optional tracker linkage found through reflection, and the crash-test flag kept by
 * DeviceInfo. The dialog has one button that throws on purpose and one that relaunches the app's
 * launch activity.
 */
package com.dorbevex.android.internal.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.activities.DeviceIdActivity;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;
import com.dorbevex.android.internal.activities.FaWebViewActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.service.CampaignService;
import com.dorbevex.android.internal.service.NetworkStateService;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.service.StorageService;

public class InstallationChecker {
    /**
     * Cached once per class load, so each manifest comparison below is a plain string equality.
     */
    private static final String campaignForegroundService;
    private static final String campaignBackgroundService;
    private static final String requestForegroundService;
    private static final String requestBackgroundService;
    private static final String storageService;
    private static final String networkStateService;
    private static final String faSdkReceiver;
    private static final String inAppTemplateActivity;
    private static final String inAppUrlActivity;
    private static final String faWebViewActivity;
    private static final String dialogActivity;
    private static final String deviceIdActivity;
    private static final String faSdkValidatorActivity;

    /**
     * Writes the crash-test flag through DeviceInfo; the report's Crash Test section reads it back
     * through isDebugEnabled.
     */
    public static void setDebugEnabled(boolean debugEnabled) {
        DeviceInfo.setCrashTest(debugEnabled);
    }

    public static boolean isDebugEnabled() {
        return DeviceInfo.isCrashTestEnabled();
    }

    static {
        // getName is used rather than getSimpleName because manifest names are compared whole, so
        // a nested class such as CampaignService.Foreground becomes
        // "...service.CampaignService$Foreground".
        campaignForegroundService = CampaignService.Foreground.class.getName();
        campaignBackgroundService = CampaignService.Background.class.getName();
        requestForegroundService = RequestService.Foreground.class.getName();
        requestBackgroundService = RequestService.Background.class.getName();
        storageService = StorageService.class.getName();
        networkStateService = NetworkStateService.class.getName();
        faSdkReceiver = FaSdkReceiver.class.getName();
        inAppTemplateActivity = InAppTemplateActivity.class.getName();
        inAppUrlActivity = InAppUrlActivity.class.getName();
        faWebViewActivity = FaWebViewActivity.class.getName();
        dialogActivity = DialogActivity.class.getName();
        deviceIdActivity = DeviceIdActivity.class.getName();
        faSdkValidatorActivity = FaSDKValidatorActivity.class.getName();
    }

    /**
     * The report is built synchronously before the dialog is created, so every package-manager and
     * reflection probe runs on the caller's thread; the dialog itself needs the Activity, while
     * the probes use its application context.
     */
    public static void showIntegrationDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("FA SDK Integration Check");
        builder.setMessage(buildIntegrationReport(activity));
        // Throws an unchecked exception from the click handler on purpose, crashing the app so the
        // crash path can be exercised; nothing here catches it.
        builder.setPositiveButton("Test Crash", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                throw new RuntimeException("com.example.crash_test");
            }
        });
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, and OK then only closes the dialog.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                if (intent != null) {
                    // Together these restart the app's launch activity in a fresh task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }
            }
        });
        builder.create().show();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity; any failure to
     * start, such as an undeclared validator activity, is swallowed and nothing happens.
     */
    public static void launchValidatorActivity(Context context) {
        try {
            Intent faSdkValidatorIntent = new Intent(context, FaSDKValidatorActivity.class);
            faSdkValidatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(faSdkValidatorIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Each probe is evaluated once up front, then the HTML is assembled section by section;
     * required items that fail get one mark, while optional ones (fine location, Tune, crash test)
     * get a softer warning mark instead. For example, an app holding only coarse location shows a
     * check for coarse and a warning plus the geofencing note for fine.
     */
    private static Spanned buildIntegrationReport(Activity activity) {
        boolean isFaidSet;
        boolean isCoarseLocationAuthorized;
        boolean isFineLocationAuthorized;
        boolean areServicesDeclared;
        boolean areReceiversDeclared;
        boolean areActivitiesDeclared;
        boolean isTuneActive;
        boolean isCrashDetected;
        Context context = activity.getApplicationContext();
        // Only null counts as unset; any other value readFaId returns is reported as defined.
        if (readFaId(context) == null) {
            isFaidSet = false;
        } else {
            isFaidSet = true;
        }
        isCoarseLocationAuthorized = PermissionChecker.hasCoarseLocationPermission(context);
        isFineLocationAuthorized = PermissionChecker.hasFineLocationPermission(context);
        areServicesDeclared = areServicesDeclared(context);
        areReceiversDeclared = areReceiversDeclared(context);
        areActivitiesDeclared = areActivitiesDeclared(context);
        // Either tracker variant is enough; the MobileAppTracker check runs first and Tune is
        // tried only when it returns false.
        isTuneActive = isMobileAppTrackerConfigured() || isTuneConfigured();
        StringBuilder report = new StringBuilder();
        report.append("<b>Configuration</b>");
        report.append("<br/>");
        report.append(isFaidSet ? "✅" : "❎");
        report.append(" FAID is defined");
        report.append("<br/>");
        report.append("<br/>");
        report.append("<b>Manifest</b>");
        report.append("<br/>");
        report.append(isCoarseLocationAuthorized ? "✅" : "❎");
        report.append(" Coarse location permission");
        report.append("<br/>");
        report.append(isFineLocationAuthorized ? "✅" : "❕");
        report.append(" Fine location permission");
        if (!isFineLocationAuthorized) {
            report.append(" (geofencing features won't work)");
        }
        report.append("<br/>");
        report.append(areServicesDeclared ? "✅" : "❎");
        report.append(" SDK services are all declared");
        report.append("<br/>");
        report.append(areReceiversDeclared ? "✅" : "❎");
        report.append(" SDK receivers are all declared");
        report.append("<br/>");
        report.append(areActivitiesDeclared ? "✅" : "❎");
        report.append(" SDK activities are all declared");
        report.append("<br/>");
        report.append("<br/>");
        report.append("<b>Tune SDK </b>");
        report.append("<br/>");
        String status;
        if (isTuneActive) {
            report.append("✅");
            status = "  Tune SDK correctly set up";
        } else {
            report.append("❕");
            status = " Tune SDK absent or not correctly set up (optional)";
        }
        report.append(status);
        report.append("<br/>");
        report.append("<br/>");
        // The Crash Test section reflects the DeviceInfo crash-test flag set through
        // setDebugEnabled.
        isCrashDetected = isDebugEnabled();
        report.append("<br/>");
        report.append("<b>Crash Test </b>");
        report.append("<br/>");
        if (isCrashDetected) {
            report.append("✅");
            status = " Crash detected";
        } else {
            report.append("❕");
            status = "No crash detected";
        }
        report.append(status);
        report.append("<br/>");
        report.append("<br/>");
        report.append("<b>Fa Device ID</b>");
        report.append("<br/>");
        report.append(DorbeVex.getDeviceId());
        // The two-argument fromHtml exists only from API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Html.fromHtml(report.toString());
        }
        // FROM_HTML_MODE_LEGACY separates block elements with blank lines, matching what the
        // one-argument form produced before API 24.
        return Html.fromHtml(report.toString(), Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Reflection keeps the tracker library optional: if the class, getInstance or getUserId is
     * absent, or a call throws, the exception is printed and the check returns false. getInstance
     * is static, so it is invoked with a null receiver.
     */
    private static boolean isMobileAppTrackerConfigured() {
        try {
            Class trackerClass = Class.forName("com.mobileapptracker.MobileAppTracker");
            Object tracker = trackerClass.getDeclaredMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
            String trackerUserId = trackerClass.getMethod("getUserId", new Class[0]).invoke(tracker, new Object[0]).toString();
            String campaignId = DorbeVex.getCurrentCampaign();
            // Linkage means the current campaign id equals the tracker's user id ignoring case, so
            // "ABC" matches "abc"; no current campaign means not linked.
            if (campaignId == null) {
                return false;
            }
            return campaignId.equalsIgnoreCase(trackerUserId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * All six service names must appear; a manifest declaring only five, or an unknown package
     * name, yields false. Other services are ignored, and every service name seen is logged at
     * debug level.
     */
    private static boolean areServicesDeclared(Context context) {
        boolean foundCampaignForeground = false;
        boolean foundRequestForeground = false;
        boolean foundRequestBackground = false;
        boolean foundStorage = false;
        boolean foundCampaignBackground = false;
        boolean foundNetworkState = false;
        try {
            // Without GET_SERVICES, the services array is null.
            ServiceInfo[] servicesInfos = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            // No services declared at all
            if (servicesInfos == null) {
                return false;
            }
            int length = servicesInfos.length;
            // Each declared service is tested against the six names; a name sets at most one flag
            // since the six class names differ.
            int i = 0;
            while (i < length) {
                ServiceInfo serviceInfo = servicesInfos[i];
                String serviceName = serviceInfo.name;
                if (serviceName.equals(campaignBackgroundService)) {
                    foundCampaignBackground = true;
                } else if (serviceName.equals(campaignForegroundService)) {
                    foundCampaignForeground = true;
                } else if (serviceName.equals(requestBackgroundService)) {
                    foundRequestBackground = true;
                } else if (serviceName.equals(requestForegroundService)) {
                    foundRequestForeground = true;
                } else if (serviceName.equals(storageService)) {
                    foundStorage = true;
                } else if (serviceName.equals(networkStateService)) {
                    foundNetworkState = true;
                }
                Logger.debug("InstallationChecker", "SERVICE: " + serviceName);
                i++;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (foundCampaignForeground && foundCampaignBackground && foundRequestForeground && foundRequestBackground && foundStorage && foundNetworkState) {
            return true;
        }
        return false;
    }

    /**
     * Same reflective pattern as the MobileAppTracker check, with a second chance: if the user id
     * does not match the current campaign, Tune's Android id is compared the same case-insensitive
     * way.
     */
    private static boolean isTuneConfigured() {
        try {
            Class tuneClass = Class.forName("com.tune.Tune");
            Object tune = tuneClass.getDeclaredMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
            // A null user id makes toString throw, which lands in the catch and returns false; the
            // same holds for a null Android id below.
            String tuneUserId = tuneClass.getMethod("getUserId", new Class[0]).invoke(tune, new Object[0]).toString();
            String campaignId = DorbeVex.getCurrentCampaign();
            if (campaignId == null) {
                return false;
            }
            if (campaignId.equalsIgnoreCase(tuneUserId)) {
                return true;
            }
            return campaignId.equalsIgnoreCase(tuneClass.getMethod("getAndroidId", new Class[0]).invoke(tune, new Object[0]).toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike the service and activity checks, one receiver suffices: the loop returns true at the
     * first receiver whose name matches FaSdkReceiver.
     */
    private static boolean areReceiversDeclared(Context context) {
        try {
            ActivityInfo[] receiversList = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            // No receivers declared at all
            if (receiversList == null) {
                return false;
            }
            int length = receiversList.length;
            for (int i = 0; i < length; i++) {
                if (receiversList[i].name.equals(faSdkReceiver)) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Requires all six SDK activities by exact name, mirroring the service check; a missing
     * package leaves every flag false and so yields false.
     */
    private static boolean areActivitiesDeclared(Context context) {
        boolean foundInappTemplateActivity = false;
        boolean foundInappUrlActivity = false;
        boolean foundFaWebViewActivity = false;
        boolean foundDialogActivity = false;
        boolean foundDeviceIdActivity = false;
        boolean foundFaSdkValidatorActivity = false;
        try {
            ActivityInfo[] activitiesInfos = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            int length = activitiesInfos.length;
            int i = 0;
            while (i < length) {
                String activityName = activitiesInfos[i].name;
                if (activityName.equals(inAppTemplateActivity)) {
                    foundInappTemplateActivity = true;
                } else if (activityName.equals(inAppUrlActivity)) {
                    foundInappUrlActivity = true;
                } else if (activityName.equals(faWebViewActivity)) {
                    foundFaWebViewActivity = true;
                } else if (activityName.equals(dialogActivity)) {
                    foundDialogActivity = true;
                } else if (activityName.equals(deviceIdActivity)) {
                    foundDeviceIdActivity = true;
                } else if (activityName.equals(faSdkValidatorActivity)) {
                    foundFaSdkValidatorActivity = true;
                }
                i++;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (foundInappTemplateActivity && foundInappUrlActivity && foundFaWebViewActivity && foundDialogActivity && foundDeviceIdActivity && foundFaSdkValidatorActivity) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the FAID in two places, manifest meta-data first and a string resource named faid
     * second, returning the first non-null value.
     */
    private static String readFaId(Context context) {
        String faId = null;
        try {
            // Null metaData throws and is caught, which falls through to the resource lookup.
            faId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("FAID");
        } catch (Exception e) {
        }
        // A meta-data value wins even when a faid string resource also exists.
        if (faId != null) {
            return faId;
        }
        try {
            // getIdentifier returns 0 for a missing resource and getString(0) then throws
            // Resources.NotFoundException, caught below, so the warning is logged only when both
            // sources are missing.
            return context.getString(context.getResources().getIdentifier("faid", "string", context.getPackageName()));
        } catch (Exception e2) {
            Logger.warn(DorbeVex.class.getSimpleName(), "Please insert this line in your manifest inside application tag : ".concat("  <meta-data android:name=\"FAID\" android:value=\"FAID VALUE\" />"));
            return null;
        }
    }
}
