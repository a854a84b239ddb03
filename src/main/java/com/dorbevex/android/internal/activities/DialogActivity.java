/*
 * Shows a stored campaign as an AlertDialog inside an activity and logs its display and dismissal.
 * createIntent stores a database id, which onCreate reads back. onPostResume loads the campaign
 * from CampaignStore and branches on its class. A ClassicCampaign becomes a titled
 * InAppDialogView. An EvaluationCampaign becomes a chain of alerts: positive leads to a rate
 * dialog, negative to a notice dialog. Each dialog overwrites the dialog field, and finish logs,
 * closes the current dialog and ends the activity, which releases the display flag through
 * BaseActivity.
 */
package com.dorbevex.android.internal.activities;

import android.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.database.CampaignStore;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.campaign.ClassicCampaign;
import com.dorbevex.android.internal.campaign.EvaluationCampaign;
import com.dorbevex.android.internal.campaign.button.CampaignButton;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.views.InAppDialogView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DialogActivity extends BaseActivity {

    /**
     * Uses the DorbeVex class name, so log lines from here appear under that SDK class rather than
     * this activity.
     */
    private static final String TAG = DorbeVex.class.getName();
    /**
     * Read from the intent extras in onCreate; it stays 0 when the intent carries no extras.
     */
    private long campaignDatabaseId;
    /**
     * Null until onPostResume finds the campaign; finish logs a dismissal only when it is set.
     */
    private Campaign campaign;
    private CampaignStore campaignStore;
    /**
     * The dialog currently shown. Each show method overwrites it, so finish and onPause act on the
     * latest step of the chain.
     */
    public AlertDialog dialog;
    /**
     * Set from outside through setClickedButton; when present, finish logs the button id against
     * the campaign id.
     */
    private CampaignButton clickedButton = null;

    public static Intent createIntent(Context context, long campaignDatabaseId) {

        Logger.log("IN_APP_CAMPAIGN", "Dialog Activity #getIntent   ");


        Intent intent = new Intent(context, DialogActivity.class);
        // Same key that onCreate reads back with getLong, so the id must be passed as a long.
        intent.putExtra("EXTRA_CAMPAIGN_DATABASE_ID", campaignDatabaseId);

        return intent;
    }

    private void openStore() {
        String appPackageName = getPackageName(); // getPackageName() from Context or Activity
        // Tries the store app's market URI first; if no activity handles it, it falls back to the
        // web page for the same package.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void configureDialog(AlertDialog.Builder builder) {
        // Not cancelable, so a tap outside does not close the dialog; the back key is handled by
        // the listener below instead.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface d, int keyCode, KeyEvent event) {
                // Back dismisses the dialog and finishes the activity. Returning false leaves the
                // key event unconsumed.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    d.dismiss();
                    finish();
                }
                return false;
            }
        });
    }

    private void handleCampaign(Campaign campaign) {
        Logger.log("IN_APP_CAMPAIGN","Dialog Activity #handleCampaign   "+ campaign.getType().name());

        // Any other campaign class matches neither branch, so no dialog is built.
        if (campaign instanceof ClassicCampaign) {
            showHtmlCampaign((ClassicCampaign)campaign);
        } else if (campaign instanceof EvaluationCampaign) {
            showAlertCampaign((EvaluationCampaign)campaign);
        }
    }

    private void showHtmlCampaign(final ClassicCampaign campaign) {
        AlertDialog.Builder builder = createDialogBuilder();

        builder.setTitle(campaign.getTitle());
        builder.setView(new InAppDialogView(this, campaign));

        configureDialog(builder);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * First step of the evaluation flow. Neutral closes the activity; positive logs and opens the
     * rate dialog; negative logs and opens the notice dialog. The follow-up dialog replaces the
     * dialog field while the clicked one closes.
     */
    private void showAlertCampaign(final EvaluationCampaign campaign) {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setTitle(campaign.getGlobalTitle());
        builder.setMessage(campaign.getGlobalContents());
        builder.setNeutralButton(campaign.getGlobalDismiss(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(campaign.getGlobalPos(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameInAppEvaluationPosPressed", campaign.getIdentifier());
                showRateCampaign(campaign);
            }
        });
        builder.setNegativeButton(campaign.getGlobalNeg(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameInAppEvaluationNegPressed", campaign.getIdentifier());
                showNoticeCampaign(campaign);
            }
        });

        configureDialog(builder);

        dialog = builder.create();
        dialog.show();
    }

    private AlertDialog.Builder createDialogBuilder() {
        return new AlertDialog.Builder(this);
    }

    /**
     * Rate step: the positive button logs, opens the store page, then finishes; neutral only
     * finishes.
     */
    private void showRateCampaign(final EvaluationCampaign campaign) {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setTitle(campaign.getPosTitle());
        builder.setMessage(campaign.getPosContents());
        builder.setNeutralButton(campaign.getPosDismiss(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(campaign.getPosRate(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameInAppEvaluationRatePressed", campaign.getIdentifier());
                // The store activity is started from this activity before it finishes.
                openStore();
                finish();
            }
        });

        configureDialog(builder);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Looks up android.R.style.Theme_Holo_Light_Panel by reflection at run time. If the field is
     * absent it throws NoSuchFieldException, which onCreate catches.
     */
    private int getPanelThemeResId() throws IllegalAccessException, NoSuchFieldException {
        @SuppressWarnings("rawtypes")
        Class themeClass = R.style.class;
        @SuppressWarnings("unchecked")
        Field themeField = themeClass.getDeclaredField("Theme_Holo_Light_Panel");
        Integer themeResId = (Integer) themeField.get(null);
        return themeResId;
    }

    /**
     * Notice step: a single neutral button that finishes the activity.
     */
    private void showNoticeCampaign(final EvaluationCampaign campaign) {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setTitle(campaign.getNegTitle());
        builder.setMessage(campaign.getNegContents());
        builder.setNeutralButton(campaign.getNegDismiss(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        configureDialog(builder);

        dialog = builder.create();
        dialog.show();
    }

    public void setClickedButton(CampaignButton clickedButton){
        this.clickedButton = clickedButton;
    }
    /**
     * Logs one dismissal per call. When a clicked button is set, the entry maps the campaign id to
     * the button id. The dialog is dismissed before super.finish so it is not left on the
     * finishing activity.
     */
    @Override
    public void finish() {
        if (clickedButton != null && campaign != null){
            Map<String, Object> attributes = new HashMap<>(1);
            // Example: campaign id c1 with button b2 logs the attribute map {c1: b2}.
            attributes.put(campaign.getIdentifier(), clickedButton.getIdentifier());
            SdkHub.getLogManager().logEventWithAttributes(LogEntry.LogType.AUTOMATIC, "FALogNameInAppDismissed", attributes);
        }else if (campaign != null) {
            SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameInAppDismissed", campaign.getIdentifier());
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        // Fetched before super.onCreate, which then raises the shared display flag in
        // BaseActivity.
        campaignStore = SdkHub.getCampaignStore();
        super.onCreate(bundle);

        try {
            // Applied before any dialog is built. On failure it only logs, and the default theme
            // stays.
            setTheme(getPanelThemeResId());
        } catch (Exception e) {
            Logger.log(TAG, "cannot set app theme",e);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            campaignDatabaseId = extras.getLong("EXTRA_CAMPAIGN_DATABASE_ID");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the dialog when the activity leaves the foreground; onPostResume builds it again
        // on return.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs on every resume. The campaign is reloaded, its dialog rebuilt from the first step,
        // and a display event logged each time.
        campaign = campaignStore.getCampaignById(campaignDatabaseId);

        if (null != campaign) {
            handleCampaign(campaign);
            SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameInAppDisplayed", campaign.getIdentifier());
        } else {
            Logger.warn(TAG, "No campaign for id : " + campaignDatabaseId);
            // With campaign still null, finish logs nothing and just closes the activity.
            finish();
        }
    }
}
