/*
 * Drives the beacon map on Robolectric: one beacon is put in the shared content, the beacon map
 * opens in tracking mode 2, and detections are fed through the activity's beacon interface. The
 * zone ImageView is read after each step. The activity's zone timer is backdated so that
 * validation needs no real wait.
 */
package fr.solrivo.smartguide.maps;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.beacon.Beacon;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.map.SMAMapView;
import fr.solrivo.smartguide.ui.components.map.callout.SampleCallout;
import fr.solrivo.smartguide.ui.fragment.MapBeaconFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static fr.solrivo.smartguide.Screens.*;
import static fr.solrivo.smartguide.maps.MapsSupport.*;
import static org.junit.Assert.*;

/** J25: the beacon map (MapBeaconFragment): a validated beacon shows its zone and callout, a lost one clears it. */
@RunWith(RobolectricTestRunner.class)
public class BeaconMapTest {

    @Test
    public void validatedBeaconShowsZoneUntilLost() throws Exception {
        MainActivity activity = startApp();
        // Only these fields are set; pois_idx names POI 2, whose callout text is checked once the
        // beacon is validated.
        Beacon gallery = new Beacon();
        gallery.idx = 1;
        gallery.tour_idx = 1;
        gallery.minor = 7;
        gallery.map_layer_name = "plan";
        gallery.pois_idx = Collections.singletonList(2);
        // Replaces the shared beacon list with this single beacon before the map screen opens.
        AppContent.getInstance().setBeacons(Arrays.asList(gallery));
        activity.replaceFragment(controller("MapBeaconFragment", "global_tour", 1, "map_beacon_tracking_mode", 2));
        idle(1);
        assertTrue(currentFragment(activity) instanceof MapBeaconFragment);
        View screen = currentFragment(activity).requireView();
        SMAMapView map = find(screen, SMAMapView.class).get(0);
        // Child 1 of the map view is taken as the zone image; it starts hidden because no beacon
        // has been seen.
        ImageView zone = (ImageView) map.getChildAt(1);
        assertEquals(View.GONE, zone.getVisibility());

        // Bluetooth is off: the banner shows, and a tap opens the dialog offering to turn it on
        View banner = screen.findViewById(R.id.permission_textview);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        idle(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_bluetooth).getVisibility());
        // Cancelled so that no dialog stays showing while detections are fed in.
        dialog.cancel();

        // Seen once, then again after 3 s in range: validated, its zone layer (first level found: 6 %) shows
        activity.getBeaconInterface().onBeaconDetected(gallery);
        // One sighting is not enough: the zone stays hidden until a later sighting comes after the
        // timer.
        assertEquals(View.GONE, zone.getVisibility());
        // Backdating the timer by 4 s puts the first sighting more than 3 s in the past without
        // making the test sleep.
        activity.setBeaconZoneTimer(new Date(System.currentTimeMillis() - 4000));
        activity.getBeaconInterface().onBeaconDetected(gallery);
        idle(1);
        assertEquals(View.VISIBLE, zone.getVisibility());
        // The drawable's intrinsic width tells which zone image was loaded.
        assertEquals(61, zone.getDrawable().getIntrinsicWidth());
        // Tracking mode 2: the callout of the beacon's first POI
        SampleCallout callout = find(map, SampleCallout.class).get(0);
        assertTrue(String.join("\n", texts(callout)).contains("102 - The Green Gallery"));

        activity.getBeaconInterface().onBeaconNoLongerDetected(gallery);
        idle(1);
        assertEquals(View.GONE, zone.getVisibility());
        // Losing the beacon also drops the drawable, not only the visibility.
        assertNull(zone.getDrawable());
    }
}
