/*
 * Shows one URL, passed in the "requestURL" extra, in a WebView with JavaScript enabled. After
 * each page finishes it sets the action bar title to the page's document domain. Back walks the
 * WebView history before leaving the activity.
 */
package org.valvilia.mynssf;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExternalPageActivity extends Activity {
    private WebView webView;

    @Override
    public void onBackPressed() {
        // A current index of 0 means the first loaded page, so back then closes the activity.
        WebBackForwardList history = webView.copyBackForwardList();
        if (history.getCurrentIndex() > 0) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Applied before setContentView so the inflated layout uses this theme.
        setTheme(android.R.style.Theme_DeviceDefault);
        setContentView(R.layout.activity_external_page);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title stays empty until onPageFinished supplies the page's domain.
        actionBar.setTitle("");
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        webView = findViewById(R.id.externalWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        Bundle extras = getIntent().getExtras();

        // Hardware layer on KitKat and newer, software layer before
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        // Without extras no client is set and nothing is loaded, so the WebView stays blank.
        if (extras != null) {
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The script's return value is the only output, and it arrives in the callback
                    // below as a JSON-encoded string.
                    webView.evaluateJavascript("(function(){ return document.domain; })()", new ValueCallback<String>() {
                        public void setTitleFromDomain(String value) {
                            // The result is a quoted JSON string; strip the quotes
                            actionBar.setTitle(value.substring(1, value.length() - 1));
                        }

                        @Override
                        public void onReceiveValue(String value) {
                            // For example, a result of "news.example" including its quotes becomes
                            // the title news.example.
                            setTitleFromDomain(value);
                        }
                    });
                }
            });
            // getString returns null when the extra is absent, and that value is then passed to
            // loadUrl.
            String requestUrlString = extras.getString("requestURL");
            webView.loadUrl(requestUrlString);
        }
    }
}
