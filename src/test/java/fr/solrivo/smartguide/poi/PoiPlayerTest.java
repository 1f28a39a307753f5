/*
 * Exercises the POI player screens under Robolectric. Each test starts the main activity through
 * Screens, puts a player fragment built by StructureManager.getPOIViewController into it, runs
 * queued work with Screens.idle, and then reads the view tree. Some tests change the shared
 * AppContent singleton before opening a player, by removing a media role, adding a tag or adding a
 * POI, so the player is built from the changed content. Button visibilities are checked against
 * what the sample POIs hold. Sharing is checked through the intent the activity tries to start.
 */
package fr.solrivo.smartguide.poi;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.POIFatherSonsFragment;
import fr.solrivo.smartguide.ui.fragment.POIViewerFragment;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: the POI player, opened from the tour list as ListPOIFragment opens it. */
@RunWith(RobolectricTestRunner.class)
public class PoiPlayerTest {

    @Test
    public void shortTextPlayerShowsPoiButtonsAndNextPrevious() {
        MainActivity activity = Screens.startMain();
        // The next POI has no list photo: its side of the bar shows no image.
        AppContent.getInstance().getPOI(3).medias_roles.removeIf(role -> role.role == Media.MediaRoleType.MediaRoleList);
        // The list 1, 2, 3 sets the order the bottom bar walks through. POI 2 is shown, so its
        // next neighbour is POI 3, the one whose list photo was just removed.
        activity.replaceFragment(StructureManager.getPOIViewController(activity, "The Green Gallery", 0, 1, 2, Arrays.asList(1, 2, 3)), null, FragmentAnimation.FADE);
        Screens.idle();

        Fragment fragment = Screens.currentFragment(activity);
        assertTrue(fragment instanceof POIViewerFragment);
        View view = fragment.getView();
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains("The Green Gallery"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.poi_image).getVisibility());
        // The Robolectric shadow keeps the last HTML passed to loadDataWithBaseURL. The check
        // below therefore sees the filled template: the POI's short text is present, and neither
        // the %shorttext% nor the %css% placeholder is left.
        ShadowWebView.LoadDataWithBaseURL html = shadowOf((android.webkit.WebView) view.findViewById(R.id.poi_short_text_html)).getLastLoadDataWithBaseURL();
        assertTrue(html.data, html.data.contains("<p>A long gallery of landscapes.</p>") && !html.data.contains("%shorttext%") && !html.data.contains("%css%"));
        // The sample POI has a map point, a transcript and no extra image, video, link or related POI.
        assertEquals(View.VISIBLE, view.findViewById(R.id.poi_button_map).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.poi_button_long_text).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.poi_button_additional_media).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.poi_button_video).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.poi_button_related_poi).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.poi_button_url).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.poi_bottom_bar).getVisibility());
        assertNull(((ImageView) view.findViewById(R.id.next_poi_image)).getDrawable());

        // Tapping next replaces the player with POI 3's player, and idle lets that fragment
        // transaction run before the screen is read.
        view.findViewById(R.id.bottom_bar_next_container).performClick();
        Screens.idle();
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains("The Red Hall"));
        // POI 3 is the last entry of the list 1, 2, 3, so its player hides the next side with
        // INVISIBLE, which keeps the space, rather than GONE.
        assertEquals(View.INVISIBLE, Screens.currentFragment(activity).getView().findViewById(R.id.bottom_bar_next_container).getVisibility());
    }

    @Test
    public void fullScreenAndLongTextPlayersShowThePoi() {
        MainActivity activity = Screens.startMain();
        // Types 1 and 2 go through the same checks. Each pass replaces the previous player on the
        // same activity, and the type goes into the assertion message so a failure names it.
        for (int type : new int[]{1, 2}) {
            activity.replaceFragment(StructureManager.getPOIViewController(activity, "The Blue Room", type, 1, 1, null), null, FragmentAnimation.SLIDE_RIGHT);
            Screens.idle();
            View view = Screens.currentFragment(activity).getView();
            assertTrue("type " + type, Screens.texts(activity.getWindow().getDecorView()).contains("The Blue Room"));
            assertEquals(View.VISIBLE, view.findViewById(R.id.poi_image).getVisibility());
        }
    }

    @Test
    public void shareSendsThePoiFromAPlayerWithoutStyleOrOpenedWithThePoiItself() {
        // Granted on the application shadow before the activity starts, so the storage permission
        // is already held when share runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The share button is expected only with this tag, so it is added to POI 1 here; the
        // father POI below carries the same tag in its JSON.
        AppContent.getInstance().getPOI(1).tags.add("player_shareable");
        MainActivity activity = Screens.startMain();
        // The full-screen player has no class style.
        activity.replaceFragment(StructureManager.getPOIViewController(activity, "The Blue Room", 1, 1, 1, null), null, FragmentAnimation.SLIDE_RIGHT);
        Screens.idle();
        assertShares(activity, "The Blue Room");

        // A father page given its POI in the arguments reads no view controller.
        POI father = PoiScreens.addPoi("{\"idx\": 20, \"title\": \"The Wing\", \"player_type\": 4, \"short_text\": \"\", \"tags\": [\"player_shareable\"],"
                + " \"related_pois_idx\": [2], \"medias_roles\": [{\"role\": \"MediaRolePlayer\", \"media_idx\": 11}]}");
        // POI 20, added to the content by addPoi, is passed wrapped in a RestrictedTourPOI with
        // tour 1, and type 4 is expected to give a father-sons fragment.
        activity.replaceFragment(StructureManager.getPOIViewController(activity, "The Wing", 4, 1, 20, null), new RestrictedTourPOI(father, 1), FragmentAnimation.SLIDE_RIGHT);
        Screens.idle();
        assertTrue(Screens.currentFragment(activity) instanceof POIFatherSonsFragment);
        assertShares(activity, "The Wing");
    }

    /**
     * Taps the current screen's share button and checks the intent the activity tried to start:
     * ACTION_SEND with an EXTRA_TEXT exactly equal to the POI title. getNextStartedActivity takes
     * that intent off the shadow's queue, so two calls in one test each see their own share. If
     * nothing was started it returns null, and the test fails on getAction.
     */
    private static void assertShares(MainActivity activity, String title) {
        View share = Screens.currentFragment(activity).getView().findViewById(R.id.poi_button_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(title, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
