package fr.solrivo.smartguide.poi;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.KeypadPOIFragment;
import fr.solrivo.smartguide.ui.fragment.MediaPagerFragment;
import fr.solrivo.smartguide.ui.fragment.VideoFragment;
import fr.solrivo.smartguide.ui.fragment.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J30: links tapped in a POI's short text (UrlManager) reach their screen or app. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {

    /**
     * Reopens POI 1 before every tap, so each link is followed from the player rather than from
     * the screen the previous link opened.
     */
    private static void tapInShortText(MainActivity activity, String url) {
        View view = PoiScreens.openPoi(activity, AppContent.getInstance().getPOI(1));
        PoiScreens.tapLink((WebView) view.findViewById(R.id.poi_short_text_html), url);
    }

    @Test
    public void phoneMailAndVideoHostsGoToOtherApps() {
        MainActivity activity = Screens.startMain();
        tapInShortText(activity, "tel:0102030405");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // tel: opens the dialer with the same URI instead of placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0102030405", dial.getDataString());

        tapInShortText(activity, "mailto:desk@museum.example");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // mailto: is wrapped in a chooser whose inner intent is ACTION_SENDTO.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        tapInShortText(activity, "https://www.youtube.com/watch?v=abc");
        Intent video = shadowOf(activity).getNextStartedActivity();
        // The YouTube URL leaves the app through ACTION_VIEW, unlike the example.org URL below,
        // which opens inside the app.
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=abc", video.getDataString());

        // A scheme nothing handles leaves the player as it is.
        tapInShortText(activity, "unknown://thing");
        // getNextStartedActivity removes each intent it returns, so null here means the unknown
        // scheme started nothing new.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(PoiScreens.screenTexts(activity).contains("The Blue Room"));
    }

    @Test
    public void appLinksOpenTheirScreens() {
        MainActivity activity = Screens.startMain();
        tapInShortText(activity, "action://show_poi?id=2");
        assertTrue(PoiScreens.screenTexts(activity).contains("The Green Gallery"));

        tapInShortText(activity, "poi://3");
        assertTrue(PoiScreens.screenTexts(activity).contains("The Red Hall"));

        tapInShortText(activity, "https://www.example.org/visit/");
        assertTrue(Screens.currentFragment(activity) instanceof WebViewFragment);
        assertTrue(PoiScreens.screenTexts(activity).contains("www.example.org/visit"));

        // Audio links of the short text play one at a time, and stop when the POI is left.
        WebView shortText = PoiScreens.openPoi(activity, AppContent.getInstance().getPOI(1)).findViewById(R.id.poi_short_text_html);
        List<MediaPlayer> players = Screens.playersMadeFromNowOn();
        PoiScreens.tapLink(shortText, "action://play_audio?file=poi1_audio.wav");
        PoiScreens.tapLink(shortText, "action://play_audio?file=poi2_audio.wav");
        assertFalse(players.get(0).isPlaying());
        assertTrue(players.get(1).isPlaying());

        tapInShortText(activity, "action://play_movie?file=clip.mp4");
        assertTrue(Screens.currentFragment(activity) instanceof VideoFragment);
        // Opening the video screen stops the audio the short text started.
        assertFalse(players.get(1).isPlaying());

        tapInShortText(activity, "player://click_button_slideshow");
        assertTrue(Screens.currentFragment(activity) instanceof MediaPagerFragment);

        tapInShortText(activity, "player://click_button_transcript");
        assertTrue(Screens.currentFragment(activity).getParentFragmentManager().findFragmentByTag("LongTextDialogFragment") != null);
    }

    @Test
    public void launchVcFromShortTextOrUrlButtonsOpensTheViewController() {
        MainActivity activity = Screens.startMain();
        tapInShortText(activity, "action://launch_vc?id=2");
        assertTrue(Screens.currentFragment(activity) instanceof KeypadPOIFragment);

        POI poi = AppContent.getInstance().getPOI(1);
        // Both URL buttons get the same link so the loop can expect the same screen from each.
        poi.button_url = "action://launch_vc?id=2";
        poi.button_url_2 = "action://launch_vc?id=2";
        for (int button : new int[]{R.id.poi_button_url, R.id.poi_button_secondary_url}) {
            // The POI is reopened on each pass because the previous click left the keypad screen
            // on top.
            PoiScreens.openPoi(activity, poi).findViewById(button).performClick();
            Screens.idle();
            assertTrue(Screens.currentFragment(activity) instanceof KeypadPOIFragment);
        }
    }
}
