/*
 * Covers the screens reached from a POI player's images. The main photo opens a zoomable
 * MediaImageFragment whose tap toggles the caption. A slideshow style without scale type shows a
 * pager instead of the single image. The additional-media button opens a MediaPagerFragment with a
 * page counter and arrows dimmed at its ends. That pager keeps its page when returned to with
 * back.
 */
package fr.solrivo.smartguide.poi;

import android.view.View;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.MediaImageFragment;
import fr.solrivo.smartguide.ui.fragment.MediaPagerFragment;
import fr.solrivo.smartguide.utils.StructureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J21 and J22: the image viewer and the gallery opened from a POI player. */
@RunWith(RobolectricTestRunner.class)
public class GalleryAndImageViewerTest {

    @Test
    public void mainPhotoOpensZoomableImageWhoseTapTogglesTheCaption() {
        MainActivity activity = Screens.startMain();
        View player = PoiScreens.openPoi(activity, AppContent.getInstance().getPOI(1));
        // Tapping the main photo pushes the viewer. idle() lets the fragment transaction run
        // before the fragment is checked.
        player.findViewById(R.id.poi_image).performClick();
        Screens.idle();

        assertTrue(Screens.currentFragment(activity) instanceof MediaImageFragment);
        View view = Screens.currentFragment(activity).getView();
        View image = view.findViewById(R.id.media_zoomable_image);
        View caption = view.findViewById(R.id.media_summary);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(Screens.texts(view).contains("The Blue Room"));
        // Each tap on the image flips the caption between GONE and VISIBLE, starting from visible.
        image.performClick();
        assertEquals(View.GONE, caption.getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, caption.getVisibility());

        // A viewer of no media, without its caption, opens empty.
        assertTrue(Screens.open(activity, StructureManager.getImageViewController(activity, "Photo", 0, false, true, 1)) instanceof MediaImageFragment);
    }

    @Test
    public void slideshowStyleWithoutScaleTypeShowsThePhotosInAPager() {
        MainActivity activity = Screens.startMain();
        // The style is changed in place on the shared AppStructure before the POI opens, so the
        // player reads the modified descriptions.
        ClassStyleDescription style = AppStructure.getInstance().getClassStyleDescription("POIShortTextFragment");
        style.descriptions.put("poi_display_slideshow", true);
        style.descriptions.remove("poi_int_image_scale_type");
        View player = PoiScreens.openPoi(activity, AppContent.getInstance().getPOI(1));
        // With poi_display_slideshow on and no poi_int_image_scale_type, the pager is shown and
        // the image view is gone.
        assertEquals(View.VISIBLE, player.findViewById(R.id.poi_pager).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.poi_image).getVisibility());
    }

    @Test
    public void galleryButtonPagesThroughTheAdditionalImages() {
        // Media 11 is the player photo. The two MediaRoleAdditional medias are the gallery pages,
        // hence the 1/2 counter.
        POI poi = PoiScreens.addPoi("{\"idx\": 9, \"title\": \"The Cabinet\", \"player_type\": 0, \"short_text\": \"\","
                + " \"medias_roles\": [{\"role\": \"MediaRolePlayer\", \"media_idx\": 11},"
                + " {\"role\": \"MediaRoleAdditional\", \"media_idx\": 21}, {\"role\": \"MediaRoleAdditional\", \"media_idx\": 31}]}");
        MainActivity activity = Screens.startMain();
        View player = PoiScreens.openPoi(activity, poi);
        assertEquals(View.VISIBLE, player.findViewById(R.id.poi_button_additional_media).getVisibility());
        player.findViewById(R.id.poi_button_additional_media).performClick();
        Screens.idle();

        assertTrue(Screens.currentFragment(activity) instanceof MediaPagerFragment);
        View view = Screens.currentFragment(activity).getView();
        assertTrue(PoiScreens.screenTexts(activity).contains("1/2"));
        assertTrue(Screens.texts(view).contains("The Green Gallery"));
        View previous = view.findViewById(R.id.previousImage);
        View next = view.findViewById(R.id.nextImage);
        // An arrow with nowhere to go is drawn at half alpha: previous on page 1, next on page 2.
        assertEquals(0.5f, previous.getAlpha(), 0f);
        next.performClick();
        Screens.idle();
        assertTrue(PoiScreens.screenTexts(activity).contains("2/2"));
        assertEquals(0.5f, next.getAlpha(), 0f);
        assertEquals(1f, previous.getAlpha(), 0f);

        // Back from another screen, the gallery still has its two pages, on the one left.
        PoiScreens.openPoi(activity, AppContent.getInstance().getPOI(2));
        // Back from POI 2 returns to the gallery, still with two pages and on the second.
        activity.onBackPressed();
        Screens.idle();
        assertTrue(Screens.currentFragment(activity) instanceof MediaPagerFragment);
        assertTrue(PoiScreens.screenTexts(activity).contains("2/2"));
    }
}
