/*
 * Robolectric tests of the PagerTab start mode. roots() loads a structure of plain list screens R1
 * to Rn. The tests start MainActivity and drive its TabLayout and ViewPager. They cover the More
 * tab that gathers the roots past the fourth once there are more than five, and listener counts
 * kept across leaving and returning. They also cover StructureManager's ordered root list with and
 * without overflow, and back navigation that restores a page's title and right button, also on a
 * flip page.
 */
package fr.solrivo.smartguide.shell;

import static org.junit.Assert.*;

import android.graphics.drawable.StateListDrawable;
import android.view.*;
import android.widget.ImageView;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.StructureManager;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** J7: one tab per root screen; past five roots, four tabs and a "More" tab listing the rest. */
@RunWith(RobolectricTestRunner.class)
public class PagerTabTest {

    private static void roots(int count) {
        // Example for count 3: the descriptions are R3, R2, R1, while the root order string is
        // "1,2,3".
        String[] vcs = new String[count];
        StringBuilder order = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            // Listed in reverse: the tabs follow the structure's root order, not the descriptions'.
            vcs[count - i] = Shell.vc(i, "GenericListFragment", "R" + i, ",'viewControllers':[]");
            // A comma goes before every id but the first.
            order.append(i == 1 ? "" : ",").append(i);
        }
        Shell.structure("PagerTabActivity", order.toString(), "", vcs);
    }

    @Test
    public void moreTabListsTheOverflowAndOpensIt() {
        roots(6);
        MainActivity main = Screens.startMain();
        TabLayout tabs = main.findViewById(R.id.tab);
        // Six roots: four tabs, then More in place of R5 and R6.
        assertEquals(Arrays.asList("R1", "R2", "R3", "R4", "More"), Screens.texts(tabs));
        assertEquals(0, tabs.getSelectedTabPosition());
        // The icon is the first child of the tab's custom view and is a state list drawable.
        ImageView moreIcon = (ImageView) ((ViewGroup) tabs.getTabAt(4).getCustomView()).getChildAt(0);
        assertTrue(moreIcon.getDrawable() instanceof StateListDrawable);

        tabs.getTabAt(4).view.performClick();
        Screens.idle();
        assertEquals(4, tabs.getSelectedTabPosition());
        // Selection is mirrored on the custom views: More is selected, the first tab is not.
        assertTrue(tabs.getTabAt(4).getCustomView().isSelected());
        assertFalse(tabs.getTabAt(0).getCustomView().isSelected());
        assertEquals("More", Shell.title(main));
        View page = main.findViewById(R.id.pager);
        // The More page lists the overflow roots R5 and R6.
        assertTrue(Screens.texts(page).containsAll(Arrays.asList("R5", "R6")));
        // A tag chosen meanwhile leaves the screen lists without a results bar.
        AppContent.getInstance().addActiveTag("painting");
        Screens.idle();
        // On failure the message gives every text found on the page.
        assertTrue(Screens.texts(page).toString(), Screens.texts(page).stream().noneMatch(t -> t.contains("result")));

        Shell.click(page, "R6");
        // Tapping R6 opens that root's own list screen.
        assertEquals(R.id.GenericListFragment, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals("R6", Shell.title(main));
    }

    /** The listeners a view holds in the given field of its class. */
    private static int listeners(Object view, Class<?> type, String field) throws Exception {
        // The field is looked up on the class given, and setAccessible lifts the access check; the
        // result is the size of the list it holds.
        Field list = type.getDeclaredField(field);
        list.setAccessible(true);
        return ((List<?>) list.get(view)).size();
    }

    @Test
    public void leavingAndReturningKeepsOneListenerOfEachKind() throws Exception {
        roots(3);
        // The controller keeps the activity, so the test can drive its lifecycle.
        ActivityController<MainActivity> controller = Screens.startMainController();
        TabLayout tabs = controller.get().findViewById(R.id.tab);
        View pager = controller.get().findViewById(R.id.pager);
        // Counts before leaving, used as the baseline.
        int tabListeners = listeners(tabs, TabLayout.class, "selectedListeners");
        int pageListeners = listeners(pager, ViewPager.class, "mOnPageChangeListeners");
        // The user leaves the app and comes back: a tab selection still runs one listener (one analytics event).
        controller.pause().stop().restart().resume();
        Screens.idle();
        // Equal counts show the return added no second copy of any listener.
        assertEquals(tabListeners, listeners(tabs, TabLayout.class, "selectedListeners"));
        assertEquals(pageListeners, listeners(pager, ViewPager.class, "mOnPageChangeListeners"));
        tabs.getTabAt(2).view.performClick();
        Screens.idle();
        assertEquals("R3", Shell.title(controller.get()));
    }

    @Test
    public void overflowOnlyPastFiveRootsAndOnlyInPagerMode() {
        roots(5);
        // With exactly five roots there is no overflow: the fifth entry is R5 itself.
        assertEquals("R5", StructureManager.INSTANCE.getOrderedViewControllers(null, true).get(4).getTitle(RuntimeEnvironment.getApplication()));
        roots(7);
        List<ViewControllerDescription> tabs = StructureManager.INSTANCE.getOrderedViewControllers(RuntimeEnvironment.getApplication(), true);
        // Seven roots give five entries, the fifth a More entry whose viewControllers are roots 5,
        // 6 and 7.
        assertEquals(5, tabs.size());
        assertEquals(Arrays.asList(5, 6, 7), tabs.get(4).descriptions.get("viewControllers"));
        // More uses its own selected icon, not the roots' tab_list_selected.png.
        assertEquals("more_selected.png", tabs.get(4).getSelectedIconFile(RuntimeEnvironment.getApplication()));
        // With the flag false the list is not folded, so all seven roots come back.
        assertEquals(7, StructureManager.INSTANCE.getOrderedViewControllers(null, false).size());
    }

    @Test
    public void backOntoALaterPageRestoresItsTitleAndRightButton() {
        // Root 3 has a right action to screen 4 and child 13; root 2 is a flip of pages 11 and 12,
        // and page 11 also leads to 13.
        Shell.structure("PagerTabActivity", "1,2,3", "",
                Shell.vc(1, "GenericListFragment", "Quays", ",'viewControllers':[]"),
                Shell.vc(2, "FlipFragment", "Flip", ",'viewControllers':[11,12]"),
                Shell.vc(3, "GenericListFragment", "Floors", ",'viewControllers':[13],'default_right_action_id':4"),
                Shell.vc(4, "KeypadPOIFragment", "Keypad", ",'global_tours':[1]"),
                Shell.vc(11, "GenericListFragment", "A", ",'viewControllers':[13]"),
                Shell.vc(12, "GenericListFragment", "B", ",'viewControllers':[]"),
                Shell.vc(13, "GenericListFragment", "Ground floor", ",'viewControllers':[]"));
        MainActivity main = Screens.startMain();
        TabLayout tabs = main.findViewById(R.id.tab);
        View action = main.findViewById(R.id.btn_action);
        tabs.getTabAt(2).view.performClick();
        Screens.idle();
        assertEquals("Floors", Shell.title(main));
        Shell.click(main.findViewById(R.id.pager), "Ground floor");
        assertEquals("Ground floor", Shell.title(main));
        // The child screen has no right action of its own.
        assertEquals(View.INVISIBLE, action.getVisibility());

        main.onBackPressed();
        Screens.idle();
        assertEquals("Floors", Shell.title(main));
        // Back onto Floors brings its right button back.
        assertEquals(View.VISIBLE, action.getVisibility());
        tabs.getTabAt(0).view.performClick();
        Screens.idle();
        assertEquals("Quays", Shell.title(main));
        // Quays has no right action, so switching tabs hides it again.
        assertEquals(View.INVISIBLE, action.getVisibility());

        // The same from a flip page: the flip button then flips the page shown.
        tabs.getTabAt(1).view.performClick();
        Screens.idle();
        // A flip root shows its first page's title.
        assertEquals("A", Shell.title(main));
        Shell.click(main.findViewById(R.id.pager), "Ground floor");
        main.onBackPressed();
        Screens.idle();
        assertEquals("A", Shell.title(main));
        action.performClick();
        Screens.idle();
        // The flip moves to page B and its title.
        assertEquals("B", Shell.title(main));
    }
}
