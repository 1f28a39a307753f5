package fr.solrivo.smartguide.poi;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14: the audio guide of a POI player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioGuideTest {

    /**
     * Runs before each test. 90 000 ms is what gives "01:30" remaining and a bar max of 90000.
     */
    @Before
    public void audioFilesLastNinetySeconds() {
        // The host's part: the device's decoder reads every audio file as 90 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
    }

    @Test
    public void playPauseSeekBarSlideshowAndEarpiece() throws Exception {
        POI poi = AppContent.getInstance().getPOI(1);
        // Media 21 shows from 3 s and media 31 from 60 s. So 5 s in shows 21, a seek to 65 s shows
        // 31, and going back to 10 s shows 21 again.
        poi.extras = "slideshow,21:3,7,31:60";   // "7" has no timecode and is skipped
        MainActivity activity = Screens.startMain();
        View view = PoiScreens.openPoi(activity, poi);
        TextView remaining = view.findViewById(R.id.time_remaining);
        SeekBar bar = view.findViewById(R.id.seek_bar_sound);
        ToggleButton play = view.findViewById(R.id.btn_sound);
        assertEquals("01:30", remaining.getText().toString());

        play.performClick();
        // Five seconds played. The 4000–5000 range allows for the update tick; 90 − 5 s leaves
        // 01:25, or 01:26 before the next tick.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(play.isChecked());
        assertEquals(90000, bar.getMax());
        int progress = bar.getProgress();
        assertTrue(progress >= 4000 && progress <= 5000);
        assertTrue(remaining.getText().toString().matches("01:2[56]"));
        // Past 3 s the slideshow shows media 21 in place of the main photo.
        assertTrue(shows(view, "poi2_photo.png"));

        play.performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(play.isChecked());
        // Paused, the bar must not move during three more seconds.
        assertEquals(progress, bar.getProgress());

        // A seek shows the slide of the new position at the next second, forward and back.
        play.performClick();
        seekTo(bar, 65000);
        assertTrue(shows(view, "poi3_photo.png"));
        seekTo(bar, 10000);
        assertTrue(shows(view, "poi2_photo.png"));
        play.performClick();

        // The earpiece switch moves the sound and the volume keys to the voice-call stream, and back,
        // also once the screen-off lock of the earpiece has run out its ten minutes.
        view.findViewById(R.id.voice_call_button).performClick();
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Eleven minutes outlast the ten-minute lock, so the switch back must work with the lock
        // already expired.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        view.findViewById(R.id.voice_call_button).performClick();
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // A player whose stream is unknown plays on the speakers: the switch moves it to the earpiece.
        Field player = POIBaseFragment.class.getDeclaredField("audioPlayer");
        // The player is a private field of POIBaseFragment, reached by reflection so its stream
        // type can be cleared.
        player.setAccessible(true);
        ((SMAAudioPlayer) player.get(Screens.currentFragment(activity))).streamType = null;
        view.findViewById(R.id.voice_call_button).performClick();
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
    }

    /** The user drags the bar to a position and lets go; the audio plays on for two seconds. */
    private static void seekTo(SeekBar bar, int milliseconds) {
        bar.setProgress(milliseconds);
        // setProgress from code does not call onStopTrackingTouch, so the release is sent by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Two seconds let the slide of the new position appear at the next second.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static boolean shows(View view, String file) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.poi_image)).getDrawable()).getBitmap();
        // Compares pixels with a fresh decode of the asset, since the drawable is a different
        // object. Real pixels need the native graphics mode set on the class.
        return shown.sameAs(new SMAAssetManager(view.getContext()).getDrawable(file).getBitmap());
    }

    @Test
    public void withSpeakersDisabledPlayAsksForAHeadset() {
        AppStructure.getInstance().setDisableSpeakersSound(true);
        MainActivity activity = Screens.startMain();
        View view = PoiScreens.openPoi(activity, AppContent.getInstance().getPOI(1));
        ToggleButton play = view.findViewById(R.id.btn_sound);

        play.performClick();
        Screens.idle();
        // The play button stays off, and a dialog asks for a headset instead.
        assertFalse(play.isChecked());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's action button has the id poi_button_view_map.
        View askButton = dialog.findViewById(R.id.poi_button_view_map);
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.HEADSET_DETECT_HEADSET_CONNECTION_TEXT)));
        askButton.performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
