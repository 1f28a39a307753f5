/*
 * Checks the tab and flip containers and beacon-driven tab switching. The @Before method writes
 * one app structure holding containers 10, 15, 17 and 20, the list screens they contain and a map
 * screen, then starts the main activity. Each test opens one container with replaceFragment and
 * idles before reading views. Pagers and containers are found by using the container's view
 * controller idx as the view id. The beacon test keeps the activity controller so it can pause and
 * resume the activity.
 */
package fr.solrivo.smartguide.shell;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.beacon.Beacon;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.StructureManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J33: TabFragment shows its children under a tab bar (pager or fragment container); FlipFragment flips them. */
@RunWith(RobolectricTestRunner.class)
public class ContainersTest {

    /**
     * Kept so a test can drive the activity's lifecycle, as the pause and resume below do.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void structure() {
        // Containers 10 and 15 both hold screens 11 and 12, so their tab bars read A and B; 15
        // differs only by the fragmentContainer tab mode. Screen 12 carries a tab icon, screens 16
        // and 17 name the missing screen 99, and 30 is a map screen on tour 1.
        Shell.structure("PagerTabActivity", "1", "",
                Shell.vc(1, "GenericListFragment", "Home", ",'viewControllers':[]"),
                Shell.vc(10, "TabFragment", "Tabs", ",'viewControllers':[11,12]"),
                Shell.vc(15, "TabFragment", "Tabs", ",'viewControllers':[11,12],'tabMode':'fragmentContainer'"),
                Shell.vc(20, "FlipFragment", "Flip", ",'viewControllers':[11,12]"),
                Shell.vc(11, "GenericListFragment", "A", ",'viewControllers':[13]"),
                Shell.vc(12, "GenericListFragment", "B", ",'viewControllers':[14],'tabIcon':'tab_map.png'"),
                Shell.vc(13, "GenericListFragment", "Leaf", ",'viewControllers':[]"),
                Shell.vc(14, "GenericListFragment", "Other", ",'viewControllers':[]"),
                // 99 names no screen
                Shell.vc(16, "GenericListFragment", "Rooms", ",'viewControllers':[13,99]"),
                Shell.vc(17, "TabFragment", "Tabs", ",'viewControllers':[11,99,30]"),
                Shell.vc(30, "MapBeaconFragment", "Plan", ",'global_tour':1"));
        controller = Screens.startMainController();
        main = controller.get();
    }

    /**
     * Shared by the tab tests: opens the given container, checks the shell title and that the tab
     * labels are A then B, and returns the bar for clicking.
     */
    private TabLayout open(int idx) {
        main.replaceFragment(StructureManager.INSTANCE.getViewControllerByIdx(idx));
        Screens.idle();
        assertEquals("Tabs", Shell.title(main));
        TabLayout tabs = main.findViewById(R.id.tab_frag);
        assertEquals(java.util.Arrays.asList("A", "B"), Screens.texts(tabs));
        return tabs;
    }

    @Test
    public void tabFragmentPagesItsChildren() {
        TabLayout tabs = open(10);
        // The pager's view id is the container's idx, here 10.
        ViewPager pager = main.findViewById(10);
        assertEquals(0, pager.getCurrentItem());
        tabs.getTabAt(1).view.performClick();
        Screens.idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    @Test
    public void tabFragmentInFragmentContainerShowsOneChildAtATime() {
        TabLayout tabs = open(15);
        // In fragmentContainer mode a single container view, id 15, swaps the child. Tab A shows
        // screen 11, whose row reads Leaf, and tab B shows screen 12, whose row reads Other.
        View container = main.findViewById(15);
        assertEquals(View.VISIBLE, container.getVisibility());
        List<String> texts = Screens.texts(container);
        assertTrue(texts.toString(), texts.contains("Leaf") && !texts.contains("Other"));
        tabs.getTabAt(1).view.performClick();
        Screens.idle();
        texts = Screens.texts(container);
        assertTrue(texts.toString(), texts.contains("Other") && !texts.contains("Leaf"));
    }

    @Test
    public void flipFragmentFlipsWithTheRightButtonAndShowsEachTitle() {
        main.replaceFragment(StructureManager.INSTANCE.getViewControllerByIdx(20));
        Screens.idle();
        ViewPager pager = main.findViewById(20);
        ImageButton flip = main.findViewById(R.id.btn_action);
        assertEquals("A", Shell.title(main));
        assertEquals(View.VISIBLE, flip.getVisibility());
        assertNotNull(flip.getDrawable());

        // Two flips go from page 0 to 1 and back to 0, so with two children the button toggles,
        // and the shell title follows the page shown.
        flip.performClick();
        Screens.idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("B", Shell.title(main));
        flip.performClick();
        Screens.idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("A", Shell.title(main));
    }

    @Test
    public void rowOfAMissingScreenOpensNothing() {
        main.replaceFragment(StructureManager.INSTANCE.getViewControllerByIdx(16));
        Screens.idle();
        RecyclerView list = Screens.currentFragment(main).getView().findViewById(R.id.list);
        // Both rows are listed, screen 13 and the missing 99; tapping the second opens nothing and
        // leaves Rooms as the title.
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        Screens.idle();
        assertEquals("Rooms", Shell.title(main));
    }

    /**
     * Validates a beacon of tour 1. The first detection starts its zone, the zone timer is then
     * set 4000 ms in the past, and the second detection sees a zone entered that long ago. Idle
     * lets the resulting screen change run.
     */
    private Beacon validated(Beacon beacon) {
        beacon.tour_idx = 1;
        beacon.minor = 7;
        main.getBeaconInterface().onBeaconDetected(beacon);
        main.setBeaconZoneTimer(new Date(System.currentTimeMillis() - 4000));
        main.getBeaconInterface().onBeaconDetected(beacon);
        Screens.idle();
        return beacon;
    }

    @Test
    public void beaconOfTheMapTourShowsTheMapTabAlsoAfterAPause() {
        AppContent.getInstance().setBeacons(new ArrayList<>());
        main.replaceFragment(StructureManager.INSTANCE.getViewControllerByIdx(17));
        // The beacon is validated as the screen opens, before its pages are laid out.
        main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().executePendingTransactions();
        // Screen 17 lists 11, 99 and 30. Since 99 gets no tab, the bar reads A and Plan, and
        // validating a tour 1 beacon selects the Plan page, index 1.
        Beacon first = validated(new Beacon());
        TabLayout tabs = main.findViewById(R.id.tab_frag);
        assertEquals(Arrays.asList("A", "Plan"), Screens.texts(tabs));
        ViewPager pager = main.findViewById(17);
        assertEquals(1, pager.getCurrentItem());

        // Back on the first tab, the screen locks and unlocks; the next beacon of the tour shows the map again.
        tabs.getTabAt(0).view.performClick();
        Screens.idle();
        // Pause then resume stands for the screen locking and unlocking. The first beacon is then
        // dropped and a new one validated, which must again select page 1.
        controller.pause().resume();
        main.getBeaconInterface().onBeaconNoLongerDetected(first);
        validated(new Beacon());
        assertEquals(1, pager.getCurrentItem());
    }
}
