/*
 * Robolectric tests of the POI search screen, opened on tour 1 (and in one test on an empty tour 2
 * too). Setting the SearchView query filters the rows at once by title or cartel number, and
 * tapping a row opens the player. Other tests cover a POI with no cartel number, a tour without
 * POIs, and a tag made active while the screen is shown, which needs idle() for the reload.
 */
package fr.solrivo.smartguide.lists;

import android.view.View;
import android.widget.SearchView;

import java.util.Arrays;
import java.util.Collections;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static fr.solrivo.smartguide.Screens.*;
import static fr.solrivo.smartguide.lists.ListScreens.*;
import static org.junit.Assert.*;

/** J11: the POI search screen. */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchTest {

    @Test
    public void typingFiltersByTitleOrCartelNumberAndATapOpensThePoi() {
        MainActivity activity = startMain();
        View screen = open(activity, controller("ListPOISearchFragment", "global_tours", Arrays.asList(1), "list_cell_type", 1)).getView();
        SearchView search = screen.findViewById(R.id.searchView);
        // With no query, all three POIs of tour 1 are listed.
        assertEquals(3, rows(screen).size());

        // "GREEN" finds "The Green Gallery", so case is ignored.
        search.setQuery("GREEN", false);
        assertEquals(Collections.singletonList("102 - The Green Gallery"), titles(screen));
        // "03" appears only in cartel 103, so part of a cartel number is enough to match.
        search.setQuery("03", false);
        assertEquals(Collections.singletonList("103 - The Red Hall"), titles(screen));
        search.setQuery("unicorn", false);
        assertTrue(rows(screen).isEmpty());
        // An empty query brings back all three rows.
        search.setQuery("", false);
        assertEquals(3, rows(screen).size());

        // "room" matches only The Blue Room, so row 0 opens "1:1".
        search.setQuery("room", false);
        rows(screen).get(0).performClick();
        idle();
        assertEquals("1:1", player(activity));
    }

    @Test
    public void aPoiWithoutCartelNumberIsMatchedByItsTitle() {
        MainActivity activity = startMain();
        // With no cartel number, the row title has no number prefix, as the expected "The Green
        // Gallery" shows.
        AppContent.getInstance().getPOI(2).cartel_number = null;
        View screen = open(activity, controller("ListPOISearchFragment", "global_tours", Arrays.asList(1), "list_cell_type", 1)).getView();
        SearchView search = screen.findViewById(R.id.searchView);

        search.setQuery("room", false);
        assertEquals(Collections.singletonList("101 - The Blue Room"), titles(screen));
        search.setQuery("le", false);
        // "le" appears only in "Gallery", so the POI without a cartel number is found by its
        // title.
        assertEquals(Collections.singletonList("The Green Gallery"), titles(screen));
    }

    @Test
    public void aTourWithoutPoisAddsNoRow() {
        MainActivity activity = startMain();
        addTourWithoutPois();
        // The query "the" matches all three POIs of tour 1. The count stays at 3, so tour 2's null
        // list adds nothing.
        View screen = open(activity, controller("ListPOISearchFragment", "global_tours", Arrays.asList(2, 1), "list_cell_type", 1)).getView();

        ((SearchView) screen.findViewById(R.id.searchView)).setQuery("the", false);
        assertEquals(3, rows(screen).size());
    }

    @Test
    public void aTagChosenWhileTheSearchIsShownFiltersItAndShowsTheResultsBar() {
        MainActivity activity = startMain();
        AppContent.getInstance().getPOI(2).filter_tags = Arrays.asList("painting");
        View screen = open(activity, controller("ListPOISearchFragment", "global_tours", Arrays.asList(1), "list_cell_type", 1)).getView();
        // No tag is active, so the filter bar is hidden.
        assertFalse(shown(screen.findViewById(R.id.filter_bar)));

        // The mode is set to "or" before "painting" becomes active, so only POI 2 stays. idle()
        // runs the reload of the screen already shown.
        SharedPref.write("SHARED_PREF_FILTER_MODE", "or");
        AppContent.getInstance().addActiveTag("painting");
        idle();
        assertEquals(Collections.singletonList("102 - The Green Gallery"), titles(screen));
        assertTrue(shown(screen.findViewById(R.id.filter_bar)));
        assertEquals("1 result", text(screen, R.id.filter_result_text));
    }
}
