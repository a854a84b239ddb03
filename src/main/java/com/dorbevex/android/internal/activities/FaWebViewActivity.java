/*
 * Full-screen web page viewer. onCreate reads the URL from EXTRA_FA_URL, places a JsWebView under
 * a bold X close button in a white RelativeLayout, and loads the page. Back steps through the web
 * view's history first and closes the activity only when none is left.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dorbevex.android.JsWebView;

public class FaWebViewActivity extends Activity {

    private JsWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before setContentView; the window feature cannot be changed once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Same EXTRA_FA_URL key that InAppUrlActivity.putCampaignExtras writes.
        String url = getIntent().getStringExtra("EXTRA_FA_URL");

        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setBackgroundColor(Color.WHITE);

        webView = new JsWebView(this);
        relativeLayout.addView(webView);

        Button closeButton = new Button(this);
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the button to the right edge. Adding it after the web view draws it on top.
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setTypeface(Typeface.DEFAULT_BOLD);
        closeButton.setText("X");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FaWebViewActivity.this.finish();
            }
        });
        relativeLayout.addView(closeButton);

        setContentView(relativeLayout);

        // Loaded after setContentView, so the web view is already attached when the page starts.
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down presses of the back key are consumed. Returning true stops the default
        // back handling, which would finish at once.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if(webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
