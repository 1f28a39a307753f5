/*
 * Map fragment that shows the user as a pin, moves it with GPS fixes, and rotates it by compass
 * heading relative to the map's own orientation. initContentViews starts checkLocationPermission.
 * That either calls doLocation at once or goes through the permission dialog and snackbars; once
 * the permission is granted, onRequestPermissionsResult calls doLocation. doLocation subscribes to
 * GPS updates, computes the map angle from three calibration points, and places a first pin from
 * the most accurate last-known fix. Later fixes create or move the pin. The orientation sensor is
 * listened to between onResume and onPause, and GPS updates end in onDestroyView.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.Map;
import fr.solrivo.smartguide.data.gps.GpsPoint;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class MapGPSFragment extends MapFragment implements LocationListener, SensorEventListener {
    private String TAG = "GPSMapFragment";
    /**
     * Request code sent by askLocationPermission and matched in onRequestPermissionsResult.
     */
    private int LOCATION_PERMISSION_ID = 0;
    protected LocationManager locationManager;
    protected SensorManager sensorManager;
    /**
     * Taken from the map in doLocation. getAngle uses them only when there are exactly three.
     */
    protected List<Map.CalibrationPoint> calibrationPoints;
    /**
     * Map rotation in degrees, subtracted from the compass heading in onSensorChanged. It stays 0
     * when the calibration does not have three points.
     */
    protected double angle;
    /**
     * Read from the arguments in initContentViews. Its map_user_pin entry decides whether a user
     * pin is drawn at all.
     */
    protected ViewControllerDescription viewController;

    public static MapGPSFragment newInstance() {
        return new MapGPSFragment();
    }

    @Override
    protected void initContentViews() {
        super.initContentViews();
        Bundle args = getArguments();
        if (args != null) {
            viewController = (ViewControllerDescription) args.getSerializable("extra_view_controller");
        }

        // Must run before onResume uses sensorManager, because checkLocationPermission is where
        // sensorManager is first assigned.
        checkLocationPermission();
    }

    /**
     * Get the angle between the map and the north
     */
    protected void getAngle(){
        // Point a, b and c come from the calibration. Latitudes and longitudes are compared with
        // ==, so only exactly equal values select the axis-aligned cases.
        if(calibrationPoints.size() == 3) {
            Map.CalibrationPoint a = calibrationPoints.get(0);
            Map.CalibrationPoint b = calibrationPoints.get(1);
            Map.CalibrationPoint c = calibrationPoints.get(2);
            // When a and b share a latitude, the angle is 0 if a is north of c and 180 otherwise.
            if(a.lat == b.lat){
                if(a.lat > c.lat){
                    angle = 0;
                }else{
                    angle = 180;
                }
            }else if(a.lng == b.lng){
                // When a and b share a longitude, the angle is -90 if a is east of c and 90
                // otherwise.
                if(a.lng > c.lng){
                    angle = -90;
                }else{
                    angle = 90;
                }
            }else {
                double ab = Math.sqrt(Math.pow(a.lat - b.lat,2)+Math.pow(a.lng - b.lng,2));
                double cb = Math.sqrt(Math.pow(c.lat - b.lat,2)+Math.pow(c.lng - b.lng,2));
                // 57.2958 converts radians to degrees. For example, ab = cb = 1 gives atan(1) =
                // 0.785 rad, which is 45 degrees. If cb is 0, the ratio is infinite and atan
                // yields 90 degrees.
                angle = 57.2958*(Math.atan(ab/cb));
                // The sign follows whether a lies south of b. In the example above, a.lat < b.lat
                // gives -45.
                if(a.lat < b.lat) {
                    angle = -angle;
                }
            }
        } else {
            // Any count other than three leaves the map treated as north-up.
            angle = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // values[0] of this sensor is the azimuth in degrees, which onSensorChanged uses.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so no sensor events arrive while paused.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The GPS updates that doLocation asked for as the view was created end with the view.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix creates the pin, but only when a pin image is configured. Later fixes just
        // move the existing pin.
        if (getMapView().pinUser == null){
            if (viewController.getDescription(resourceString(R.string.map_user_pin)) != null) {
                GpsPoint currentLocation = new GpsPoint(location.getLatitude(), location.getLongitude());
                String pinUserImage = (String) viewController.getDescription(resourceString(R.string.map_user_pin));
                // setPinUser and movePinUser take longitude before latitude.
                getMapView().setPinUser(currentLocation.longitude, currentLocation.latitude, assetManager.getDrawable(pinUserImage).density(getDensity()));
            }
        } else {
            GpsPoint currentLocation = new GpsPoint(location.getLatitude(), location.getLongitude());
            getMapView().movePinUser(currentLocation.longitude, currentLocation.latitude);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Places a pin from the network provider's last-known fix when there is no pin yet. It
     * requires both the pin image and the pin color entries plus a cached fix.
     */
    @Override
    public void onProviderEnabled(String provider) {
        try {
            if (getMapView().pinUser == null){
                if (viewController.getDescription(resourceString(R.string.map_user_pin)) != null
                        && viewController.getDescription(resourceString(R.string.map_color_user_pin)) != null
                        && locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
                    GpsPoint currentLocation = new GpsPoint(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude(), locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLongitude());
                    String pinUserImage = (String) viewController.getDescription(resourceString(R.string.map_user_pin));
                    getMapView().setPinUser(currentLocation.longitude, currentLocation.latitude, assetManager.getDrawable(pinUserImage).density(getDensity()));
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "Location permission not allowed by user");
            LoggerFactory.getLogger(MapGPSFragment.class).warn("Location permission not allowed by user");
        } catch (NullPointerException e) {
            Log.w(TAG, "No system device for location");
            LoggerFactory.getLogger(MapGPSFragment.class).warn("No system device for location");
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling any provider opens the system location settings screen.
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(i);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(getMapView().pinUser != null){
            // The heading is rounded to whole degrees before the map angle is removed. For
            // example, 100.4 with angle 45 gives a rotation of 55.
            float degree = Math.round(event.values[0]);
            getMapView().pinUser.setRotation(degree-(float)angle);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Returns the fix with the smallest accuracy radius among enabled providers, or null when none
     * has a cached fix. For example, GPS at 12 m beats network at 30 m.
     */
    private Location getLastKnownLocation(LocationManager mLocationManager) throws SecurityException {
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) continue;
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy())
                bestLocation = l;
        }
        return bestLocation;
    }

    private void doLocation(){
        try {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Fixes are delivered at most every 2000 ms and only after moving at least 10 m.
            // onDestroyView removes this subscription.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
            calibrationPoints = new ArrayList<>();
            calibrationPoints = getMap().getCalibrationPoints();
            // The angle is computed here, before any pin exists, so onSensorChanged always
            // subtracts the angle for this map.
            getAngle();
            // An initial pin is placed only when an image is configured and some provider has a
            // cached fix. Otherwise the first GPS update creates it.
            if (viewController.getDescription(resourceString(R.string.map_user_pin)) != null && getLastKnownLocation(locationManager) != null) {
                GpsPoint currentLocation = new GpsPoint(getLastKnownLocation(locationManager).getLatitude(), getLastKnownLocation(locationManager).getLongitude());
                String pinUserImage = (String) viewController.getDescription(resourceString(R.string.map_user_pin));
                getMapView().setPinUser(currentLocation.longitude, currentLocation.latitude, assetManager.getDrawable(pinUserImage).density(getDensity()));
            }
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        } catch (SecurityException e) {
            Log.w(TAG, "Location permission not allowed by user");
            LoggerFactory.getLogger(MapGPSFragment.class).warn("Location permission not allowed by user");
        } catch (NullPointerException e) {
            Log.w(TAG, "No system device for location");
            LoggerFactory.getLogger(MapGPSFragment.class).warn("No system device for location");
        }
    }

    private void checkLocationPermission(){
        // Obtained before the permission check so onResume can register the sensor even when
        // location is refused.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Check location permission
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //Deny never called, we ask permission
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                askLocationPermission();
            } else {
                locationPermissionRefused();
            }
        } else {
            doLocation();
        }
    }

    /**
     * Used when the system will no longer show the dialog. The snackbar action opens this app's
     * details page in the settings instead.
     */
    private void locationPermissionRefusedAndHide() {
        Snackbar.make(getActivity().findViewById(android.R.id.content),R.string.ANDROID_PERMISSION_ALWAYS_DENIED, Snackbar.LENGTH_LONG).setAction(R.string.ANDROID_SETTINGS, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }).show();
        Log.w(TAG, "Location permission refused & hide");
        LoggerFactory.getLogger(MapGPSFragment.class).warn("Location permission refused & hide");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_ID) {
            //Allowed
            // An interrupted request answers with empty arrays: it counts as not granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                doLocation();
            } else {
                //Deny
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                    locationPermissionRefusedAndHide();
                }else {
                    locationPermissionRefused();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The snackbar action re-runs the permission request, whose answer comes back through
     * onRequestPermissionsResult.
     */
    private void locationPermissionRefused() {
        Snackbar.make(getActivity().findViewById(android.R.id.content),R.string.ANDROID_PERMISSION_LOCATION_DENIED, Snackbar.LENGTH_LONG).setAction(R.string.ANDROID_PERMISSION_ENABLE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askLocationPermission();
            }
        }).show();
        Log.w(TAG, "Location permission refused");
        LoggerFactory.getLogger(MapGPSFragment.class).warn("Location permission refused");
    }

    private void askLocationPermission(){
        // Requesting through the fragment routes the answer to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},LOCATION_PERMISSION_ID);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape is not kept: the activity is forced back to portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
