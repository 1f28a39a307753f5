package fr.solrivo.smartguide.maps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.map.SMAMapView;
import fr.solrivo.smartguide.ui.fragment.MapGPSFragment;
import fr.solrivo.smartguide.utils.StructureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import static fr.solrivo.smartguide.Screens.*;
import static fr.solrivo.smartguide.maps.MapsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J24: the GPS map (MapGPSFragment): user pin from location fixes, compass, permission and GPS-off paths. */
@RunWith(RobolectricTestRunner.class)
public class GpsMapTest {

    @Test
    public void userPinFollowsLocationAndCompass() throws Exception {
        MainActivity activity = startApp();
        // Granted before the map opens, so it starts location updates instead of asking for the
        // permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is registered before the map opens, so the map finds it when it
        // starts listening.
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);
        // Calibration comes first, so the user pin is placed from lat/lng. Lng 2.30 to 2.40 spans
        // the plan's width and lat 48.90 to 48.80 its height.
        calibratePlan();
        activity.replaceFragment(controller("MapGPSFragment", "global_tour", 1, "map_user_pin", "location_icon.png"));
        idle(1);
        assertTrue(currentFragment(activity) instanceof MapGPSFragment);
        SMAMapView map = find(currentFragment(activity).requireView(), SMAMapView.class).get(0);

        // A fix at the Green Gallery (0.60, 0.45 of the plan): the user pin is centred there
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(48.855, 2.36));
        // Three idle rounds let the fix reach the map and the pin be laid out.
        idle(3);
        View user = map.pinUser;
        assertNotNull(user);
        float scale = map.getScale();
        // Worked example: (2.36 - 2.30) / 0.10 = 0.60 of 1024 px, and (48.90 - 48.855) / 0.10 =
        // 0.45 of 768 px, both times the map scale. The 1.5 px allows for rounding.
        assertEquals(0.60 * 1024 * scale, (user.getLeft() + user.getRight()) / 2.0, 1.5);
        assertEquals(0.45 * 768 * scale, (user.getTop() + user.getBottom()) / 2.0, 1.5);
        // The next fix moves the same pin to the Red Hall (0.80, 0.75)
        shadowOf(locations).simulateLocation(fix(48.825, 2.38));
        idle(3);
        // The same view is moved, not replaced by a new pin.
        assertSame(user, map.pinUser);
        assertEquals(0.80 * 1024 * scale, (user.getLeft() + user.getRight()) / 2.0, 1.5);
        assertEquals(0.75 * 768 * scale, (user.getTop() + user.getBottom()) / 2.0, 1.5);

        // Heading 100 on a plan whose first two corners share a longitude west of the third: 90 to north
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
                .setValues(new float[]{100f, 0f, 0f}).build());
        // The pin turns by the heading minus the plan's offset to north: 100 - 90 = 10.
        assertEquals(10f, user.getRotation(), 0.01f);

        // GPS turned off: the location settings open
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());

        // Leaving the map for a POI ends its GPS updates
        MapGPSFragment gpsMap = (MapGPSFragment) currentFragment(activity);
        // The fragment itself is the registered location listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(gpsMap));
        activity.replaceFragment(StructureManager.getPOIViewController(activity, "The Red Hall", 0, 1, 3, null));
        idle(2);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(gpsMap));
    }

    @Test
    public void refusedPermissionShowsSettingsMessage() throws Exception {
        MainActivity activity = startApp();
        activity.replaceFragment(controller("MapGPSFragment", "global_tour", 1, "map_user_pin", "location_icon.png"));
        idle(1);
        // Nothing is granted in this test, so opening the map asks for fine location.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // The user refuses, with "don't ask again": the answer reaches the map through the activity,
        // and its message leads to the app's settings
        activity.onRequestPermissionsResult(request.requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(1);
        View content = activity.findViewById(android.R.id.content);
        assertTrue(String.join("\n", texts(content)).contains(activity.getString(R.string.ANDROID_PERMISSION_ALWAYS_DENIED)));
        // Compared ignoring case, so a button shown in capitals still matches.
        find(content, TextView.class).stream()
                .filter(t -> t.getText().toString().equalsIgnoreCase(activity.getString(R.string.ANDROID_SETTINGS)))
                .findFirst().get().performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // The "package:" URI points the settings screen at this app's own details.
        assertEquals("package:" + activity.getPackageName(), next.getDataString());

        // An interrupted request answers with no results: the map stays
        currentFragment(activity).onRequestPermissionsResult(request.requestCode & 0xffff, new String[0], new int[0]);
        idle(1);
        assertTrue(currentFragment(activity) instanceof MapGPSFragment);
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A 5 m accuracy is kept constant, so every simulated fix has the same precision.
        location.setAccuracy(5f);
        // Stamped with the host's clock, which each idle moves on
        location.setTime(android.os.SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
