/*
 * Opens the host app when a notification or campaign action arrives and no custom listener takes
 * over. onCustomEvent sends a non-blank deep link to startUrlIntent as an ACTION_VIEW intent, and
 * anything else to launchApp, which starts the package's own launch activity. onNotificationData
 * and onCampaignEvent always use launchApp. Every path calls DorbeVex.init with the application
 * context first, and copies customParams into the intent as string extras.
 */
package com.dorbevex.android.internal.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.SdkListener;

import java.util.Map;

public class DefaultActionHandler implements SdkListener {

    /**
     * If the package has no launch intent, nothing is started. customParams is iterated without a
     * null check.
     */
    private void launchApp(Context context, Map<String, String> customParams){
        DorbeVex.init(context.getApplicationContext());
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (intent != null) {
            for(Map.Entry<String, String> entry: customParams.entrySet()){
                intent.putExtra(entry.getKey(), entry.getValue());
            }

            // NEW_TASK is required because the context may not be an Activity. CLEAR_TOP brings an
            // existing instance forward instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
    }

    private void startUrlIntent(Context context, String deepLinkUrl, Map<String, String> customParams){
        try {
            DorbeVex.init(context.getApplicationContext());

            Intent intent = new Intent();
            intent.setData(Uri.parse(deepLinkUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            for (Map.Entry<String, String> entry : customParams.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }

            intent.setAction(Intent.ACTION_VIEW);
            context.startActivity(intent);
        }
        catch (Exception e){
            this.launchApp(context, customParams);
        }
    }

    /**
     * The empty body leaves the builder exactly as the caller configured it.
     */
    @Override
    public void onNotificationBuild(Context context, NotificationCompat.Builder builder, com.talmetec.AnalyticsSdk.Message message) {

    }

    @Override
    public void onCustomEvent(Context context, String deepLinkUrl, Map<String, String> customParams) {

        DorbeVex.init(context.getApplicationContext());

        // A whitespace-only URL such as "  " trims to length 0, so it takes the launchApp branch.
        if(deepLinkUrl != null && deepLinkUrl.trim().length() != 0) {
            this.startUrlIntent(context, deepLinkUrl, customParams);
        }
        else{
            this.launchApp(context, customParams);
        }
    }

    @Override
    public void onNotificationData(Context context, Map<String, String> customParams) {

        DorbeVex.init(context.getApplicationContext());
        launchApp(context, customParams);
    }

    @Override
    public void onCampaignEvent(Context context, String action, Map<String, String> customParams){
        DorbeVex.init(context.getApplicationContext());
        launchApp(context, customParams);
    }

}
