/*
 * Tests how beacons seen by the scanner turn into a valid beacon, a message dialog and listener
 * calls. The first test drives a real scan through the Estimote SDK's report hook and follows a
 * beacon through being seen, validated, lost and acted on. The second test calls the activity's
 * beacon interface directly, moving the zone timer back to skip the wait. The third test checks
 * that beacon texts loaded with a session come from the content language.
 */
package fr.solrivo.smartguide.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.beacon.Beacon;
import fr.solrivo.smartguide.data.beacon.BeaconMapListener;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.WebViewFragment;

/** J37: a beacon of the content that stays in range becomes valid; its message shows. */
@RunWith(RobolectricTestRunner.class)
public class BeaconsTest {
    private static final String UUID_TEXT = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    /**
     * Matches the UUID, major 10 and minor 7 that inRange reports, so a report of this beacon
     * refers to the content beacon. It carries every message field the dialog shows.
     */
    private static Beacon beacon() {
        Beacon beacon = new Beacon();
        beacon.idx = 1;
        beacon.proximity_uuid = UUID_TEXT;
        beacon.major = 10;
        beacon.minor = 7;
        beacon.message_title = "Welcome";
        beacon.message_text = "You reach the blue room";
        beacon.button_text = "More";
        beacon.button_url = "http://127.0.0.1:1/blue.html";
        return beacon;
    }

    private static void inRange(boolean seen) {
        // With no beacon in the report, the scan sees nothing in range. Idling afterwards lets the
        // main looper deliver the result before the caller checks it.
        if (seen) com.estimote.sdk.BeaconManager.reportBeacons(new com.estimote.sdk.Beacon(UUID.fromString(UUID_TEXT), 10, 7));
        else com.estimote.sdk.BeaconManager.reportBeacons();
        Screens.idle();
    }

    @Test
    public void beaconStayingInRangeShowsItsMessageAndTellsListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets up the device conditions the scan may rely on: location permission, Bluetooth on
        // and the GPS provider on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppStructure.getInstance().setBeaconSdk(1);
        AppContent.getInstance().setBeacons(Collections.singletonList(beacon()));

        // The activity is built here without the session extra that Screens.startMain passes.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        List<String> heard = new ArrayList<>();
        activity.addBeaconMapListener(new BeaconMapListener() {
            @Override public void onBeaconDetected(Beacon b) { heard.add("detected " + b.minor); }
            @Override public void noBeaconDetected() { heard.add("lost"); }
        });
        // the scanner starts on its own thread
        for (int i = 0; i < 500 && !activity.getOldSdkBeaconScanStarted(); i++) Thread.sleep(20);
        Screens.idle();

        inRange(true);
        // The first sighting only makes the beacon a candidate. After 3.1 s, a second sighting of
        // the same beacon validates it and opens its dialog.
        assertNull("a beacon just seen is not yet valid", ShadowDialog.getLatestDialog());
        Thread.sleep(3100);
        inRange(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("You reach the blue room", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // The listener has been called exactly once, with minor 7.
        assertEquals(Collections.singletonList("detected 7"), heard);

        inRange(false);
        // An empty report clears the valid beacon and calls noBeaconDetected, which adds "lost" as
        // the second entry.
        assertNull(activity.getValidBeacon());
        assertEquals("lost", heard.get(1));

        // The right-hand button of the dialog opens a WebViewFragment loaded with the beacon's
        // button_url.
        dialog.findViewById(R.id.dialog_button_right).performClick();
        Screens.idle();
        assertTrue(Screens.currentFragment(activity) instanceof WebViewFragment);
        assertEquals("http://127.0.0.1:1/blue.html",
                shadowOf((android.webkit.WebView) Screens.currentFragment(activity).getView().findViewById(R.id.web_view)).getLastLoadedUrl());

        controller.pause();
        inRange(true);
        // After pause, a new report no longer creates a candidate.
        assertNull("scanning stopped with the activity", activity.getCandidateBeacon());
    }

    @Test
    public void beaconsWithAndWithoutMapLayerFollowEachOtherAndLaterLossesAreIgnored() {
        MainActivity activity = Screens.startMain();
        Beacon plain = beacon(), layered = beacon();
        layered.minor = 8;
        layered.map_layer_name = "plan";
        // Both beacons have no message text. They differ by minor, 7 and 8, and by the map layer.
        plain.message_text = layered.message_text = null;
        // each one, staying in range long enough, takes over from the one before
        for (Beacon next : Arrays.asList(plain, layered, plain)) {
            activity.getBeaconInterface().onBeaconDetected(next);
            assertSame(next, activity.getCandidateBeacon());
            // Moving the zone timer back 4 s makes the candidate look as if it has stayed long
            // enough. The next detection then promotes it to valid.
            activity.setBeaconZoneTimer(new Date(System.currentTimeMillis() - 4000));
            activity.getBeaconInterface().onBeaconDetected(next);
            assertSame(next, activity.getValidBeacon());
        }

        // Estimote proximity: the zone of the beacon is left, then the zone of another one
        activity.setBeaconSdk(2);
        plain.estimote_tag = "blue";
        layered.estimote_tag = "green";
        // With SDK mode 2 and Estimote tags set, leaving plain's zone clears the candidate.
        // Leaving layered's zone afterwards leaves no valid beacon.
        activity.getBeaconInterface().onBeaconNoLongerDetected(plain);
        assertNull(activity.getCandidateBeacon());
        activity.getBeaconInterface().onBeaconNoLongerDetected(layered);
        assertNull(activity.getValidBeacon());
    }

    @Test
    public void messagesComeInTheContentLanguage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getExternalFilesDir(null), "guide");
        folder.mkdirs();
        write(new File(folder, "app_structure.json"), "{\"action\":\"PagerTabActivity\"}");
        // The content language is fr. Notification texts are keyed by beacon idx, then by
        // language.
        write(new File(folder, "app_description.json"), "{\"content_language\":\"fr\",\"locales\":[\"fr\"]}");
        write(new File(folder, "app_content.json"), "{\"beacons\":[{\"idx\":1,\"minor\":7,\"message_text\":\"-\"},{\"idx\":2,\"minor\":8}]}");
        write(new File(folder, "beacon_notifications.json"), "{\"1\":{\"en\":{\"message_text\":\"Hello\"},"
                + "\"fr\":{\"message_title\":\"Salut\",\"message_text\":\"Bonjour\",\"button_text\":\"Voir\",\"button_url\":\"http://127.0.0.1:1/fr\"}},"
                + "\"2\":{\"en\":{\"message_text\":\"Only english\"}}}");
        MainApp.getNewSession(5, "guide", 3, app);
        Beacon first = AppContent.getInstance().getBeacons().get(0);
        // For beacon 1, the fr texts replace the content's "-" and take precedence over the en
        // entry.
        assertEquals("Salut", first.message_title);
        assertEquals("Bonjour", first.message_text);
        assertEquals("Voir", first.button_text);
        assertEquals("http://127.0.0.1:1/fr", first.button_url);
        // Beacon 2 has only an en entry, so with fr as the content language its message_text ends
        // up null.
        assertNull("no text in the language leaves the beacon silent", AppContent.getInstance().getBeacons().get(1).message_text);
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter out = new FileWriter(file)) { out.write(text); }
    }
}
