/*
 * Hosts a single WebView that loads a fixed start URL when the device is online, or otherwise
 * shows a disconnected image. Its WebViewClient hides the page behind a loading animation while
 * loading. When a page finishes, it shortens a title link, records the page type through
 * LoginFormDetector, and after a 1.75 second timer reveals the page, injects style changes and
 * runs the login form search. Links to the site's base URL or to the start URL reload the start
 * URL, plain http links open in ExternalPageActivity with an analytics event, and other links load
 * in place. Lifecycle callbacks log foreground and background events.
 */
package org.valvilia.mynssf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;

import com.talmetec.AnalyticsSdk;

import pl.droidsonroids.gif.GifDrawable;

public class MainActivity extends Activity {

    /**
     * Created in onCreate from a GIF resource, then shown by onPageStarted and hidden and stopped
     * when the timer ends.
     */
    GifDrawable loadingAnimation;
    private WebView webView;
    private ImageView loadingImage;
    private ImageView disconnectedImage;
    private TextView progressText;
    private Boolean enabledFlag = false;
    /**
     * Loaded at creation when online, and again whenever navigation targets the base URL or this
     * URL itself.
     */
    private String startUrl = "https://portal.example/cpbase__custom_page?page=YOUR_PAGE_ID&site=YOUR_SITE_ID";
    /**
     * One detector per activity, so its last-page key carries across every page load in this
     * activity.
     */
    private LoginFormDetector formDetector = new LoginFormDetector();

    /**
     * Each matching element is removed after the page loads, using one script per selector.
     */
    private String[] hideSelectors = new String[]{
            "div.login-brand p#new",
            "#wrapper > footer",
            "#navbar li a[href*='/my_memberships']"
    };
    /**
     * Joined with spaces into the body of a single injected style element.
     */
    private String[] cssRules = new String[]{
            ".login-form .login-brand { display: none; }",
            "nav div.navbar-header { display:none; }",
            "nav #navbar.navbar-collapse { margin-top: 0px !important; }",
            "nav.navbar { min-height: 0px !important; }",
            "body { padding-top: 40px !important; }"
    };

    private void applyPageCustomizations() {
        // Turns off the long-press callout on touch devices for the page body.
        webView.evaluateJavascript("document.body.style.webkitTouchCallout='none';", new ValueCallback<String>() {
            public void ignoreResult(String value) {
            }

            @Override
            public void onReceiveValue(String value) {
                ignoreResult(value);
            }
        });
        for (int i = 0; i < hideSelectors.length; i++) {
            // The selector is wrapped in double quotes inside the script, so it must not contain a
            // double quote itself.
            String script = "document.querySelector(\"" + hideSelectors[i] + "\").remove();";
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                public void ignoreResult(String value) {
                }

                @Override
                public void onReceiveValue(String value) {
                    ignoreResult(value);
                }
            });
        }
        String cssString = String.join(" ", cssRules);
        // The check for the element's fixed id means repeated runs on the same document add the
        // style only once.
        String cssScript = "if (!document.getElementById('FollowAnalytics-added-CSS')) {" +
                "var style = document.createElement('style');" +
                "style.type = 'text/css';" +
                "style.setAttribute('id', 'FollowAnalytics-added-CSS');" +
                "style.innerHTML = '" + cssString + "';" +
                "document.getElementsByTagName('head')[0].appendChild(style);}";
        webView.evaluateJavascript(cssScript, new ValueCallback<String>() {
            public void ignoreResult(String value) {
            }

            @Override
            public void onReceiveValue(String value) {
                ignoreResult(value);
            }
        });
    }

    private void shortenTitleLinks() {
        // The anchor whose title attribute equals a listed name gets short text, and pages without
        // that anchor are skipped by the null check.
        String script = "var links = ['Example Outdoor Association'];" +
                "for (var i = 0; i < links.length; i++) {" +
                " var title = links[i];" +
                "  var currentA = document.querySelector(\"a[title='\" + title + \"']\");" +
                " if (currentA !== null) {" +
                " currentA.innerHTML = 'EOA'; }}";
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            public void ignoreResult(String value) {
            }

            @Override
            public void onReceiveValue(String value) {
                ignoreResult(value);
            }
        });
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.webView = findViewById(R.id.webview);
        this.loadingImage = findViewById(R.id.imageLoading1);
        this.disconnectedImage = findViewById(R.id.disconnected);
        this.progressText = findViewById(R.id.progView);
        try {
            // If the GIF fails to load, the stack trace is printed and the field stays null.
            this.loadingAnimation = new GifDrawable(getResources(), R.drawable.processing_dots);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Hardware layer on KitKat and newer, software layer before
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // This static switch applies to every WebView in the app process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setAppCachePath(super.getApplicationContext().getCacheDir().getPath());
        // LOAD_NO_CACHE makes every load go to the network rather than the cache.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // The timer runs 1750 ms and ticks every 1000 ms, but only onFinish does work, so
                // the page stays hidden for 1.75 s after each finish.
                new CountDownTimer(1750, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        loadingImage.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        loadingAnimation.setVisible(false, true);
                        progressText.setVisibility(View.GONE);
                        loadingAnimation.stop();
                        applyPageCustomizations();
                        // Runs after the customizations, on the page as it is once the timer ends.
                        formDetector.findLoginForm(webView);
                    }

                }.start();
                super.onPageFinished(view, url);
                // Unlike the timer work, this and the page-type check run at once when the page
                // finishes.
                shortenTitleLinks();

                try {
                    // An unparseable page URL only prints a stack trace, and no page-type event is
                    // logged.
                    formDetector.checkCurrentPage(view);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The page stays hidden from each load start until the timer in onPageFinished
                // shows it.
                webView.setVisibility(View.GONE);
                MainActivity.this.loadingImage.setVisibility(View.VISIBLE);
                MainActivity.this.loadingAnimation.setVisible(true, true);

                progressText.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The full URL, so the comparisons below are exact matches.
                String requestUrl = request.getUrl().toString();
                String baseUrl = "https://portal.example/?site=YOUR_SITE_ID";
                if (requestUrl.equals(baseUrl)) {
                    // Both this branch and the next load startUrl and fall through to the final
                    // return true.
                    view.loadUrl(startUrl);
                } else if (requestUrl.equals(startUrl)) {
                    view.loadUrl(startUrl);
                } else if (requestUrl.startsWith("http://")) {
                    // Plain http links open in a separate activity
                    Intent intent = new Intent(webView.getContext(), ExternalPageActivity.class);
                    // The key must match the "requestURL" extra that ExternalPageActivity reads.
                    intent.putExtra("requestURL", request.getUrl().toString());
                    // The event carries only the URL's path, not the host or query.
                    AnalyticsSdk.logEvent("External link", request.getUrl().getPath());
                    webView.getContext().startActivity(intent);
                    return true;
                } else {
                    // False lets this WebView load https and other non-http links itself.
                    return false;
                }

                // startUrl is loading instead, so this WebView does not load the link itself.
                return true;
            }
        });
        // Connectivity is checked only here, at creation.
        if (isOnline()){
            this.webView.loadUrl(startUrl);
            } else {
            this.webView.setVisibility(View.GONE);
            this.loadingImage.setVisibility(View.GONE);
            this.disconnectedImage.setVisibility(View.VISIBLE);
            this.loadingAnimation.setVisible(false, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Anything other than a back key press goes to the default handling.
        if ((event.getAction() != KeyEvent.ACTION_DOWN) || (keyCode != KeyEvent.KEYCODE_BACK)) {
            return super.onKeyDown(keyCode, event);
        }

        // Back steps through the WebView history first and finishes the activity only on its first
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the foreground event in onResume, so each pause and resume logs one event.
        AnalyticsSdk.logEvent("App set to background");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsSdk.logEvent("App set to foreground");
    }
}
