/*
 * Opens the transcript dialog from POI 1's player and checks what it shows and how its links
 * behave. Audio links play one at a time, and links to another POI or to the main photo close the
 * dialog before moving on. Each test starts the main activity and goes through openTranscript.
 * Links are driven by PoiScreens.tapLink, which calls the web view client's URL override the way a
 * user tap would.
 */
package fr.solrivo.smartguide.poi;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import androidx.fragment.app.DialogFragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.dialogfragment.LongTextDialogFragment;
import fr.solrivo.smartguide.ui.fragment.MediaImageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the transcript opened by the POI player's transcript button. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptTest {

    /**
     * Opens POI 1 the way the tour list does, taps the transcript button, and looks the dialog up
     * under the tag LongTextDialogFragment in the fragment manager that holds the player. A null
     * return means no dialog was shown under that tag, and callers then fail on getDialog.
     */
    private static DialogFragment openTranscript(MainActivity activity) {
        View view = PoiScreens.openPoi(activity, AppContent.getInstance().getPOI(1));
        view.findViewById(R.id.poi_button_long_text).performClick();
        Screens.idle();
        return (DialogFragment) Screens.currentFragment(activity).getParentFragmentManager().findFragmentByTag("LongTextDialogFragment");
    }

    @Test
    public void transcriptShowsTheLongTextAndClosesByItsButton() {
        MainActivity activity = Screens.startMain();
        DialogFragment transcript = openTranscript(activity);
        Dialog dialog = transcript.getDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains("The Blue Room"));
        // The last HTML loaded into the transcript's web view must hold POI 1's long text, with
        // the %longtext% and %css% placeholders both replaced.
        String html = shadowOf((WebView) dialog.findViewById(R.id.long_text_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>Full transcript of the audio commentary for the Blue Room.</p>") && !html.contains("%longtext%") && !html.contains("%css%"));

        // Its audio links play one at a time, and stop when it closes.
        List<MediaPlayer> players = Screens.playersMadeFromNowOn();
        // Players are created in tap order, so index 0 plays the first file and index 1 the
        // second; after the second tap only the second may be playing.
        PoiScreens.tapLink((WebView) dialog.findViewById(R.id.long_text_web_view), "action://play_audio?file=poi1_audio.wav");
        PoiScreens.tapLink((WebView) dialog.findViewById(R.id.long_text_web_view), "action://play_audio?file=poi2_audio.wav");
        assertFalse(players.get(0).isPlaying());
        assertTrue(players.get(1).isPlaying());

        // Closing by the cross must also stop the player still running from the second link.
        dialog.findViewById(R.id.btn_cross).performClick();
        Screens.idle();
        assertFalse(dialog.isShowing());
        assertFalse(players.get(1).isPlaying());

        // Without its arguments the transcript opens empty.
        LongTextDialogFragment bare = new LongTextDialogFragment();
        // Shown under its own tag on the activity's manager, this dialog has no arguments and only
        // has to open without failing.
        bare.show(activity.getSupportFragmentManager(), "bare");
        Screens.idle();
        assertTrue(bare.getDialog().isShowing());
    }

    @Test
    public void transcriptLinkToAPoiOpensItsPlayerAndClosesTheTranscript() {
        MainActivity activity = Screens.startMain();
        DialogFragment transcript = openTranscript(activity);
        Dialog dialog = transcript.getDialog();
        // tapLink already idles, so the dialog is closed and POI 3's player is on screen by the
        // time the assertions run.
        PoiScreens.tapLink((WebView) dialog.findViewById(R.id.long_text_web_view), "poi://3");
        assertFalse(dialog.isShowing());
        assertTrue(PoiScreens.screenTexts(activity).contains("The Red Hall"));
    }

    @Test
    public void transcriptLinkToTheMainPhotoClosesTheTranscriptAndOpensTheImage() {
        MainActivity activity = Screens.startMain();
        Dialog dialog = openTranscript(activity).getDialog();
        // This player link must close the dialog and put the image viewer fragment on top.
        PoiScreens.tapLink((WebView) dialog.findViewById(R.id.long_text_web_view), "player://click_main_photo");
        assertFalse(dialog.isShowing());
        assertTrue(Screens.currentFragment(activity) instanceof MediaImageFragment);
    }
}
