/*
 * Robolectric tests that serve a campaign file, log analytics events and check which dialog
 * campaigns the SDK then starts. start launches the host app on the test back end, serves the
 * file, stores a launch count of 3 and runs pending work so the campaigns are fetched. Each event
 * is followed by runPendingWork, so started activities can be read from the application's shadow.
 * shown drains those activities, maps each one's campaign database id to its identifier and closes
 * each dialog through its whole lifecycle.
 */
package com.dorbevex.android.internal.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.talmetec.AnalyticsSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.valvilia.mynssf.AppHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A logged event checked against the stored campaigns' rules: met, the campaign shows. */
@RunWith(AppHost.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CampaignRulesTest {

    @Test
    public void anEventMeetingACampaignsRuleShowsIt() throws Exception {
        start("show-trigger.json");
        AnalyticsSdk.logEvent("closed_offer");
        AppHost.runPendingWork();
        // closed_offer does not meet the campaign's rule, so the queue of started activities stays
        // empty.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        AnalyticsSdk.logEvent("opened_offer");
        AppHost.runPendingWork();
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), shown.getComponent().getClassName());
        // The intent carries the campaign's database id, not its identifier, so the store maps it
        // back; -1 is only the default for a missing extra.
        assertEquals("show-trigger", SdkHub.getCampaignStore()
                .getCampaignById(shown.getLongExtra("EXTRA_CAMPAIGN_DATABASE_ID", -1)).getIdentifier());
    }

    /** Campaigns (show-rules.json) named after their rule; "unless" and "unless-not" wait 60 s. */
    @Test
    public void ruleBranches() throws Exception {
        start("show-rules.json");
        assertEquals(list(), shown());
        // The first event brings launch3 along with or, with the launch count of 3 written by
        // start in place.
        assertEquals(list("launch3", "or"), after("buy"));
        // Three taps in a row: every shows each time, and and on the first, eq2 on the second, gt2
        // on the third.
        assertEquals(list("and", "every"), after("tap"));
        assertEquals(list("eq2", "every"), after("tap"));
        assertEquals(list("every", "gt2"), after("tap"));
        AnalyticsSdk.logEvent("pick", "silver");
        assertEquals(list(), shown());
        // pick with silver shows nothing and pick with gold shows gold, so that rule checks the
        // event's detail, not only its name.
        AnalyticsSdk.logEvent("pick", "gold");
        assertEquals(list("gold"), shown());
        assertEquals(list(), after("view"));
        assertEquals(list(), after("look"));
        assertEquals(list(), after("quit"));
        // 61 s passes the 60 s wait, and only unless-not shows at that point.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals(list("unless-not"), shown());
    }

    private static void start(String campaigns) throws Exception {
        AppHost.launch();
        AppHost.useBackend();
        AppHost.serveCampaigns(campaigns);
        // Three launches before this one, as the SDK's preferences keep them.
        DeviceInfo.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("app_launch_count", 3).commit();
        // Lets the fetch of the served campaigns finish before any event is logged.
        AppHost.runPendingWork();
    }

    private static List<String> after(String event) throws Exception {
        AnalyticsSdk.logEvent(event);
        return shown();
    }

    /** The campaigns shown since the last call, each dialog closed by the user in turn. */
    private static List<String> shown() throws Exception {
        List<String> shown = new ArrayList<>();
        AppHost.runPendingWork();
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so the loop ends once nothing
        // else was started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            long id = intent.getLongExtra("EXTRA_CAMPAIGN_DATABASE_ID", -1);
            shown.add(SdkHub.getCampaignStore().getCampaignById(id).getIdentifier());
            // setup creates, starts and resumes the dialog; finish and the rest of the lifecycle
            // then close it the way a user would.
            ActivityController<DialogActivity> dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup();
            dialog.get().finish();
            dialog.pause().stop().destroy();
            // Runs the SDK's reaction to the dismissal before the next intent is read, since a
            // waiting campaign may only start then.
            AppHost.runPendingWork();
        }
        // Sorting makes the order of display irrelevant; expected lists are written
        // alphabetically.
        Collections.sort(shown);
        return shown;
    }

    private static List<String> list(String... ids) {
        return Arrays.asList(ids);
    }
}
