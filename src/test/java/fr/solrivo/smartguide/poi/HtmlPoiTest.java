/*
 * Opens an HTML POI of player type 3 whose page is the bundled transcript template, and checks
 * that the long text fills the template. It checks that the page survives a pause and resume and
 * that its links play one audio at a time. Its links also open the transcript dialog and a keypad
 * screen, and leaving for the keypad screen stops the audio.
 */
package fr.solrivo.smartguide.poi;

import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.KeypadPOIFragment;
import fr.solrivo.smartguide.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: the HTML POI fills its template; its links open the transcript and a structure screen. */
@RunWith(RobolectricTestRunner.class)
public class HtmlPoiTest {

    @Test
    public void templateIsFilledAndItsLinksRoute() {
        // The bundled transcript template serves as the POI's page: it holds %longtext% and %css%.
        AppContent.getInstance().getMedias().add((Media) Utils.parseJsonString(
                "{\"idx\": 91, \"filename\": \"template_longtext_smartguide\", \"media_category\": \"MediaCategoryHTML\"}", Media.class));
        // Media 91 is the template added just above. Player media 12 goes with the
        // background-audio control that is expected visible.
        POI poi = PoiScreens.addPoi("{\"idx\": 23, \"title\": \"The Page\", \"player_type\": 3, \"short_text\": \"\","
                + " \"long_text\": \"<p>Told in HTML.</p>\", \"medias_roles\": [{\"role\": \"MediaRolePlayer\", \"media_idx\": 91},"
                + " {\"role\": \"MediaRolePlayer\", \"media_idx\": 12}]}");
        MainActivity activity = Screens.startMain();
        View view = PoiScreens.openPoi(activity, poi);

        WebView page = view.findViewById(R.id.poi_web_view);
        // The shadow keeps the last HTML given to loadDataWithBaseURL, which is the filled
        // template.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>Told in HTML.</p>") && !html.contains("%longtext%"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.background_audio).getVisibility());

        // Leaving the app and coming back keeps the page.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // The WebView is kept through pause and resume instead of being destroyed.
        assertFalse(shadowOf(page).wasDestroyCalled());

        // Its audio links play one at a time, and stop when the screen is left.
        List<MediaPlayer> players = Screens.playersMadeFromNowOn();
        PoiScreens.tapLink(page, "action://play_audio?file=poi1_audio.wav");
        PoiScreens.tapLink(page, "action://play_audio?file=poi2_audio.wav");
        // The second audio link leaves the first player stopped, so only the newest one plays.
        assertFalse(players.get(0).isPlaying());
        assertTrue(players.get(1).isPlaying());

        PoiScreens.tapLink(page, "player://click_button_transcript");
        assertNotNull(Screens.currentFragment(activity).getParentFragmentManager().findFragmentByTag("LongTextDialogFragment"));

        PoiScreens.tapLink(page, "action://launch_vc?id=2");
        assertTrue(Screens.currentFragment(activity) instanceof KeypadPOIFragment);
        // Leaving for the keypad screen through launch_vc stops the audio a link started.
        assertFalse(players.get(1).isPlaying());
    }
}
