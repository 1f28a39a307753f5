package fr.solrivo.smartguide;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Shared test support: starts MainActivity as the splash does, opens screens in it as the app's links do, reads them. */
public final class Screens {
    private Screens() { }

    /** MainActivity, started with the session extra the splash gives it, on the bundled content. */
    public static MainActivity startMain() {
        return startMainController().get();
    }

    /** The controller of a MainActivity started as startMain starts it, to pause, stop and resume it. */
    public static ActivityController<MainActivity> startMainController() {
        // Session index 0 is the extra the splash passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("extra_app_session_idx", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup runs create, start and resume; idle then runs the work they posted.
        idle();
        return controller;
    }

    /** Runs the main looper for a second: the screen is laid out and drawn, as the display's frames do. */
    public static void idle() {
        idle(1);
    }

    public static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** The media players made from now on, in order; each audio file lasts 90 s. */
    public static List<MediaPlayer> playersMadeFromNowOn() {
        List<MediaPlayer> players = new ArrayList<>();
        // Each player made from now on reports a 90000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The list is empty when returned and fills later, as the code under test creates players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /** A view controller as app_structure.json gives it: action, then key/value pairs. */
    public static ViewControllerDescription controller(String action, Object... keyValues) {
        ViewControllerDescription controller = new ViewControllerDescription();
        controller.action = action;
        controller.descriptions = new HashMap<>();
        // The arguments go in pairs: each even one must be a String key, and an odd count throws
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) controller.descriptions.put((String) keyValues[i], keyValues[i + 1]);
        return controller;
    }

    /** Navigates as the app does and returns the fragment then shown. */
    public static Fragment open(MainActivity activity, ViewControllerDescription viewController) {
        activity.replaceFragment(viewController);
        idle();
        return currentFragment(activity);
    }

    /** The fragment the navigation host shows now. */
    public static Fragment currentFragment(FragmentActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The activity's layout must hold nav_host_fragment; the page shown is the primary
        // navigation fragment of its child manager.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Lays the screen out at phone size, as a frame would. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Exact specs fix the root at 1080 x 1920 px whatever the content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The visible, non-empty texts under a view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so its children are never visited.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too, so their labels are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
