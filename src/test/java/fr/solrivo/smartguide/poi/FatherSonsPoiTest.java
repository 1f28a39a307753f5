/*
 * Opens a father POI of player type 4 whose related_pois_idx lists 2, 3 and 99. It checks that the
 * fragment lists the children under a header. A row for an index missing from the content opens
 * nothing, while a known child's row opens its viewer.
 */
package fr.solrivo.smartguide.poi;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.POIFatherSonsFragment;
import fr.solrivo.smartguide.ui.fragment.POIViewerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** J17: a father POI lists its children; a row opens the child's player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp") // a tall phone: the header and all the rows are on screen
public class FatherSonsPoiTest {

    @Test
    public void fatherPageListsChildrenAndOpensOne() {
        // 99 matches no POI in the content, so its row is expected with an empty title.
        POI father = PoiScreens.addPoi("{\"idx\": 20, \"title\": \"The Wing\", \"player_type\": 4, \"short_text\": \"\","
                + " \"related_pois_idx\": [2, 3, 99], \"medias_roles\": [{\"role\": \"MediaRolePlayer\", \"media_idx\": 11}]}");
        MainActivity activity = Screens.startMain();
        View view = PoiScreens.openPoi(activity, father);

        assertTrue(Screens.currentFragment(activity) instanceof POIFatherSonsFragment);
        assertTrue(PoiScreens.screenTexts(activity).contains("The Wing"));
        ViewGroup list = view.findViewById(R.id.father_sons_list);
        // The header image is inside the same list view as the rows.
        assertNotNull(list.findViewById(R.id.poi_image));
        View redHall = null;
        View unknown = null;
        // Rows are found by their title text, so the test does not depend on their order.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            if (title != null && "The Red Hall".contentEquals(title.getText())) redHall = list.getChildAt(i);
            if (title != null && title.getText().length() == 0) unknown = list.getChildAt(i);
        }
        assertTrue(Screens.texts(list).contains("The Green Gallery"));
        // The row of a POI missing from the content opens nothing.
        unknown.performClick();
        Screens.idle();
        // The same root view still on screen shows that the tap on the untitled row changed
        // nothing.
        assertSame(view, Screens.currentFragment(activity).getView());
        redHall.performClick();
        Screens.idle();
        assertTrue(Screens.currentFragment(activity) instanceof POIViewerFragment);
        assertTrue(PoiScreens.screenTexts(activity).contains("The Red Hall"));
    }
}
