/*
 * Robolectric tests of the favourites feature, run through the UI and through the storage helper.
 * The first test opens the favourites list (tour id -1) and the POI player on the same activity.
 * Each click on the player's bookmark button adds or removes the POI, and the list is reopened
 * after each click so it shows the new state. The second test calls Favorites directly on the
 * application context and checks the stored string and the membership checks.
 */
package fr.solrivo.smartguide.lists;

import android.content.Context;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.Favorites;
import fr.solrivo.smartguide.utils.StructureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static fr.solrivo.smartguide.Screens.*;
import static fr.solrivo.smartguide.lists.ListScreens.*;
import static org.junit.Assert.*;

/** J15: the player's bookmark button and the favourites tour (-1). */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void bookmarkButtonAddsAndRemovesThePoiOfTheFavouritesList() {
        MainActivity activity = startMain();
        // Favourites are switched on before the player is opened, because the test expects the
        // player to show the bookmark button.
        AppStructure.getInstance().setFavoritesEnabled(true);
        // The same descriptor is reopened after each click, so every check reads the same tour
        // list, which holds only the id -1.
        ViewControllerDescription favourites = controller("ListPOIFragment", "global_tours", Arrays.asList(-1), "list_cell_type", 1);

        View list = open(activity, favourites).getView();
        // Nothing has been bookmarked yet, so the list has no rows and the empty-state view is
        // shown instead.
        assertTrue(rows(list).isEmpty());
        assertTrue(shown(list.findViewById(R.id.fragment_list_empty_state)));
        assertEquals("No favourites yet", text(list, R.id.fragment_list_empty_state));

        // The player opens "The Green Gallery" with the arguments 0, 1 and 2 as given. The titles
        // check below shows that this click stores that POI.
        View player = open(activity, StructureManager.getPOIViewController(activity, "The Green Gallery", 0, 1, 2)).getView();
        assertTrue(shown(player.findViewById(R.id.poi_button_favorite)));
        player.findViewById(R.id.poi_button_favorite).performClick();

        // A fresh open rebuilds the list from what the click stored, so the list now has one row
        // and the empty state is hidden.
        list = open(activity, favourites).getView();
        assertEquals(Collections.singletonList("The Green Gallery"), titles(list));
        assertFalse(shown(list.findViewById(R.id.fragment_list_empty_state)));

        // A second click, on a newly opened player for the same POI, removes it again, so the
        // button toggles rather than only adding.
        player = open(activity, StructureManager.getPOIViewController(activity, "The Green Gallery", 0, 1, 2)).getView();
        player.findViewById(R.id.poi_button_favorite).performClick();
        list = open(activity, favourites).getView();
        assertTrue(rows(list).isEmpty());
        assertTrue(shown(list.findViewById(R.id.fragment_list_empty_state)));
    }

    @Test
    public void favouritesAreStoredAsSlashSeparatedTourColonPoiIds() {
        Context context = RuntimeEnvironment.getApplication();
        // Each added id gets a leading "/" and goes at the end in call order, so two adds give
        // "/1:13/2:2".
        Favorites.addPoiAsFavorite(context, "1:13");
        Favorites.addPoiAsFavorite(context, "2:2");
        assertEquals("/1:13/2:2", Favorites.getFavorites(context));
        // This is true even though only "2:2" holds POI 2, so the check does not need the tour
        // part to match.
        assertTrue(Favorites.isPoiFavorite(context, "1:2"));
        // Only whole POI numbers match: 3 is not 13.
        assertFalse(Favorites.isPoiFavorite(context, "1:3"));

        // Removing the first entry also drops its separator, which leaves "/2:2" and not "//2:2".
        Favorites.removePoiAsFavorite(context, "1:13");
        assertEquals("/2:2", Favorites.getFavorites(context));
        assertFalse(Favorites.isPoiFavorite(context, "1:13"));
    }
}
