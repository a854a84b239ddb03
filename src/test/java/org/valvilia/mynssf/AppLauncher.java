package org.valvilia.mynssf;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The start command (see README): starts the app in its host, Robolectric, with the back end's
 * stand-in, and prints what the screen holds and what the SDK stored. Not a test of its own.
 */
@RunWith(AppHost.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity screen = AppHost.launch().get();
        AppHost.useBackend();
        AppHost.runPendingWork();

        System.out.println("== MyNSSF started: " + screen.getClass().getName());
        for (int id : new int[]{R.id.webview, R.id.imageLoading1, R.id.progView, R.id.disconnected}) {
            View view = screen.findViewById(id);
            System.out.println(screen.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "shows" : "hidden"));
        }
        WebView webView = screen.findViewById(R.id.webview);
        System.out.println("WebView asked to load: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Events stored by the SDK: " + AppHost.storedEvents());
        System.out.println("The back end's stand-in holds: " + AppHost.backendState());
    }
}
