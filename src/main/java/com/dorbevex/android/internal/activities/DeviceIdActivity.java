/*
 * Builds a screen in code that shows the device id and offers three actions: register the device
 * as a test device, copy or share the id, and relaunch the app. The register button starts a
 * RegisterTask, which calls ApiRequests.registerTestDevice off the main thread. When it finishes,
 * it writes a success or error message into messageView and dismisses the progress dialog. The id
 * sent for registration is parsed from the launching intent's data URI, while the id that is
 * displayed, copied or shared comes from DeviceInfo.getDeviceId(). Cancelling the dialog or
 * destroying the activity cancels the running task.
 */
package com.dorbevex.android.internal.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.network.ApiRequests;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity displaying the device id and allowing the user to register it.
 */
@SuppressLint("setText")
public class DeviceIdActivity extends Activity implements DialogInterface.OnCancelListener {
    /**
     * Status line that RegisterTask writes into; it is created in onCreate, before any task can
     * start.
     */
    private TextView messageView;
    /**
     * Set in onCreate: "" when the intent carries no data, and left null when parsing the URI
     * throws. The register button rejects both.
     */
    private String deviceId;
    /**
     * A new dialog is created on each register click and dismissed in onRegistrationComplete.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until the first register click; each click replaces it, so onCancel and onDestroy
     * cancel only the most recent task.
     */
    private RegisterTask registerTask;


    /**
     * Registers the device id as a test device and shows the result.
     */
    private class RegisterTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs on a background thread; params[0] is the deviceId passed to execute.
            return requestRegistration(params);
        }

        protected JSONObject requestRegistration(String... params) {
            return ApiRequests.registerTestDevice(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject responseBody) {
            // AsyncTask skips onPostExecute for a task cancelled with cancel(true), so a cancelled
            // registration leaves messageView unchanged.
            onRegistrationComplete(responseBody);
        }

        protected void onRegistrationComplete(JSONObject responseBody) {
            super.onPostExecute(responseBody);
            // A null result is reported as a connection failure rather than as a server error.
            if (responseBody != null) {
                showRegistrationResult(responseBody);
            } else {
                messageView.setTextColor(Color.RED);
                messageView.setText("Could not connect to the server to register the device. Check your connection and try again");
            }
            // Runs after both branches, so the dialog closes whatever the outcome.
            progressDialog.dismiss();
        }
    }



    /**
     * Display registration result
     * @param responseBody response body containing registration result
     */
    private void showRegistrationResult(JSONObject responseBody) {

        //Successful registration
        if (responseBody.optBoolean("success", false)) {
            // A missing "success" flag counts as failure because optBoolean falls back to false.
            try {
                // The name is read from result.device.name; if any level is missing, getJSONObject
                // or getString throws and the generic success text is shown instead.
                messageView.setText("Your device is successfully registered under the name: \n\n "
                        + responseBody.getJSONObject("result").getJSONObject("device").getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
                messageView.setText("Your device is successfully registered !");
            }
        } else {
            //Handle the error responseBody
            messageView.setTextColor(Color.RED);
            // An errorId of 3 shows the server's error_message as is; any other code, or a missing
            // one (which reads as 0), gets a prefix. optString yields "" when the message is
            // absent.
            if (responseBody.optInt("errorId", 0) == 3) {
                messageView.setText(responseBody.optString("error_message"));
            } else {
                messageView.setText(" An error occurred when registering your device id :" + responseBody.optString("error_message"));
            }
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // registerTask is set right after this listener is attached in the click handler, so it
        // exists whenever the dialog can be cancelled.
        registerTask.cancel(true);
    }

    @Override
    protected void onDestroy() {
        // A registration still running ends with this screen, so it does not touch its views and
        // dialog afterwards.
        if (registerTask != null) {
            registerTask.cancel(true);
        }
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(50, 50, 50, 50);
        root.setGravity(Gravity.CENTER);

        messageView = new TextView(this);
        messageView.setTextSize(18);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.setMargins(0, 100, 0, 100);
        messageView.setLayoutParams(messageParams);
        messageView.setGravity(Gravity.CENTER);


        TextView deviceIdView = new TextView(this);

        deviceIdView.setTextSize(24);
        deviceIdView.setTextColor(Color.parseColor("#f05841"));

        LinearLayout.LayoutParams deviceIdParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        deviceIdParams.setMargins(0, 100, 0, 100);
        deviceIdView.setLayoutParams(deviceIdParams);
        deviceIdView.setGravity(Gravity.CENTER);
        deviceIdView.setText("Device ID : " + "\n\n\n " + DeviceInfo.getDeviceId());
        try {
            // The call is guarded by SDK level, and any failure is ignored, so the text just stays
            // unselectable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                deviceIdView.setTextIsSelectable(true);
            }
        } catch (Exception ignored) {

        }

        try {
            Uri data = this.getIntent().getData();
            // Takes the text before the first '@' in the URI's user info. A URI without user info
            // throws, which is swallowed and leaves deviceId null.
            deviceId = data == null ? "" : data.getUserInfo().split("@")[0];
        } catch (Exception ignored) {
        }


        Button registerButton = new Button(this);
        LinearLayout.LayoutParams registerButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        registerButtonParams.setMargins(0, 100, 0, 100);
        registerButton.setTextSize(20);
        registerButton.setText("Register my device Id");
        registerButton.setLayoutParams(registerButtonParams);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // TextUtils.isEmpty covers both the null and the "" outcomes of parsing.
                if (TextUtils.isEmpty(deviceId)) {
                    Toast.makeText(DeviceIdActivity.this, "Unknown error occurred", Toast.LENGTH_LONG).show();
                } else {
                    // Indeterminate and cancelable, so the back key cancels the dialog and,
                    // through onCancel, the task.
                    progressDialog = ProgressDialog.show(DeviceIdActivity.this, "Device registration", " Waiting", true);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(DeviceIdActivity.this);
                    registerTask = new RegisterTask();
                    registerTask.execute(deviceId);
                }

            }
        });


        Button copyButton = new Button(this);

        copyButton.setTextSize(20);
        // Final so the click listener can read it; the same SDK test picks both the button label
        // and its behaviour, keeping the two in step.
        final int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            copyButton.setText("Copy in clipboard");
        } else {
            copyButton.setText("Send by email");
        }
        LinearLayout.LayoutParams copyButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        copyButtonParams.setMargins(0, 100, 0, 100);
        copyButton.setLayoutParams(copyButtonParams);

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (sdk >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // The device id serves as both the clip label and the clip text.
                        ClipData clip = ClipData.newPlainText(DeviceInfo.getDeviceId(), DeviceInfo.getDeviceId());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(v.getContext(), "Device Id copied", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    share.putExtra(Intent.EXTRA_SUBJECT, "Acme Device ID");
                    share.putExtra(Intent.EXTRA_TEXT, "Your device id is " + DeviceInfo.getDeviceId());
                    DeviceIdActivity.this.startActivity(share);
                }

            }
        });


        Button dismissButton = new Button(this);
        LinearLayout.LayoutParams dismissButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dismissButtonParams.setMargins(0, 100, 0, 100);
        dismissButton.setTextSize(20);
        dismissButton.setText("Dismiss");
        dismissButton.setLayoutParams(dismissButtonParams);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relaunches the app through its launcher intent; CLEAR_TASK clears the current
                // task, so this screen closes as well. Nothing happens when the package has no
                // launch intent.
                PackageManager pm = v.getContext().getPackageManager();
                Intent appStartIntent = pm.getLaunchIntentForPackage(v.getContext().getPackageName());
                if (null != appStartIntent) {
                    appStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appStartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    appStartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    v.getContext().startActivity(appStartIntent);
                }
            }
        });


        // The order of these calls sets the top-to-bottom order on screen.
        root.addView(messageView);
        root.addView(deviceIdView);
        root.addView(registerButton);
        root.addView(copyButton);
        root.addView(dismissButton);
        setContentView(root);


    }
}
