/*
 * A WebView that turns on JavaScript, exposes several SDK bridge objects to page scripts, and runs
 * a script at each page start and page finish. That script attaches those bridges to the
 * FollowAnalytics object and adds date helpers. Navigation is filtered. Links that start with http
 * and stay on the current page's host load in place. All other links are handed to an ACTION_VIEW
 * intent, and they load in the view anyway if no activity can be started. A campaign listener can
 * be given at construction or later, and either way it reaches the one CampaignBridge registered
 * during setup.
 */
package com.dorbevex.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorbevex.android.bridge.PushInboxBridge;
import com.dorbevex.android.bridge.CampaignBridge;
import com.dorbevex.android.bridge.CampaignListener;
import com.dorbevex.android.bridge.DeviceBridge;
import com.dorbevex.android.bridge.InAppInboxBridge;
import com.dorbevex.android.bridge.UserProfileBridge;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.utils.Logger;

public class JsWebView extends WebView {

    /**
     * Log lines from this view are tagged with the fully qualified name of DorbeVex, not of this
     * class.
     */
    private static final String tag = DorbeVex.class.getName();
    /**
     * Default bridge with no listener. The listener constructor replaces it before setup, and
     * setCurrentCampaignAdapter later updates this same instance.
     */
    private CampaignBridge campaignBridge = new CampaignBridge();
    private CampaignListener campaignAdapter;

    public JsWebView(Context context) {
        super(context);
        this.setupWebView();
    }

    public JsWebView(Context context, CampaignListener adapter) {
        super(context);
        this.campaignAdapter = adapter;
        // Must happen before setupWebView, which registers whatever object this field holds at
        // that moment; assigning it afterwards would leave scripts talking to the listener-less
        // default.
        this.campaignBridge = new CampaignBridge(adapter);
        this.setupWebView();
    }

    @SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled" })
    private void setupWebView() {
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setAllowFileAccess(true);

        // Bridges are registered only on API 17 and up. The injected script needs API 19, so it
        // only runs where these names exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // WebView#addJavascriptInterface is disabled for Android SDKs < 17
            // Each name becomes a global object in pages loaded here. DeviceBridge is registered
            // twice, as two separate instances under two names, and the FollowAnalytics one is the
            // object the injected script extends.
            this.addJavascriptInterface(new DeviceBridge(), "FollowAnalytics");
            this.addJavascriptInterface(new InAppInboxBridge(), "InApp");
            this.addJavascriptInterface(new PushInboxBridge(), "Push");
            this.addJavascriptInterface(new UserProfileBridge(), "UserAttributes");
            this.addJavascriptInterface(this.campaignBridge, "CurrentCampaign");
            this.addJavascriptInterface(new DeviceBridge(), "FADorbeVex");
        } else {
            Logger.warn(tag, "WebView#addJavascriptInterface is disabled for Android SDK Version < 17. See http://developer.android.com/reference/android/webkit/WebView.html#addJavascriptInterface(java.lang.Object, java.lang.String)");
        }

        this.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs the setup script again at page finish as well as at page start. Each run
                // only reassigns the same properties, so repeating it leaves the page in the same
                // state.
                injectCampaignScript();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                injectCampaignScript();
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older String-based callback. Both overloads pass the context from SdkHub rather
                // than the view's own, so openExternalUrl sets FLAG_ACTIVITY_NEW_TASK, which
                // startActivity needs when the context is not an Activity.
                return handleUrl(SdkHub.getContext(), url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Request-based callback. The Uri is turned back into a string so both paths share
                // handleUrl.
                return handleUrl(SdkHub.getContext(), request.getUrl().toString());
            }
        });

    }

    /**
     * Method to handle url navigation for urls that do not start with http, or that leave the
     * current page's host: only pages of that host are loaded here, with the bridges.
     * @return  -- false if we should load the url in our embedded browser
     *          -- true if we should override url load
     */
    
    private boolean handleUrl(Context context, String url){
        // Null before any page has loaded, in which case every link is treated as off-host and
        // sent outside.
        String pageUrl = getUrl();
        if (!url.startsWith("http") || pageUrl == null || !String.valueOf(Uri.parse(url).getHost()).equalsIgnoreCase(Uri.parse(pageUrl).getHost())) {
            // If no activity can be started this returns false, and the WebView then loads the
            // off-host url itself.
            return openExternalUrl(context, url);
        }
        return false;
    }
    
    /**
     * Wires the JavaScript bridges together and adds the date helpers
     */
    private void injectCampaignScript(){

        // evaluateJavascript exists only from API 19 (KITKAT), so on older versions nothing is
        // injected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String setupDorbeVex = "";
            // Copies the separately registered bridges onto FollowAnalytics so page code can reach
            // all of them through that one object.
            setupDorbeVex += "FollowAnalytics.InApp = InApp;";
            setupDorbeVex += "FollowAnalytics.Push = Push;";
            setupDorbeVex += "FollowAnalytics.CurrentCampaign = CurrentCampaign;";
            setupDorbeVex += "FollowAnalytics.UserAttributes = UserAttributes;";
            // Plain JavaScript numbers defined here for page scripts; nothing in this string sends
            // them to Java.
            setupDorbeVex += "FollowAnalytics.Gender = { MALE:1, FEMALE:2, OTHER:3 };";

            // setDateOfBirth forwards to setDate, which is defined further down. The lookup
            // happens at call time, so the order of definition does not matter.
            setupDorbeVex += "FollowAnalytics.UserAttributes.setDateOfBirth = function(key,value){";
            setupDorbeVex += "  FollowAnalytics.UserAttributes.setDate(key,value)";
            setupDorbeVex += "};";

            setupDorbeVex += "FollowAnalytics.UserAttributes.setDateTime = function(key,value){";
            // The toString test accepts only real Date objects, and getTime() turns one into
            // milliseconds since the epoch. For example, new Date(1500) sends 1500, while any
            // other value, such as a string or null, clears the key instead.
            setupDorbeVex += "if (Object.prototype.toString.call(value) === '[object Date]'){";
            setupDorbeVex += "      FollowAnalytics.UserAttributes.__setDateTime(key,value.getTime()) ";
            setupDorbeVex += "  } else {";
            setupDorbeVex += "       FollowAnalytics.UserAttributes.clear(key)";
            setupDorbeVex += "  }";
            setupDorbeVex += "};";

            setupDorbeVex += "FollowAnalytics.UserAttributes.setDate = function(key,value){";
            setupDorbeVex += "if (Object.prototype.toString.call(value) === '[object Date]'){";
            setupDorbeVex += "FollowAnalytics.UserAttributes.__setDate(key,value.getTime()) ";
            setupDorbeVex += "} else {";
            setupDorbeVex += "FollowAnalytics.UserAttributes.clear(key)";
            setupDorbeVex += "}";
            setupDorbeVex += "};";

            // The null callback discards the script's result.
            this.evaluateJavascript(setupDorbeVex, null);
        }
    }

    /**
     * Open external application to deal with the given url.
     * @return true if external url was successfully handled
     */
    
    private boolean openExternalUrl(Context context, String url){
        try {
            // An ACTION_VIEW intent lets whichever installed app handles the url's scheme open it.
            Intent i = new Intent();
            i.setData(Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_VIEW);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Set current campaign adapter
     */
    public void setCurrentCampaignAdapter(CampaignListener adapter) {
        // The field keeps the latest listener. The bridge already registered with the page gets it
        // through setListener, so scripts keep using the same CurrentCampaign object.
        this.campaignAdapter = adapter;
        this.campaignBridge.setListener(adapter);
    }
}
