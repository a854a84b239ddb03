/*
 * Shows the SDK integration check dialog from InstallationChecker when created, then turns that
 * checker's debug mode off and logs the start.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Logger;

/**
 * Runs the SDK integration check when started.
 */
public class FaSDKValidatorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(50, 50, 50, 50);
        container.setGravity(Gravity.CENTER);

        InstallationChecker.showIntegrationDialog(this);
        // Switched off only after the dialog call has returned.
        InstallationChecker.setDebugEnabled(false);
        Logger.log("IN_APP_CAMPAIGN","FaSDKValidatorActivity #onCreate");
    }
}
