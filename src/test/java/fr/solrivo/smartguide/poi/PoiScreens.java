package fr.solrivo.smartguide.poi;

import android.view.View;
import android.webkit.WebView;

import java.util.List;

import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;
import fr.solrivo.smartguide.ui.activity.MainActivity;

import static fr.solrivo.smartguide.Screens.currentFragment;
import static fr.solrivo.smartguide.Screens.idle;
import static fr.solrivo.smartguide.Screens.texts;
import static org.robolectric.Shadows.shadowOf;

/** Test support of the poi tests: adds and opens POIs, taps links and reads the screen. */
final class PoiScreens {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private PoiScreens() { }

    /** Adds a POI, written as app_content.json writes it, to the loaded content and to tour 1. */
    static POI addPoi(String json) {
        POI poi = (POI) Utils.parseJsonString(json, POI.class);
        // Parsing fills only media_idx. Each role is linked here to the loaded Media of that idx,
        // as the content loading links it.
        for (Media.MediaRole role : poi.medias_roles) role.media = AppContent.getInstance().getMedia(role.media_idx);
        // Appended to the loaded POI list only. The tour's pois_idx is left unchanged.
        AppContent.getInstance().getPois().add(poi);
        return poi;
    }

    /** Opens a POI as the tour list does. */
    static View openPoi(MainActivity activity, POI poi) {
        // Tour 1 and a null list, so the player gets no previous/next sequence.
        activity.replaceFragment(StructureManager.getPOIViewController(activity, poi.title, poi.player_type, 1, poi.idx, null), null, FragmentAnimation.SLIDE_RIGHT);
        idle();
        return currentFragment(activity).getView();
    }

    /** A user's tap on a link of a page shown in the web view. */
    static void tapLink(WebView webView, String url) {
        // Robolectric loads no page, so the client's override is called directly. idle() then runs
        // any fragment change the link started.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
    }

    /**
     * Reads the whole decor view, so toolbar and dialog texts count as well as the fragment's.
     */
    static List<String> screenTexts(MainActivity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
