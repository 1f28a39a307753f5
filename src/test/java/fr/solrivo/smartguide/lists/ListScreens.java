package fr.solrivo.smartguide.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.POIViewerFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test support of the list tests: starts MainActivity as the splash does, opens screens, reads rows. */
final class ListScreens {
    private ListScreens() { }

    static MainActivity startMain() {
        Bundle extras = new Bundle();
        extras.putInt("extra_app_session_idx", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(extras);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A view controller as app_structure.json gives it: action, then key/value pairs. */
    static ViewControllerDescription vc(String action, Object... keyValues) {
        ViewControllerDescription vc = new ViewControllerDescription();
        vc.action = action;
        vc.descriptions = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) vc.descriptions.put((String) keyValues[i], keyValues[i + 1]);
        return vc;
    }

    /** Navigates as the app does and returns the fragment then shown. */
    static Fragment open(MainActivity activity, ViewControllerDescription vc) {
        activity.replaceFragment(vc);
        idle();
        return current(activity);
    }

    static Fragment current(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** "tour:poi" of the POI player now shown, as the view controller that opened it names them. */
    static String player(MainActivity activity) {
        Fragment shown = current(activity);
        if (!(shown instanceof POIViewerFragment)) return String.valueOf(shown);
        ViewControllerDescription vc = (ViewControllerDescription) shown.getArguments().getSerializable("extra_view_controller");
        return vc.getDescription("global_tour_idx") + ":" + vc.getDescription("poiIdx");
    }

    /** The rows the list of a screen shows, laid out on a phone-sized screen. */
    static List<View> rows(View screen) {
        RecyclerView list = screen.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The row_title text of each row ("" where a row has none). */
    static List<String> titles(View screen) {
        List<String> out = new ArrayList<>();
        for (View row : rows(screen)) {
            TextView title = row.findViewById(R.id.row_title);
            out.add(title == null ? "" : title.getText().toString());
        }
        return out;
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    /** Texts shown under a view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
