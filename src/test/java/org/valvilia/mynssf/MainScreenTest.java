/*
 * Drives MainActivity and ExternalPageActivity under Robolectric, acting as the WebView engine:
 * the tests call the shadow's WebViewClient by hand or make loadUrl fire its callbacks. Each test
 * launches through AppHost, then checks which views show, which URL or script the WebView
 * received, which activity was started and which event strings AppHost.storedEvents() returns.
 * Delayed steps run by idling the main looper, so an assertion before an idle and one after it
 * show what the app posts for later. ScriptRecordingWebView is swapped in as the WebView shadow
 * only by the test whose Config names it.
 */
package org.valvilia.mynssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The app's screens and the events they report through the SDK. */
@RunWith(AppHost.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainScreenTest {

    /**
     * The address MainActivity loads at launch and again when a link to the base address is
     * routed.
     */
    private static final String START_URL = "https://portal.example/cpbase__custom_page?page=YOUR_PAGE_ID&site=YOUR_SITE_ID";

    private static boolean shows(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** Loads the page in the WebView as its engine would: the client hears it start and finish. */
    private static void loadPage(MainActivity activity, String url) {
        // Must come before loadUrl: the shadow then calls the client's onPageStarted and
        // onPageFinished for the load, as a real page load would.
        shadowOf(webView(activity)).performSuccessfulPageLoadClientCallbacks();
        webView(activity).loadUrl(url);
        // Runs whatever the client posted to the main thread while handling the load.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlineTheStartPageLoadsBehindTheLoaderThenShowsWithItsScripts() {
        MainActivity activity = AppHost.launch().get();
        ShadowWebView page = shadowOf(webView(activity));
        assertEquals(START_URL, page.getLastLoadedUrl());

        // onPageStarted keeps the WebView hidden behind the loading image and progress view.
        page.getWebViewClient().onPageStarted(webView(activity), START_URL, null);
        assertFalse(shows(activity, R.id.webview));
        assertTrue(shows(activity, R.id.imageLoading1) && shows(activity, R.id.progView));

        // The first script is injected at once, but the page stays hidden until the delayed step
        // runs.
        page.getWebViewClient().onPageFinished(webView(activity), START_URL);
        assertTrue(page.getLastEvaluatedJavascript().contains("currentA.innerHTML = 'EOA'"));
        assertFalse(shows(activity, R.id.webview));

        // 1750 ms covers the delayed reveal; afterwards the loader is gone and a second script has
        // been evaluated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750));
        assertTrue(shows(activity, R.id.webview));
        assertFalse(shows(activity, R.id.imageLoading1) || shows(activity, R.id.progView));
        assertTrue(page.getLastEvaluatedJavascript().contains("found_el = document.querySelector(s)"));
    }

    /** Keeps every script the page is given, not only the last. */
    @Implements(WebView.class)
    public static class ScriptRecordingWebView extends ShadowWebView {
        /**
         * Static, so the test can read every recorded script without reaching the shadow instance
         * Robolectric created for the WebView.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    @Config(shadows = ScriptRecordingWebView.class)
    public void theInjectedStyleIsMadeOfCssRuleBlocks() {
        MainActivity activity = AppHost.launch().get();
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), START_URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750));

        String style = null;
        // When several scripts assign a style, the last one found wins.
        for (String script : ScriptRecordingWebView.scripts) {
            Matcher text = Pattern.compile("style\\.innerHTML = '([^']*)';").matcher(script);
            if (text.find()) style = text.group(1);
        }
        // Each block needs a selector and a non-empty body with no nested braces: "a{color:red}
        // b{x:y}" matches, while "a{b{c}}" does not. The style text is the failure message.
        assertTrue(style, style.matches("(\\s*[^{}]+\\{[^{}]+\\})+"));
    }

    @Test
    public void offlineAtLaunchOnlyTheDisconnectedImageShows() {
        Context app = AppHost.startApplication();
        // The application must be started first to get the ConnectivityManager; with no active
        // network set before the activity is built, onCreate sees the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(shows(activity, R.id.disconnected));
        assertFalse(shows(activity, R.id.webview) || shows(activity, R.id.imageLoading1) || shows(activity, R.id.progView));
        // Offline, the app never asks the WebView to load anything.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
    }

    /**
     * Builds a main-frame GET request with a user gesture and returns the client's answer: true
     * when the app handled the link itself, false when the WebView loads it.
     */
    private static boolean route(MainActivity activity, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), request);
    }

    @Test
    public void linksAreRoutedByTheirAddress() {
        MainActivity activity = AppHost.launch().get();
        ShadowWebView page = shadowOf(webView(activity));

        // Replacing the launch load means the START_URL assertion below can only pass if routing
        // loaded it again.
        webView(activity).loadUrl("about:blank");
        // The base address loads the start page instead: the WebView does not load it as well.
        assertTrue(route(activity, "https://portal.example/?site=YOUR_SITE_ID"));
        assertEquals(START_URL, page.getLastLoadedUrl());

        // A link to another domain opens ExternalPageActivity with the full URL. The event records
        // only the path, with JSON-escaped slashes and without the query.
        assertTrue(route(activity, "http://partner.example/events/2024?x=1"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExternalPageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://partner.example/events/2024?x=1", opened.getStringExtra("requestURL"));
        assertTrue(AppHost.storedEvents().contains("External link={\"\":\"\\/events\\/2024\"}"));

        // A path on the portal's own domain is left to the WebView, and no activity is started.
        assertFalse(route(activity, "https://portal.example/my_profile"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachNewPageIsReportedOnceWithItsType() {
        MainActivity activity = AppHost.launch().get();

        // The repeated product URL yields a single event, "/about" yields none, and the match on
        // "Search" is shown with a capital S.
        loadPage(activity, "https://portal.example/");
        loadPage(activity, "https://portal.example/product/12");
        loadPage(activity, "https://portal.example/product/12");
        loadPage(activity, "https://portal.example/Search/shoes");
        loadPage(activity, "https://portal.example/about");

        List<String> pages = new ArrayList<>(AppHost.storedEvents());
        // Foreground and background events are removed so that only page events are compared.
        pages.removeIf(event -> event.startsWith("App set to"));
        assertEquals(List.of("Home={\"\":\"HOME\"}", "Product View={\"\":\"PRODUCT VIEW\"}", "Search={\"\":\"SEARCH\"}"), pages);
    }

    @Test
    public void backWalksTheHistoryThenCloses_andPauseAndResumeAreReported() {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        ShadowWebView page = shadowOf(webView(activity));

        // With history, back calls goBack and the activity keeps running.
        page.setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Launch, pause and resume each add one event, giving the foreground, background,
        // foreground order checked below.
        controller.pause().resume();
        page.setCanGoBack(false);
        // Without history, back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        assertEquals(List.of("App set to foreground={}", "App set to background={}", "App set to foreground={}"), AppHost.storedEvents());
    }

    @Test
    public void externalPageShowsTheLinkTitledWithItsDomainAndBackWalksItsHistory() {
        AppHost.startApplication();
        Intent intent = new Intent().putExtra("requestURL", "http://partner.example/events");
        ExternalPageActivity activity = Robolectric.buildActivity(ExternalPageActivity.class, intent).setup().get();
        WebView view = activity.findViewById(R.id.externalWebView);
        ShadowWebView page = shadowOf(view);
        ActionBar actionBar = activity.getActionBar();
        assertEquals("http://partner.example/events", page.getLastLoadedUrl());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The title stays empty until the page reports its domain.
        assertEquals("", actionBar.getTitle());

        page.getWebViewClient().onPageFinished(view, "http://partner.example/events");
        // The script's result comes back as a JSON string; the activity strips the quotes before
        // using it as the title.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"partner.example\"");
        assertEquals("partner.example", actionBar.getTitle());

        // Two history entries let the WebView go back, so onBackPressed calls goBack instead of
        // finishing.
        page.pushEntryToHistory("http://partner.example/events");
        page.pushEntryToHistory("http://partner.example/events/2");
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
