package fr.solrivo.smartguide.maps;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.map.SMAMapView;
import fr.solrivo.smartguide.ui.components.map.callout.SampleCallout;
import fr.solrivo.smartguide.ui.components.tab.SMATabLayout;
import fr.solrivo.smartguide.ui.fragment.MapFragment;
import fr.solrivo.smartguide.utils.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static fr.solrivo.smartguide.Screens.*;
import static fr.solrivo.smartguide.maps.MapsSupport.*;
import static org.junit.Assert.*;

/** J23: the museum plan map (MapFragment with SMAMapView). */
@RunWith(RobolectricTestRunner.class)
public class PlanMapTest {

    /** Map tab of the bundled structure: pins from x/y, zoom limits, pin tap, callout tap opens the player. */
    @Test
    public void mapTabShowsPinsAndCalloutOpensPlayer() throws Exception {
        MainActivity activity = startApp();
        SMATabLayout tabs = activity.findViewById(R.id.tab);
        ViewPager pager = activity.findViewById(R.id.pager);
        // The app opens on the first tab.
        assertEquals(0, tabs.getSelectedTabPosition());
        // The tab bar follows the pager, and the pager the tapped tab
        pager.setCurrentItem(1);
        idle(1);
        assertEquals(1, tabs.getSelectedTabPosition());
        // A tap on the tab's own view, not a pager call.
        tabs.getTabAt(2).view.performClick();
        idle(1);
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals(2, pager.getCurrentItem());
        // Titles in the structure's selected / unselected colours
        assertEquals(Color.parseColor("#FFC107"), find(tabs.getTabAt(2).view, TextView.class).get(0).getCurrentTextColor());
        assertEquals(Color.parseColor("#90A4AE"), find(tabs.getTabAt(1).view, TextView.class).get(0).getCurrentTextColor());

        SMAMapView map = find(activity.getWindow().getDecorView(), SMAMapView.class).get(0);
        // FIT (map_fill_mode 0): the map opens with the whole 1024 x 768 plan in view; zoom stops at 3
        float fit = Math.min(map.getWidth() / 1024f, map.getHeight() / 768f);
        assertEquals(fit, map.getScale(), 0.001f);
        // Asks for 10; the map clamps it to its maximum of 3.
        map.setScale(10f);
        idle(1);
        assertEquals(3f, map.getScale(), 0.001f);

        // Child 2 holds one pin per POI, in POI order.
        ViewGroup markers = (ViewGroup) map.getChildAt(2);
        assertEquals(3, markers.getChildCount());
        // Bottom centre of the Green Gallery's pin on its point (0.60, 0.45) of the plan
        View pin = markers.getChildAt(1);
        // At scale 3 the pin's bottom centre lies at 0.60 * 3072 = 1843.2 and 0.45 * 2304 =
        // 1036.8.
        assertEquals(0.60 * 1024 * 3, (pin.getLeft() + pin.getRight()) / 2.0, 1.5);
        assertEquals(0.45 * 768 * 3, pin.getBottom(), 1.5);

        pin.performClick();
        idle(1);
        SampleCallout callout = find(markers, SampleCallout.class).get(0);
        assertTrue(String.join("\n", texts(callout)).contains("102 - The Green Gallery"));
        callout.performClick();
        idle(2);
        assertEquals("POIViewerFragment", currentFragment(activity).getClass().getSimpleName());
        assertEquals(2, poiOf(currentFragment(activity)));
    }

    /** A POI player's map button opens the plan with that POI's pin alone, its callout open. */
    @Test
    public void poiMapButtonShowsSinglePinWithCallout() throws Exception {
        MainActivity activity = startApp();
        activity.replaceFragment(fr.solrivo.smartguide.utils.StructureManager.getPOIViewController(
                activity, "The Red Hall", 0, 1, 3, null));
        idle(2);
        currentFragment(activity).requireView().findViewById(R.id.poi_button_map).performClick();
        idle(2);
        assertTrue(currentFragment(activity) instanceof MapFragment);
        SMAMapView map = find(currentFragment(activity).requireView(), SMAMapView.class).get(0);
        ViewGroup markers = (ViewGroup) map.getChildAt(2);
        SampleCallout callout = find(markers, SampleCallout.class).get(0);
        // The single pin and its callout.
        assertEquals(2, markers.getChildCount());
        assertTrue(String.join("\n", texts(callout)).contains("103 - The Red Hall"));
        // Not a link in this mode: a tap leaves the map in place
        callout.performClick();
        idle(1);
        assertTrue(currentFragment(activity) instanceof MapFragment);

        // A tag chosen meanwhile, which only the Blue Room has, leaves the Red Hall's pin and callout, with no results bar
        AppContent content = AppContent.getInstance();
        // POI 1 is tagged "sculpture" and POIs 2 and 3 "painting", so the filter alone would drop
        // the Red Hall.
        for (int i = 1; i <= 3; i++) content.getPOI(i).filter_tags = Arrays.asList(i == 1 ? "sculpture" : "painting");
        SharedPref.write("SHARED_PREF_FILTER_MODE", "or");
        content.addActiveTag("sculpture");
        idle(1);
        // Single-POI mode ignores the filter: the pin and callout are still there.
        assertEquals(2, markers.getChildCount());
        assertEquals(View.GONE, currentFragment(activity).requireView().findViewById(R.id.filter_bar).getVisibility());
        // Clears the tag from the shared content before the test ends.
        content.removeActiveTag("sculpture");
    }

    /** A map made by newInstance(), without view controller, opens empty. */
    @Test
    public void mapWithoutControllerOpens() throws Exception {
        MainActivity activity = startApp();
        MapFragment map = MapFragment.Companion.newInstance();
        // commitNow, so the view exists when asserted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        assertNotNull(map.getView());
    }

    /** A calibrated map places pins from lat/lng; a tag change rebuilds them for the filtered tour. */
    @Test
    public void calibratedPinsFollowTagFilter() throws Exception {
        pinsFollowTagFilter(true);
    }

    /** A plan without calibration places pins from x/y, at opening and after a tag change alike. */
    @Test
    public void uncalibratedPinsFollowTagFilter() throws Exception {
        pinsFollowTagFilter(false);
    }

    private static void pinsFollowTagFilter(boolean calibrated) throws Exception {
        MainActivity activity = startApp();
        AppContent content = AppContent.getInstance();
        // Calibrating before the map opens makes it place pins from lat/lng. The calibrated points
        // match the x/y ones, so the expected positions are the same in both runs.
        if (calibrated) calibratePlan();
        // POI 2 is tagged "painting" and POIs 1 and 3 "sculpture".
        for (int i = 1; i <= 3; i++) content.getPOI(i).filter_tags = Arrays.asList(i == 2 ? "painting" : "sculpture");
        // View controller 3 of the bundled structure is the plan map.
        activity.replaceFragment(AppStructure.getInstance().getViewControllerDescription(3));
        idle(1);
        View screen = currentFragment(activity).requireView();
        SMAMapView map = find(screen, SMAMapView.class).get(0);
        ViewGroup markers = (ViewGroup) map.getChildAt(2);
        float scale = map.getScale();
        View pin = markers.getChildAt(1);
        // Plan pins stand on their point: horizontal centre and bottom edge.
        assertEquals(0.60 * 1024 * scale, (pin.getLeft() + pin.getRight()) / 2.0, 1.5);
        assertEquals(0.45 * 768 * scale, pin.getBottom(), 1.5);

        SharedPref.write("SHARED_PREF_FILTER_MODE", "or");
        content.addActiveTag("sculpture");
        idle(1);
        // Only POIs 1 and 3 are left, so child 1 is now the Red Hall at (0.80, 0.75).
        assertEquals(2, markers.getChildCount());
        pin = markers.getChildAt(1);
        assertEquals(0.80 * 1024 * scale, (pin.getLeft() + pin.getRight()) / 2.0, 1.5);
        assertEquals(0.75 * 768 * scale, pin.getBottom(), 1.5);
        assertEquals("2 results", ((TextView) screen.findViewById(R.id.filter_result_text)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filter_bar).getVisibility());
        content.removeActiveTag("sculpture");
    }
}
