package fr.solrivo.smartguide.lists;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.POIViewerFragment;

import static fr.solrivo.smartguide.Screens.currentFragment;

/** Test support of the list tests: reads the rows and the player of a screen. */
final class ListScreens {
    private ListScreens() { }

    /** "tour:poi" of the POI player now shown, as the view controller that opened it names them. */
    static String player(MainActivity activity) {
        Fragment shown = currentFragment(activity);
        // Any other fragment is returned as its string form, so a failing assertion names what is
        // on screen.
        if (!(shown instanceof POIViewerFragment)) return String.valueOf(shown);
        ViewControllerDescription vc = (ViewControllerDescription) shown.getArguments().getSerializable("extra_view_controller");
        // Built from the arguments the player was opened with, e.g. "1:3" for POI 3 of tour 1.
        return vc.getDescription("global_tour_idx") + ":" + vc.getDescription("poiIdx");
    }

    /** Adds tour 2, written without a POI list, to the loaded content. */
    static void addTourWithoutPois() {
        Tour empty = new Tour();
        empty.idx = 2;
        // Null rather than an empty list, so the code under test must cope with a tour that has no
        // POI list at all.
        empty.pois_idx = null;
        AppContent.getInstance().getTours().add(empty);
    }

    /** The rows the list of a screen shows, laid out on a phone-sized screen. */
    static List<View> rows(View screen) {
        RecyclerView list = screen.findViewById(R.id.list);
        // A fixed measure and layout makes the RecyclerView create its rows; without a pass it has
        // no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        // Only rows laid out within the 4000 px height are counted; rows beyond it are left out.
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
        // A view counts as shown only if it and every ancestor up to the root are VISIBLE.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }
}
