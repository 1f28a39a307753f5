package fr.solrivo.smartguide.poi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import android.webkit.WebView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;
import fr.solrivo.smartguide.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test support of the poi tests: starts MainActivity as the splash does and reads its screen. */
final class PoiScreens {
    private PoiScreens() { }

    /** MainActivity, started with the session extra the splash gives it, on the bundled content. */
    static MainActivity startMain() {
        Bundle extras = new Bundle();
        extras.putInt("extra_app_session_idx", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(extras);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Adds a POI, written as app_content.json writes it, to the loaded content and to tour 1. */
    static POI addPoi(String json) {
        POI poi = (POI) Utils.parseJsonString(json, POI.class);
        for (Media.MediaRole role : poi.medias_roles) role.media = AppContent.getInstance().getMedia(role.media_idx);
        AppContent.getInstance().getPois().add(poi);
        return poi;
    }

    /** Opens a POI as the tour list does. */
    static View openPoi(MainActivity activity, POI poi) {
        activity.replaceFragment(StructureManager.getPOIViewController(activity, poi.title, poi.player_type, 1, poi.idx, null), null, FragmentAnimation.SLIDE_RIGHT);
        idle();
        return current(activity).getView();
    }

    /** A user's tap on a link of a page shown in the web view. */
    static void tapLink(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
    }

    static List<String> screenTexts(MainActivity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static void idle() {
        // A second lets the screen be laid out and drawn, as the display's frames do.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** The fragment the navigation host shows now. */
    static Fragment current(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Visible texts under a view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
