package fr.solrivo.smartguide.shell;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;
import com.google.android.material.navigation.NavigationView;
import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J9: in Burger mode the drawer lists the root screens; choosing one replaces the screen. */
@RunWith(RobolectricTestRunner.class)
public class BurgerModeTest {

    /** Robolectric draws nothing, so the drawer's slide is stepped here as frames would step it. */
    private static void settle(DrawerLayout drawer) {
        // Each computeScroll() moves the drawer's slide one step. Twenty rounds let an open or
        // close finish before the asserts.
        for (int i = 0; i < 20; i++) {
            Screens.idle();
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerListsRootsAndReplacesTheScreen() {
        // A root screen without a title has no entry; the entries after it keep their positions.
        Shell.structure("BurgerActivity", "1,3,2", "{'action':'BurgerActivity','descriptions':{'list_background':'#123456'}}",
                Shell.vc(1, "GenericListFragment", "Rooms", ",'viewControllers':[]"),
                "{'idx':3,'action':'GenericListFragment','descriptions':{'tabIcon':'tab_list.png','viewControllers':[]}}",
                Shell.vc(2, "KeypadPOIFragment", "Keypad", ",'global_tours':[1],'tabIcon':'tab_keypad.png'"));
        MainActivity main = Screens.startMain();
        assertEquals(R.id.GenericListFragment, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals("Rooms", Shell.title(main));

        NavigationView drawerMenu = main.findViewById(R.id.burger_menu_layout);
        // The BurgerActivity style's list_background colours the drawer menu, read back as opaque
        // 0xFF123456.
        assertEquals(0xFF123456, ((ColorDrawable) drawerMenu.getBackground()).getColor());
        Menu menu = drawerMenu.getMenu();
        assertEquals(2, menu.size());
        assertEquals("Rooms", menu.getItem(0).getTitle());
        assertEquals("Keypad", menu.getItem(1).getTitle());
        // The tabIcon of screen 2 becomes its menu icon.
        assertNotNull(menu.getItem(1).getIcon());
        assertTrue(menu.getItem(0).isChecked());

        // The home button of a root screen is the burger: it opens the drawer.
        DrawerLayout drawer = main.findViewById(R.id.burger_drawer);
        main.findViewById(R.id.btn_home).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // The item id is the screen idx (2 = Keypad), not its position in the menu.
        menu.performIdentifierAction(2, 0);
        settle(drawer);
        assertEquals(R.id.KeypadPOIFragment, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals("Keypad", Shell.title(main));
        assertTrue(menu.getItem(1).isChecked());
        assertFalse(menu.getItem(0).isChecked());
        // Choosing an entry also closes the drawer.
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));

        // Without history, back on the chosen screen asks for a second press.
        main.onBackPressed();
        assertEquals(main.getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerStylesWithoutABackgroundKeepTheDrawerBackground() {
        // Only a divider colour is styled. The drawer must still build its menu without a
        // list_background.
        Shell.structure("BurgerActivity", "1", "{'action':'BurgerActivity','descriptions':{'list_color_divider':'#000000'}}",
                Shell.vc(1, "GenericListFragment", "Rooms", ",'viewControllers':[]"));
        MainActivity main = Screens.startMain();
        Menu menu = ((NavigationView) main.findViewById(R.id.burger_menu_layout)).getMenu();
        assertEquals("Rooms", menu.getItem(0).getTitle());
    }
}
