/*
 * Robolectric tests of MainActivity's shell. Structures loaded through Shell set the root screens
 * and their right-hand actions. The tests navigate with the right button, replaceFragment, the
 * home button and back, and read the nav controller's destination and the toolbar title after each
 * step. They also check the not-found dialog for an unknown action, the requested orientation for
 * each kind of screen, and how ActionFinder turns action names into class names.
 */
package fr.solrivo.smartguide.shell;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;
import androidx.navigation.Navigation;
import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.structure.*;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.*;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** J6: the main shell's toolbar, navigation by action, back and orientation. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * The id of the nav graph destination now shown in the host fragment.
     */
    private static int destination(MainActivity main) {
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void replaceFragmentOpensTheScreenWithToolbarAndBackReturns() {
        // Root 1 points its right button at screen 3 through default_right_action_id; screen 2
        // uses a fully qualified action, so both forms of action are resolved.
        Shell.structure("PagerTabActivity", "1", "",
                Shell.vc(1, "GenericListFragment", "Rooms", ",'viewControllers':[2],'default_right_action_id':3"),
                Shell.vc(2, "fr.solrivo.smartguide.ui.fragment.GenericListFragment", "Floors", ",'viewControllers':[]"),
                Shell.vc(3, "KeypadPOIFragment", "Keypad", ",'global_tours':[1]"));
        MainActivity main = Screens.startMain();
        assertEquals(R.id.PagerTabFragment, destination(main));
        assertEquals("Rooms", Shell.title(main));
        // On the root the home button is hidden, not gone.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_home).getVisibility());
        View action = main.findViewById(R.id.btn_action);
        // Shown because root 1 has a right action.
        assertEquals(View.VISIBLE, action.getVisibility());

        // The right button opens its screen, by its simple or fully qualified action.
        action.performClick();
        Screens.idle();
        assertEquals(R.id.KeypadPOIFragment, destination(main));
        assertEquals("Keypad", Shell.title(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_home).getVisibility());
        // With no second argument and a fade, screen 2's fully qualified action still lands on the
        // GenericListFragment destination.
        main.replaceFragment(StructureManager.INSTANCE.getViewControllerByIdx(2), null, FragmentAnimation.FADE);
        Screens.idle();
        assertEquals(R.id.GenericListFragment, destination(main));
        assertEquals("Floors", Shell.title(main));
        // Floors has no default_right_action_id, so the right button hides.
        assertEquals(View.INVISIBLE, action.getVisibility());

        // The home button goes back, then back pops to the root screen.
        main.findViewById(R.id.btn_home).performClick();
        Screens.idle();
        assertEquals(R.id.KeypadPOIFragment, destination(main));
        // Back pops Keypad, the last screen left on the stack.
        main.onBackPressed();
        Screens.idle();
        assertEquals(R.id.PagerTabFragment, destination(main));

        // On the root, back asks for a second press within 2 s.
        main.onBackPressed();
        assertEquals(main.getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 2100 ms passes the 2 s window, so the next press counts as a first press again.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // This press falls inside the new window and finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void unknownActionShowsNotFoundDialog() {
        MainActivity main = Screens.startMain();
        ViewControllerDescription unknown = new ViewControllerDescription();
        // An action that names no class; the dialog text uses only its simple name,
        // NoSuchFragment.
        unknown.action = "fr.solrivo.smartguide.ui.fragment.NoSuchFragment";
        main.replaceFragment(unknown);
        Screens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.VIEWCONTROLLER_NOT_EXISTS, "NoSuchFragment"),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_button).performClick();
        assertFalse(dialog.isShowing());
        // Closing the dialog leaves the root screen in place.
        assertEquals(R.id.PagerTabFragment, destination(main));
    }

    @Test
    public void orientationFollowsStructureOnlyForFullScreenMediaAndMaps() {
        ViewControllerDescription web = Shell.structure("PagerTabActivity", "1", "",
                Shell.vc(1, "GenericListFragment", "Rooms", ""),
                Shell.vc(2, "WebViewFragment", "Web", ",'webview_url':'template_shorttext_smartguide.html'"))
                .getViewControllerDescription(2);
        MainActivity main = Screens.startMain();
        // Structure orientations 0, 1 and 2 map to user, portrait and landscape for the web
        // screen.
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_USER, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE};
        for (int orientation = 0; orientation < 3; orientation++) {
            AppStructure.getInstance().setOrientation(orientation);
            main.replaceFragment(web);
            Screens.idle();
            assertEquals(expected[orientation], main.getRequestedOrientation());
            // The list screen is portrait whatever the structure's orientation, so each pass also
            // checks the switch back.
            main.replaceFragment(StructureManager.INSTANCE.getViewControllerByIdx(1));
            Screens.idle();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        }
    }

    @Test
    public void actionFinderMapsNamesToClasses() {
        ActionFinder finder = ActionFinder.getInstance();
        // Short names map to fully qualified classes, some to another class name, as
        // POIShortTextFragment does to POIViewerFragment; a fully qualified name comes back
        // unchanged.
        assertEquals("fr.solrivo.smartguide.ui.fragment.POIViewerFragment", finder.getAction("POIShortTextFragment"));
        assertEquals("fr.solrivo.smartguide.ui.fragment.container.FlipFragment", finder.getAction("FlipFragment"));
        assertEquals("fr.solrivo.smartguide.ui.fragment.KeypadPOIFragment", finder.getAction("KeypadPOIFragment"));
        assertEquals("fr.solrivo.smartguide.ui.activity.minor.BatteryActivity", finder.getAction("BatteryActivity"));
        assertEquals("fr.solrivo.smartguide.ui.fragment.Anything", finder.getAction("fr.solrivo.smartguide.ui.fragment.Anything"));
        // Lookup is case-sensitive: a lower-case first letter finds nothing.
        assertEquals(null, finder.getAction("keypadPOIFragment"));
    }
}
