/*
 * Tests the two-step package start against a MockWebServer that serves the package list and the
 * package archives. Each test sets up local packages and the shared listJson, then opens
 * TwoStepsPackageActivity on session 0. It waits for the asynchronous fetch to show a dialog or
 * start a screen. It then checks the dialog texts, the SplashActivity intent and the packages left
 * on disk.
 */
package fr.solrivo.smartguide.packages;

import android.app.Dialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.SplashActivity;
import fr.solrivo.smartguide.ui.activity.TwoStepsPackageActivity;
import fr.solrivo.smartguide.utils.SharedPref;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static fr.solrivo.smartguide.Screens.texts;
import static fr.solrivo.smartguide.packages.Packages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J5: the two-step start fetches the package list, downloads the guide package and starts it. */
@RunWith(RobolectricTestRunner.class)
public class TwoStepsPackageStartTest {

    /**
     * Created inside each test rather than in setUp. It stays null if a test fails before that
     * point, which is why tearDown checks it.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.shutdown();
    }

    /** The splash's step: TwoStepsPackageActivity on the main session, the list at two_steps_url. */
    private TwoStepsPackageActivity open() {
        // Set before the activity is built, because the activity starts its list request while
        // starting up. The mock server keeps the test off the network.
        AppDescription.getInstance().two_steps_url = server.url("/list").toString();
        // Index 0 is the session the list screen runs on. The package started afterwards is
        // expected as session 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwoStepsPackageActivity.class).putExtra("extra_app_session_idx", 0);
        return Robolectric.buildActivity(TwoStepsPackageActivity.class, intent).setup().get();
    }

    @Test
    public void updatesTheGuidePackageAfterARetryAndStartsIt() throws Exception {
        installed("museum-1000", 1000);
        server = server("museum-2000");
        listJson = list(pkg(server, "museum-2000", "en", "museum", null), pkg(server, "museum-3000", "fr", "museum", null));

        TwoStepsPackageActivity activity = open();
        // The list arrives asynchronously, so the test polls for the question instead of asserting
        // right after open().
        waitUntil(() -> dialog() != null);
        assertEquals("An update is available (2 MB). Download it?", message(dialog()));
        // The right button accepts the update. The left one declines it, as the second test shows.
        dialog().findViewById(R.id.dialog_button_right).performClick();

        // the first download fails: the download dialog says so and offers a retry
        waitUntil(() -> dialog() != null && dialog().findViewById(R.id.dialog_button_retry) != null
                && dialog().findViewById(R.id.dialog_button_retry).getVisibility() == View.VISIBLE);
        // The same dialog becomes the download dialog. The failed first attempt shows this text
        // and a visible retry button.
        assertEquals("The download failed", ((TextView) dialog().findViewById(R.id.dialog_text)).getText().toString());
        dialog().findViewById(R.id.dialog_button_retry).performClick();

        Intent next = started(activity);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // The updated package becomes session 1, next to the list screen's session 0.
        assertEquals(1, next.getIntExtra("extra_app_session_idx", -1));
        assertTrue(activity.isFinishing());
        // the older package is deleted; the new one, unzipped in its folder, is the new session
        assertEquals(Collections.singletonList("museum-2000"), localPackages());
        assertEquals("Guide museum-2000", AppStructure.getInstance().getTitle());
        assertNotNull(MainApp.getSession(1));
        assertNotNull(MainApp.getSession(1).assetManager.getString("app_content.json"));
    }

    @Test
    public void startsTheCurrentPackageOrAsksBeforeDownloading() throws Exception {
        server = server();
        listJson = list(pkg(server, "museum-2000", "en", "museum", null));

        // same unique id as the local package: it starts with no question
        installed("museum-2000", 2000);
        TwoStepsPackageActivity current = open();
        assertEquals(SplashActivity.class.getName(), started(current).getComponent().getClassName());
        assertNull(dialog());

        // an older local package: an update is proposed; cancel starts the local one
        mainContent();
        // Renaming the folder is enough to make the installed package older than the list's
        // museum-2000, so an update is proposed.
        new File(localFolder(), "museum-2000").renameTo(new File(localFolder(), "museum-1000"));
        TwoStepsPackageActivity older = open();
        waitUntil(() -> dialog() != null);
        assertEquals("An update is available (2 MB). Download it?", message(dialog()));
        // Declining starts the local package and keeps it on disk, as the next two asserts show.
        dialog().findViewById(R.id.dialog_button_left).performClick();
        started(older);
        assertEquals("packages/museum-1000", MainApp.getInstance().currentPackageHash);
        assertEquals(Collections.singletonList("museum-1000"), localPackages());

        // offline with a local package: it starts without asking the server
        mainContent();
        int requests = server.getRequestCount();
        // network(null) takes the device offline and returns the previous NetworkInfo. That value
        // is restored afterwards so the last phase is online.
        NetworkInfo on = network(null);
        TwoStepsPackageActivity offline = open();
        assertEquals(SplashActivity.class.getName(), started(offline).getComponent().getClassName());
        assertEquals(requests, server.getRequestCount());
        network(on);

        // no local package: the first download can only be accepted
        mainContent();
        // Moving the folder out of the packages folder leaves no local package at all.
        new File(localFolder(), "museum-1000").renameTo(new File(localFolder().getParentFile(), "elsewhere"));
        open();
        waitUntil(() -> dialog() != null);
        assertEquals("The guide content must be downloaded (2 MB). Download now?", message(dialog()));
        // There is a single button and no left one: with nothing installed, the download cannot be
        // declined.
        assertNotNull(dialog().findViewById(R.id.dialog_button));
        assertNull(dialog().findViewById(R.id.dialog_button_left));
    }

    @Test
    public void storedPackageStartsWhenTheListOffersNothingForIt() throws Exception {
        server = server();
        // no local package and none in the app's language: nothing to download, nothing shown
        listJson = list(pkg(server, "museum-3000", "fr", "museum", null));
        TwoStepsPackageActivity first = open();
        // Nothing visible marks the end of the fetch here. The test therefore waits, by
        // reflection, for the private remote list to be set.
        Field remoteList = TwoStepsPackageActivity.class.getDeclaredField("remotePackageDescriptionList");
        remoteList.setAccessible(true);
        waitUntil(() -> remoteList.get(first) != null);
        assertNull(dialog());
        assertNull(shadowOf(first).peekNextStartedActivity());

        // a local package starts when the list has none in its language, or the server fails
        installed("museum-1000", 1000);
        assertEquals(SplashActivity.class.getName(), started(open()).getComponent().getClassName());
        mainContent();
        // A null listJson makes the list request fail. The installed package must still start.
        listJson = null;
        assertEquals(SplashActivity.class.getName(), started(open()).getComponent().getClassName());
    }

    @Test
    public void multiLanguageAppProposesThePhoneLanguageThenListsTheOthers() throws Exception {
        AppDescription.getInstance().content_language = "n/a";
        server = server();
        listJson = list(pkg(server, "museum-2000", "fr", "museum", null), pkg(server, "museum-3000", "en", "museum", null));

        open();
        waitUntil(() -> dialog() != null);
        assertEquals("Download the guide in English (2 MB)?", message(dialog()));
        // Kept so the next wait can tell the language list apart from this proposal.
        Dialog proposal = dialog();
        ((TextView) proposal.findViewById(R.id.dialog_button_left)).performClick();

        waitUntil(() -> dialog() != null && dialog() != proposal);
        RecyclerView languages = dialog().findViewById(R.id.list);
        // A RecyclerView creates its rows only once measured and laid out, so texts() would find
        // nothing without these two calls.
        languages.measure(0, 0);
        languages.layout(0, 0, 1000, 1000);
        assertEquals(Arrays.asList("Français", "English"), texts(languages));
        languages.getChildAt(0).performClick();

        waitUntil(() -> dialog() != null && dialog().findViewById(R.id.dialog_message) != null);
        assertEquals("The guide content must be downloaded (2 MB). Download now?", message(dialog()));
        // Choosing Français stores fr as the language. The fr package, not installed, must then be
        // downloaded.
        assertEquals("fr", SharedPref.read("language", ""));
    }
}
