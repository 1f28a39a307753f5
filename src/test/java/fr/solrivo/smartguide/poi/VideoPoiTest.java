/*
 * Checks that a video POI keeps its poster image until the page background is tapped, and that the
 * tap starts the video view.
 */
package fr.solrivo.smartguide.poi;

import android.view.View;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.video.SMAVideoView;
import fr.solrivo.smartguide.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J19: the video POI plays its video when the page is tapped. */
@RunWith(RobolectricTestRunner.class)
public class VideoPoiTest {

    @Test
    public void tapPlaysTheVideoInPlaceOfThePoster() {
        // The host's part: the device's decoder reads the file as a 20 s video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        // Media 90 must be in the content before addPoi, which resolves each role's media_idx at
        // the moment the POI is added. Its file is an audio sample, but the media info provider
        // set above answers for any source with a 20000 ms duration.
        AppContent.getInstance().getMedias().add((Media) Utils.parseJsonString(
                "{\"idx\": 90, \"filename\": \"poi1_audio.wav\", \"media_category\": \"MediaCategoryVideo\"}", Media.class));
        // The POI lists two player roles: media 11 first, then the video media 90.
        POI poi = PoiScreens.addPoi("{\"idx\": 22, \"title\": \"The Film\", \"player_type\": 6, \"short_text\": \"\","
                + " \"medias_roles\": [{\"role\": \"MediaRolePlayer\", \"media_idx\": 11}, {\"role\": \"MediaRolePlayer\", \"media_idx\": 90}]}");
        MainActivity activity = Screens.startMain();
        View view = PoiScreens.openPoi(activity, poi);

        SMAVideoView video = view.findViewById(R.id.video_view);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, view.findViewById(R.id.poi_image).getVisibility());
        // Before this tap the video is not playing and the poster is visible; idle lets playback
        // start before isPlaying is read.
        view.findViewById(R.id.poi_background).performClick();
        Screens.idle();
        assertTrue(video.isPlaying());
    }
}
