/*
 * Exercises the Mapbox map screen. The bundled content's first map is replaced by one parsed from
 * a JSON string with engine "mapbox", and the plan calibration gives the three POIs lat/lng. The
 * tests cover three areas: pin taps, the locate button and the location-update lifecycle; the POI
 * map button choosing this engine; and tag filtering of marker layers together with the results
 * bar. Style layers are looked up by id, so the asserts rely on the ids marker-layer-<n> and
 * callout-layer-<n> that the screen gives them.
 */
package fr.solrivo.smartguide.maps;

import android.Manifest;
import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Map;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.MapboxFragment;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static fr.solrivo.smartguide.Screens.*;
import static fr.solrivo.smartguide.maps.MapsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J26: the Mapbox map (MapboxFragment on the Mapbox stand-in). */
@RunWith(RobolectricTestRunner.class)
public class MapboxMapTest {

    /**
     * Read by the app's JSON reader into a Map; start_lat, start_lng and start_zoom are the camera
     * values checked right after opening, and the skinning URI is checked as the style URI.
     */
    private static final String MAPBOX_MAP = "{\"idx\": 1, \"engine\": \"mapbox\", \"url_mapbox_skinning\": \"mapbox://styles/guide/city\","
            + " \"start_lat\": 48.85, \"start_lng\": 2.35, \"start_zoom\": 12,"
            + " \"media_role\": {\"role\": \"MediaRolePlayer\", \"media_idx\": 101}}";

    @Test
    public void pinTapShowsCalloutThenOpensPlayerAndLocateCentres() throws Exception {
        MainActivity activity = startApp();
        // Granted before the screen opens, so the location component can be enabled, as checked
        // below.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        useMapboxMap();
        activity.replaceFragment(controller("MapboxFragment", "global_tour", 1));
        idle(1);
        MapView mapView = find(currentFragment(activity).requireView(), MapView.class).get(0);
        // The MapboxMap comes from an async callback, so it is fetched through mapOf, which runs
        // the looper.
        MapboxMap map = mapOf(mapView);
        assertEquals(new LatLng(48.85, 2.35), map.getCameraPosition().target);
        assertEquals(12, map.getCameraPosition().zoom, 0.001);
        Style style = map.getStyle();
        assertEquals("mapbox://styles/guide/city", style.getUri());
        assertTrue(map.getLocationComponent().isLocationComponentEnabled());

        // First tap on the Green Gallery's pin: its callout; second tap: its player
        PointF pin = map.getProjection().toScreenLocation(new LatLng(48.855, 2.36));
        // Moves the tap 9 dp up from the POI's projected point, converted to pixels with the
        // display density; at density 2 that is 18 px.
        pin.y -= 9 * activity.getResources().getDisplayMetrics().density;
        tap(mapView, pin);
        // The callout layer of POI 2 turns visible while POI 1's stays hidden; "visible" and
        // "none" are Mapbox visibility values.
        assertEquals("visible", style.getLayer("callout-layer-2").getVisibility().getValue());
        assertEquals("none", style.getLayer("callout-layer-1").getVisibility().getValue());

        // The locate button centres on the user's last fix at zoom 13
        LocationManager locations = (LocationManager) activity.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.86);
        here.setLongitude(2.34);
        // The fix carries both a wall-clock time and an elapsed-realtime stamp, as a complete
        // Location does.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(here);
        // The first visible FloatingActionButton under the map view is taken as the locate button.
        find(mapView, FloatingActionButton.class).get(0).performClick();
        idle(1);
        assertEquals(new LatLng(48.86, 2.34), map.getCameraPosition().target);
        assertEquals(13, map.getCameraPosition().zoom, 0.001);

        // Records how many update listeners the map registered, so the same count can be expected
        // after coming back.
        int listening = shadowOf(locations).getLocationUpdateListeners().size();
        assertTrue(listening > 0);
        // The projection is computed again because the locate step moved the camera to a new
        // target and zoom.
        pin = map.getProjection().toScreenLocation(new LatLng(48.855, 2.36));
        pin.y -= 9 * activity.getResources().getDisplayMetrics().density;
        tap(mapView, pin);
        assertEquals("POIViewerFragment", currentFragment(activity).getClass().getSimpleName());
        assertEquals(2, poiOf(currentFragment(activity)));
        // The map's location updates end when it is left, and start once more when it is back
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
        activity.onBackPressed();
        idle(1);
        assertTrue(currentFragment(activity) instanceof MapboxFragment);
        // Coming back registers the same number of listeners as before, not one more.
        assertEquals(listening, shadowOf(locations).getLocationUpdateListeners().size());
    }

    /** Engine choice: a POI's map button opens Mapbox for a "mapbox" map, centred on the POI with its callout. */
    @Test
    public void poiMapButtonOpensMapboxOnThatPoi() throws Exception {
        MainActivity activity = startApp();
        useMapboxMap();
        // The map view controller for a Mapbox map carries the fragment's fully qualified class
        // name as its action.
        assertEquals("fr.solrivo.smartguide.ui.fragment.MapboxFragment",
                StructureManager.getMapViewController(activity, "MapBox", "t", 1, 3).action);
        // POI 3 is the Red Hall; its calibrated lat/lng is the camera target checked below.
        activity.replaceFragment(StructureManager.getPOIViewController(activity, "The Red Hall", 0, 1, 3, null));
        idle(2);
        currentFragment(activity).requireView().findViewById(R.id.poi_button_map).performClick();
        idle(2);
        assertTrue(currentFragment(activity) instanceof MapboxFragment);
        MapboxMap map = mapOf(find(currentFragment(activity).requireView(), MapView.class).get(0));
        assertEquals(new LatLng(48.825, 2.38), map.getCameraPosition().target);
        // In this single-POI mode the callout layer id ends in null, and the test uses it as the
        // screen names it.
        assertEquals("visible", map.getStyle().getLayer("callout-layer-null").getVisibility().getValue());
    }

    /** Chosen tags leave on the map only the pins of the matching POIs, counted in the results bar. */
    @Test
    public void pinsAndResultsBarFollowTagFilter() throws Exception {
        MainActivity activity = startApp();
        useMapboxMap();
        AppContent content = AppContent.getInstance();
        // POIs 1 and 3 get the tag "stone" and POI 2 gets "wood", so each tag selects a known set
        // of pins.
        for (int i = 1; i <= 3; i++) content.getPOI(i).filter_tags = Arrays.asList(i == 2 ? "wood" : "stone");
        // With the "or" mode a POI matching any active tag stays on the map.
        SharedPref.write("SHARED_PREF_FILTER_MODE", "or");
        activity.replaceFragment(controller("MapboxFragment", "global_tour", 1));
        idle(1);
        View screen = currentFragment(activity).requireView();
        Style style = mapOf(find(screen, MapView.class).get(0)).getStyle();

        content.addActiveTag("stone");
        // Only marker layers 1 and 3 remain, and the bar counts them as "2 results".
        assertEquals(Arrays.asList("marker-layer-1", "marker-layer-3"), markerLayers(style));
        assertEquals("2 results", ((TextView) screen.findViewById(R.id.filter_result_text)).getText().toString());
        content.removeActiveTag("stone");
        // Removing the last active tag hides the results bar again.
        assertEquals(View.GONE, screen.findViewById(R.id.filter_bar).getVisibility());
        content.addActiveTag("wood");
        assertEquals(Arrays.asList("marker-layer-2"), markerLayers(style));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filter_bar).getVisibility());
        content.removeActiveTag("wood");
        // With no active tag all three marker layers come back.
        assertEquals(Arrays.asList("marker-layer-1", "marker-layer-2", "marker-layer-3"), markerLayers(style));
        assertEquals(View.GONE, screen.findViewById(R.id.filter_bar).getVisibility());
    }

    /**
     * Collects the ids of the marker layers and sorts them as strings, so layer order in the style
     * does not matter; for single-digit POI numbers that is numeric order.
     */
    private static List<String> markerLayers(Style style) {
        List<String> ids = new ArrayList<>();
        for (Layer layer : style.getLayers()) if (layer.getId().startsWith("marker-layer-")) ids.add(layer.getId());
        Collections.sort(ids);
        return ids;
    }

    /** The bundled plan turned into a Mapbox map, read by the app's own JSON reader; POIs get lat/lng. */
    @SuppressWarnings("unchecked")
    private static void useMapboxMap() {
        // The raw List cast is needed to write into getMaps(); set(0, …) assumes that list is
        // non-empty and accepts writes.
        Map mapbox = (Map) Utils.parseJsonString(MAPBOX_MAP, Map.class);
        ((List<Map>) AppContent.getInstance().getMaps()).set(0, mapbox);
        // Calibration runs after the swap so the POIs carry lat/lng when the screen opens.
        calibratePlan();
    }

    private static MapboxMap mapOf(MapView view) {
        // A one-element array lets the lambda store the map, since a lambda can only capture
        // effectively final locals.
        MapboxMap[] map = new MapboxMap[1];
        view.getMapAsync(m -> map[0] = m);
        // Runs the looper so the callback fires; the method returns null if it has not.
        idle(1);
        return map[0];
    }

    private static void tap(View view, PointF at) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share the same down time and point, 50 ms apart, so the map sees a short
        // single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // Idles so that the click handling the tap starts has run before the caller asserts.
        idle(1);
    }
}
