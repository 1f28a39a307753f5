package fr.solrivo.smartguide.maps;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Map;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.panorama.CalloutView;
import fr.solrivo.smartguide.ui.fragment.PanoramaFragment;
import fr.solrivo.smartguide.utils.StructureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static fr.solrivo.smartguide.Screens.*;
import static fr.solrivo.smartguide.maps.MapsSupport.*;
import static org.junit.Assert.*;

/** J27: the 360° panorama (PanoramaFragment), on a tall phone so the strip is much wider than the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h800dp")
public class PanoramaTest {

    @Test
    public void panoramaWrapsAndPinOpensPlayer() throws Exception {
        MainActivity activity = startApp();
        usePanorama();
        activity.replaceFragment(controller("PanoramaFragment", "global_tour", 1));
        idle(1);
        HorizontalScrollView scroll = currentFragment(activity).requireView().findViewById(R.id.fragment_panorama_scroll_view);
        RelativeLayout strip = scroll.findViewById(R.id.fragment_panorama_container);
        int total = strip.getWidth();
        int half = scroll.findViewById(R.id.imageLeft).getWidth();
        // The strip holds two copies of the picture side by side.
        assertEquals(2 * half, total);
        // It opens at the middle, which is the start of the second copy.
        assertEquals(total / 2, scroll.getScrollX());

        // Two pins per POI, one on each copy of the image: the Green Gallery at 0.60 of the first and second copy
        assertEquals(2 + 6, strip.getChildCount());
        // After the two images come the pins in POI order, so children 4 and 5 are the second
        // POI's.
        ImageView pin = (ImageView) strip.getChildAt(4);
        ImageView twin = (ImageView) strip.getChildAt(5);
        // Example: a 1000 px half gives (int) (0.60 * 1000) = 600, and its twin sits at 1600.
        assertEquals((int) (0.60 * (total / 2)), ((RelativeLayout.LayoutParams) pin.getLayoutParams()).leftMargin);
        assertEquals((int) (1.60 * (total / 2)), ((RelativeLayout.LayoutParams) twin.getLayoutParams()).leftMargin);
        assertEquals((int) (0.45 * strip.getHeight()), ((RelativeLayout.LayoutParams) pin.getLayoutParams()).topMargin);

        // Endless: past three quarters it jumps back half a strip, before a quarter forward, keeping the overshoot
        scroll.setScrollX(total - total / 4 + 10);
        assertEquals(total - total / 4 + 10 - total / 2, scroll.getScrollX());
        scroll.setScrollX(total / 4 - 10);
        assertEquals(total / 4 - 10 + total / 2, scroll.getScrollX());

        // An open callout is laid out again on every frame, so the host runs a few frames only
        pin.performClick();
        idleMs(300);
        CalloutView callout = find(strip, CalloutView.class).get(0);
        assertTrue(String.join("\n", texts(callout)).contains("The Green Gallery"));
        // Built as an XML layout builds it, a callout has its views too
        CalloutView fromXml = new CalloutView(activity, null);
        fromXml.setText("The Blue Room");
        fromXml.setDrawable();
        assertEquals(Arrays.asList("The Blue Room"), texts(fromXml));
        callout.performClick();
        idleMs(500);
        assertEquals("POIViewerFragment", currentFragment(activity).getClass().getSimpleName());
        assertEquals(2, poiOf(currentFragment(activity)));
    }

    /** A POI's map button on a panorama tour: single-POI mode, scrolled to its pin with the callout open. */
    @Test
    public void poiMapButtonScrollsToItsPin() throws Exception {
        MainActivity activity = startApp();
        usePanorama();
        activity.replaceFragment(StructureManager.getPOIViewController(activity, "The Blue Room", 0, 1, 1, null));
        idle(2);
        currentFragment(activity).requireView().findViewById(R.id.poi_button_map).performClick();
        // Its callout is laid out again on every frame, so the host runs a few frames only
        idleMs(500);
        assertTrue(currentFragment(activity) instanceof PanoramaFragment);
        HorizontalScrollView scroll = currentFragment(activity).requireView().findViewById(R.id.fragment_panorama_scroll_view);
        RelativeLayout strip = scroll.findViewById(R.id.fragment_panorama_container);
        // One is subtracted for the callout, which leaves two images and the single POI's two
        // pins.
        assertEquals(2 + 2, strip.getChildCount() - 1);
        CalloutView callout = find(strip, CalloutView.class).get(0);
        assertTrue(String.join("\n", texts(callout)).contains("The Blue Room"));
        // The pin on the second copy (0.25 is in the left half) is in view
        int x = ((RelativeLayout.LayoutParams) strip.getChildAt(3).getLayoutParams()).leftMargin;
        assertTrue(x > scroll.getScrollX() && x < scroll.getScrollX() + scroll.getWidth());
    }

    /** The tour's map becomes a 360° panorama of a bundled 640 x 480 picture. */
    private static void usePanorama() {
        Map map = AppContent.getInstance().getMap(1);
        map.media_role.role = Media.MediaRoleType.MediaRolePanorama360;
        map.media_role.media_idx = 11;
    }
}
