/*
 * Opens WebViewFragment from the main screen and drives it through ShadowWebView. The test checks
 * the loaded URL, whether the "App" JavaScript interface and file access are present, and the
 * progress bar fed by the WebChromeClient. Links go to the WebViewClient's
 * shouldOverrideUrlLoading. On a remote page, links open a new page and video sites leave through
 * ACTION_VIEW. On a bundled page opened with the last flag true, links load in place, except the
 * selfie link. Audio links play one at a time and stop when the page is left.
 */
package fr.solrivo.smartguide.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.WebViewFragment;
import fr.solrivo.smartguide.ui.fragment.selfie.SelfieFragment;
import fr.solrivo.smartguide.utils.StructureManager;

/** J29: a web page loads with its progress bar; its links stay in it or go through UrlManager. */
@RunWith(RobolectricTestRunner.class)
public class WebPageScreenTest {

    private static WebView web(Fragment fragment) {
        // getView() is null once the fragment's view is destroyed, so this is only called on a
        // shown fragment.
        return fragment.getView().findViewById(R.id.web_view);
    }

    private static void tapLink(Fragment fragment, String url) {
        WebView view = web(fragment);
        // The client must claim the URL by returning true; a link left to the WebView itself fails
        // here. The idle lets any screen change finish before the caller checks.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        Screens.idle();
    }

    @Test
    public void remotePageShowsProgressAndRoutesLinksThroughUrlManager() {
        MainActivity activity = Screens.startMain();
        Fragment page = Screens.open(activity,
                StructureManager.getWebViewController(activity, "http://127.0.0.1:1/page.html", "Page", false));
        assertTrue(page instanceof WebViewFragment);
        ShadowWebView shadow = shadowOf(web(page));
        assertEquals("http://127.0.0.1:1/page.html", shadow.getLastLoadedUrl());
        // The remote page is opened with the last flag false and must get neither the "App" bridge
        // nor file access.
        assertNull("a remote page gets no bridge", shadow.getJavascriptInterface("App"));
        assertFalse(web(page).getSettings().getAllowFileAccess());
        ProgressBar progress = page.getView().findViewById(R.id.webview_loader);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Progress 40 must show on the bar, and 100 must hide it.
        shadow.getWebChromeClient().onProgressChanged(web(page), 40);
        assertEquals(40, progress.getProgress());
        shadow.getWebChromeClient().onProgressChanged(web(page), 100);
        assertEquals(View.GONE, progress.getVisibility());

        // Its audio links play one at a time, and stop when the page is left.
        List<MediaPlayer> players = Screens.playersMadeFromNowOn();
        // Tapping the second audio link must stop the first player, so only players.get(1) is
        // playing.
        tapLink(page, "action://play_audio?file=poi1_audio.wav");
        tapLink(page, "action://play_audio?file=poi2_audio.wav");
        assertFalse(players.get(0).isPlaying());
        assertTrue(players.get(1).isPlaying());

        // On a remote page an http link opens a new fragment, and leaving the page stops the
        // audio.
        tapLink(page, "http://127.0.0.1:1/next.html");
        Fragment next = Screens.currentFragment(activity);
        assertNotSame(page, next);
        assertEquals("http://127.0.0.1:1/next.html", shadowOf(web(next)).getLastLoadedUrl());
        assertFalse(players.get(1).isPlaying());

        // A video-site link leaves the current fragment in place and starts an ACTION_VIEW intent
        // with the same URL.
        tapLink(next, "https://www.youtube.com/watch?v=1");
        assertSame("video sites open outside the guide", next, Screens.currentFragment(activity));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://www.youtube.com/watch?v=1", external.getDataString());
    }

    @Test
    public void bundledPageInFragmentModeKeepsLinksExceptSelfie() {
        MainActivity activity = Screens.startMain();
        // Unlike the remote page, this one is opened with the last flag true.
        Fragment page = Screens.open(activity, StructureManager.getWebViewController(activity,
                "file:///android_asset/template_shorttext_smartguide.html", "Page", true));
        assertEquals("file:///android_asset/template_shorttext_smartguide.html", shadowOf(web(page)).getLastLoadedUrl());
        assertNotNull("the bundled page reaches the bridge", shadowOf(web(page)).getJavascriptInterface("App"));

        // Here an http link loads inside the same fragment. The remote page it leads to loses the
        // bridge and file access.
        tapLink(page, "http://127.0.0.1:1/other.html");
        assertSame(page, Screens.currentFragment(activity));
        assertEquals("http://127.0.0.1:1/other.html", shadowOf(web(page)).getLastLoadedUrl());
        assertNull("the remote page it leads to does not", shadowOf(web(page)).getJavascriptInterface("App"));
        assertFalse(web(page).getSettings().getAllowFileAccess());

        // "selfie:open" is the one link that leaves this page, opening SelfieFragment.
        tapLink(page, "selfie:open");
        assertTrue(Screens.currentFragment(activity) instanceof SelfieFragment);
    }
}
