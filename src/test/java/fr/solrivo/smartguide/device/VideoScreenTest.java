/*
 * Opens VideoFragment from the main screen through StructureManager and checks playback with
 * ShadowMediaPlayer. A style for "VideoFragment" turns on the volume button and autoplay. A stream
 * plays and pauses when the user goes back. The data source is the URL for streams and the asset's
 * file descriptor for bundled files, and a missing asset opens no player.
 */
package fr.solrivo.smartguide.device;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.video.SMAVideoView;
import fr.solrivo.smartguide.ui.fragment.VideoFragment;
import fr.solrivo.smartguide.utils.StructureManager;

/** J28: a video opened from a link plays in the styled player and pauses when left. */
@RunWith(RobolectricTestRunner.class)
public class VideoScreenTest {

    @Test
    public void streamPlaysWithVolumeControlAndPausesWhenLeft() {
        String url = "http://127.0.0.1:1/clip.mp4";
        // ShadowMediaPlayer only plays sources given media info. A 60000 ms duration with no
        // preparation delay lets autoplay start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The style must be set on AppStructure before startMain so the fragment finds it when it
        // opens.
        ClassStyleDescription style = new ClassStyleDescription();
        style.action = "VideoFragment";
        style.descriptions = new HashMap<>();
        style.descriptions.put("display_volume_manager", true);
        style.descriptions.put("video_autoplay", true);
        AppStructure.getInstance().setClassStyleDescriptions(java.util.Collections.singletonList(style));

        MainActivity activity = Screens.startMain();
        Fragment fragment = Screens.open(activity, StructureManager.getVideoViewController(activity, "Film", url));

        assertTrue(fragment instanceof VideoFragment);
        SMAVideoView video = fragment.getView().findViewById(R.id.videoView);
        assertTrue("autoplay starts the stream", video.isPlaying());
        ImageView volume = video.findViewById(R.id.volume_button);
        assertEquals(View.VISIBLE, volume.getVisibility());

        // Back, followed by an idle, pops the video screen, and the same view must then be paused.
        activity.onBackPressed();
        Screens.idle();
        assertFalse("leaving the screen pauses the video", video.isPlaying());
    }

    @Test
    public void sourceIsTheStreamUrlOrTheBundledFileWithoutItsAssetPrefix() {
        // Assets are opened through a file descriptor, so every descriptor is mapped to "bundled
        // file" to give a comparable source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled file");
        java.util.List<DataSource> opened = new java.util.ArrayList<>();
        // The provider records every source opened. 65000 ms is shown as "0:00 / 1:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> { opened.add(source); return new ShadowMediaPlayer.MediaInfo(65000, 0); });
        MainActivity activity = Screens.startMain();
        Fragment bundled = Screens.open(activity,
                StructureManager.getVideoViewController(activity, "Film", "file:///android_asset/poi1_audio.wav"));
        assertTrue(String.join("\n", Screens.texts(bundled.getView())).contains("0:00 / 1:05"));
        assertEquals(1, opened.size());
        // The asset prefix is not passed on as a URL; the player gets the descriptor source
        // instead.
        assertEquals(DataSource.toDataSource("bundled file"), opened.get(0));

        Screens.open(activity, StructureManager.getVideoViewController(activity, "Film", "https://127.0.0.1:1/v.mp4"));
        // An https link goes to the player unchanged as the second source.
        assertEquals(DataSource.toDataSource("https://127.0.0.1:1/v.mp4"), opened.get(1));

        Fragment missing = Screens.open(activity,
                StructureManager.getVideoViewController(activity, "Film", "file:///android_asset/none.mp4"));
        // A missing asset adds no source, so the count stays 2 and no time text with " / "
        // appears.
        assertEquals("a missing file opens no player", 2, opened.size());
        assertFalse(String.join("\n", Screens.texts(missing.getView())).contains(" / "));
    }
}
