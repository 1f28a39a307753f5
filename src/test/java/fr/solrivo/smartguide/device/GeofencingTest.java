/*
 * Drives the guide's geofence handling end to end under Robolectric. poisWithZones gives POI 2
 * alone a 50 m zone. enter builds the intent that an enter transition arrives as and runs it
 * through GeofenceTransitionsIntentService until the service's worker looper is idle. With the
 * activity in front, the alert names the POI and its right button opens the POI page. With the
 * activity paused and stopped, a notification is posted instead, and a "tour:" id posts nothing.
 * Without a granted location permission, the main screen asks for fine location.
 */
package fr.solrivo.smartguide.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.geofence.GeofenceManager;
import fr.solrivo.smartguide.utils.geofence.GeofenceTransitionsIntentService;

/** J38: entering a POI's geofence shows an alert in the foreground, a notification otherwise. */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

    /** The intent Play services sends for an enter transition of the geofence with that id. */
    private static void enter(String requestId) throws Exception {
        // The circle, expiry and transition type only have to make a valid Geofence. The request
        // id is what the tests vary, with its "poi:" or "tour:" prefix.
        Geofence fence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(45.0, 5.0, 50f)
                .setExpirationDuration(1000).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // The geofence is flattened through its Parcelable form because the list extra holds
        // marshalled byte arrays, one per triggering geofence. Here the list holds exactly one.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        // The parcel goes back to the pool once its bytes have been taken out with marshall.
        parcel.recycle();
        // Both extras are set on an intent aimed at the service class, so the service receives it
        // as if the location platform had sent it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
        // create() runs onCreate, which the service needs before it can accept work. onStart then
        // queues the intent with start id 1.
        GeofenceTransitionsIntentService service = Robolectric.buildService(GeofenceTransitionsIntentService.class, intent).create().get();
        service.onStart(intent, 1);
        // the intent service works on its own thread: wait until its looper has handled the intent
        Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
        // A second idle runs what the service posted back to the main thread, so the alert or
        // notification exists before the assertions.
        Screens.idle();
    }

    /**
     * Every POI gets a first map point at 45.0, 5.0, and one is added when the list is empty. Only
     * idx 2 gets radius 50; all others get 0. Each test calls this before the main screen starts.
     */
    private static void poisWithZones() {
        for (POI poi : AppContent.getInstance().getPois()) {
            if (poi.map_points.isEmpty()) poi.map_points.add(new fr.solrivo.smartguide.data.content.Map.MapPoint());
            poi.map_points.get(0).map_lat = 45.0;
            poi.map_points.get(0).map_lng = 5.0;
            poi.map_points.get(0).geofencing_radius = poi.idx == 2 ? 50 : 0;
        }
    }

    @Test
    public void enteringAZoneInFrontShowsTheAlertWhoseDiscoverOpensThePoi() throws Exception {
        // The location permission is granted before startup. The listener count of 1 then confirms
        // that the guide registered its geofences.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        poisWithZones();
        MainActivity activity = Screens.startMain();
        assertEquals("the guide listens to its geofences", 1, GeofenceManager.Companion.getGeofenceListenerList().size());

        // "poi:2" names the only POI with a zone. The expected message is the localized
        // GEOFENCING_ALERT text, a newline, and that POI's title.
        enter("poi:2");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        String message = ((TextView) alert.findViewById(R.id.dialog_message)).getText().toString();
        assertEquals(activity.getString(R.string.GEOFENCING_ALERT) + "\nThe Green Gallery", message);
        // After the click and an idle, the current fragment's serialized view controller must
        // describe the POI's title.
        alert.findViewById(R.id.dialog_button_right).performClick();
        Screens.idle();
        // A fragment without arguments gives null here. That fails the equality with a readable
        // message rather than throwing.
        assertEquals("The Green Gallery", Screens.currentFragment(activity).getArguments() == null ? null
                : ((fr.solrivo.smartguide.data.structure.ViewControllerDescription) Screens.currentFragment(activity).getArguments()
                .getSerializable("extra_view_controller")).getDescription(activity.getString(R.string.default_title)));
    }

    @Test
    public void enteringAZoneInBackgroundPostsANotificationAndUnknownIdsAreIgnored() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        poisWithZones();
        // setup followed by pause and stop leaves the activity in the background, which sends the
        // service down the notification path.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // A "tour:" id must post nothing, so the count is 0 before "poi:2" posts exactly one.
        enter("tour:2");
        assertEquals(0, shadowOf(notifications).size());
        enter("poi:2");
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString().contains("The Green Gallery"));
        // In the background no dialog is created at all, not merely a hidden one.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutLocationPermissionTheGuideAsksForIt() {
        // No permission is granted in this test, so the first permission the activity requests
        // must be fine location.
        poisWithZones();
        MainActivity activity = Screens.startMain();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
