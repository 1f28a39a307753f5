/*
 * Shared helpers for the map tests. startApp launches the splash activity with a launcher intent
 * and follows each activity it starts until MainActivity is reached. calibratePlan writes corner
 * calibration points and POI lat/lng into the shared AppContent, so it changes state for the rest
 * of the test. The other helpers read the POI a player was opened for, advance the main looper by
 * a set time, and collect visible views of a type.
 */
package fr.solrivo.smartguide.maps;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static fr.solrivo.smartguide.Screens.idle;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the map tests: start the app as a launcher does, find views. */
final class MapsSupport {

    private MapsSupport() {}

    /** Launches SplashActivity and follows the activities it starts until MainActivity shows. */
    static MainActivity startApp() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // setup() takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Follows at most five started activities and stops early when none is started.
        for (int i = 0; i < 5 && !(activity instanceof MainActivity); i++) {
            // Lets queued work run before the next started activity is read.
            idle(10);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            // Loads the class from the intent's explicit component, so each intent followed here
            // must name its component.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        idle(1);
        // The cast fails if the chain ended on an activity other than MainActivity.
        return (MainActivity) activity;
    }

    /** Calibrates the bundled plan: top-left (48.90 N, 2.30 E), bottom-left, bottom-right (48.80 N, 2.40 E),
     *  and puts the three POIs at (0.25, 0.30), (0.60, 0.45), (0.80, 0.75) of it in lat/lng. */
    static void calibratePlan() {
        fr.solrivo.smartguide.data.content.AppContent content = fr.solrivo.smartguide.data.content.AppContent.getInstance();
        // Points are appended to the existing list, so a second call in the same test adds three
        // more.
        java.util.List<fr.solrivo.smartguide.data.content.Map.CalibrationPoint> points = content.getMap(1).getCalibrationPoints();
        // The corners span 48.80 to 48.90 N and 2.30 to 2.40 E, so 0.1 degree covers the whole
        // plan on each axis.
        double[][] corners = {{48.90, 2.30}, {48.80, 2.30}, {48.80, 2.40}};
        for (double[] c : corners) {
            fr.solrivo.smartguide.data.content.Map.CalibrationPoint point = new fr.solrivo.smartguide.data.content.Map.CalibrationPoint();
            point.lat = c[0];
            point.lng = c[1];
            points.add(point);
        }
        // Linear interpolation between the corners gives the documented fractions; for example POI
        // 2 gives x = (2.36 − 2.30) / 0.1 = 0.60 and y = (48.90 − 48.855) / 0.1 = 0.45.
        double[][] latLng = {{48.87, 2.325}, {48.855, 2.36}, {48.825, 2.38}};
        for (int i = 0; i < 3; i++) {
            // Only the first map point of each POI is given lat/lng, so every POI needs at least
            // one map point.
            fr.solrivo.smartguide.data.content.Map.MapPoint point = content.getPOI(i + 1).map_points.get(0);
            point.map_lat = latLng[i][0];
            point.map_lng = latLng[i][1];
        }
    }

    /** The POI a player screen was opened for. */
    static int poiOf(Fragment player) {
        fr.solrivo.smartguide.data.structure.ViewControllerDescription vc = (fr.solrivo.smartguide.data.structure.ViewControllerDescription)
                player.requireArguments().getSerializable("extra_view_controller");
        // The POI index is read under the key held in poi_poi_idx and cast to Integer.
        return (Integer) vc.getDescription(player.getString(R.string.poi_poi_idx));
    }

    static void idleMs(long millis) {
        // Advances the main looper clock by exactly this time and runs what falls due, for screens
        // that keep scheduling work on every frame.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Every visible view of the given type under root, in drawing order. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // A view that is not VISIBLE is skipped with its whole subtree, so children of a GONE or
        // INVISIBLE parent are never returned.
        if (view.getVisibility() != View.VISIBLE) return;
        // A parent is added before its children, so matches come in depth-first pre-order.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }
}
