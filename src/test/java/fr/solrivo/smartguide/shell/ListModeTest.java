/*
 * Robolectric test of the List start mode. A two-root structure is loaded, MainActivity starts on
 * the list screen, and tapping a row navigates to the root screen that row stands for.
 */
package fr.solrivo.smartguide.shell;

import static org.junit.Assert.*;

import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8 (menu part): in List mode, an image cell per root screen; a tap opens that screen. */
@RunWith(RobolectricTestRunner.class)
public class ListModeTest {

    @Test
    public void imageCellsOpenTheirScreens() {
        // Root 1 has one default image, root 2 a normal and a selected one; each row's image is
        // still a state list drawable.
        Shell.structure("ListActivity", "1,2", "",
                Shell.vc(1, "KeypadPOIFragment", "Keypad", ",'global_tours':[1],'default_image':'poi1_photo.png'"),
                Shell.vc(2, "GenericListFragment", "Rooms", ",'viewControllers':[],'default_list_image':'poi2_photo.png','default_list_image_selected':'poi3_photo.png'"));
        MainActivity main = Screens.startMain();
        assertEquals(R.id.MainListFragment, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals("Guide", Shell.title(main));
        RecyclerView list = main.findViewById(R.id.list);
        // One row per root, in the order 1,2.
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.row_image);
            assertTrue(image.getDrawable() instanceof StateListDrawable);
        }

        // The second row is root 2, titled Rooms.
        list.getChildAt(1).performClick();
        Screens.idle();
        assertEquals(R.id.GenericListFragment, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals("Rooms", Shell.title(main));
        // Off the list, the home button is shown.
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.btn_home).getVisibility());
    }
}
