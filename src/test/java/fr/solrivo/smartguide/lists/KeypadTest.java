/*
 * Robolectric tests of the keypad screen, opened from view controller 2 of the bundled structure
 * or from a KeypadPOIFragment descriptor built in the test. Each digit press extends the input,
 * and the feedback line then names the POI whose cartel number matches or says that none does. OK
 * is enabled only on a match, and it opens the player. Some tests rewrite cartel numbers in the
 * loaded content before opening the pad, to check dots, spaces, letters, leading zeros and the
 * nine-digit cap. After OK, idle() runs the navigation and player() reads "tour:poi".
 */
package fr.solrivo.smartguide.lists;

import android.view.View;

import java.util.Arrays;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static fr.solrivo.smartguide.Screens.*;
import static fr.solrivo.smartguide.lists.ListScreens.*;
import static org.junit.Assert.*;

/** J12: the keypad of the bundled structure. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest {

    /**
     * Keys are clicked in the order given. The tests read the input and feedback right after a
     * press without idling, so each press updates them at once.
     */
    private static void press(View pad, int... keys) {
        for (int key : keys) pad.findViewById(key).performClick();
    }

    @Test
    public void digitsShowTheMatchingTitleAndOkOpensThePoi() {
        MainActivity activity = startMain();
        View pad = open(activity, AppStructure.getInstance().getViewControllerDescription(2)).getView();
        assertEquals("Enter a number", text(pad, R.id.pad_feedback));

        // In the bundled content "10" matches no cartel number, so the feedback reports no match
        // and OK stays disabled.
        press(pad, R.id.pad_1, R.id.pad_0);
        assertEquals("10", text(pad, R.id.pad_input));
        assertEquals("No match for this number", text(pad, R.id.pad_feedback));
        assertFalse(pad.findViewById(R.id.pad_ok).isEnabled());

        // "102" is the cartel number of The Green Gallery, so its title is shown and OK is
        // enabled.
        press(pad, R.id.pad_2);
        assertEquals("The Green Gallery", text(pad, R.id.pad_feedback));
        assertTrue(pad.findViewById(R.id.pad_ok).isEnabled());

        // Four deletes on three digits: the extra delete on empty input keeps it empty, and the
        // prompt comes back.
        press(pad, R.id.pad_delete, R.id.pad_delete, R.id.pad_delete, R.id.pad_delete);
        assertEquals("", text(pad, R.id.pad_input));
        assertEquals("Enter a number", text(pad, R.id.pad_feedback));
        assertFalse(pad.findViewById(R.id.pad_ok).isEnabled());

        // "103" then OK opens the third POI of tour 1. idle() lets the queued navigation run
        // before player() reads it.
        press(pad, R.id.pad_1, R.id.pad_0, R.id.pad_3, R.id.pad_ok);
        idle();
        assertEquals("1:3", player(activity));
    }

    @Test
    public void cartelDotsAndSpacesAreIgnoredLettersMatchNothingAndInputStopsAtNineDigits() {
        MainActivity activity = startMain();
        // POI 1 now has a letter in its cartel number and POI 2 has a dot and a space, so input
        // "101" finds nothing while "102" still finds POI 2.
        AppContent.getInstance().getPOI(1).cartel_number = "A101";
        AppContent.getInstance().getPOI(2).cartel_number = "1.0 2";
        View pad = open(activity, AppStructure.getInstance().getViewControllerDescription(2)).getView();

        // "102" matches "1.0 2" once the dot and space are dropped.
        press(pad, R.id.pad_1, R.id.pad_0, R.id.pad_2);
        assertEquals("The Green Gallery", text(pad, R.id.pad_feedback));
        // Delete and 1 give "101". POI 1's cartel is now "A101", which does not match, because
        // letters match nothing.
        press(pad, R.id.pad_delete, R.id.pad_1);
        assertEquals("No match for this number", text(pad, R.id.pad_feedback));
        // From "10", eight more presses would make ten digits. The input stops at "102456789", so
        // the last 9 is dropped.
        press(pad, R.id.pad_delete, R.id.pad_2, R.id.pad_4, R.id.pad_5, R.id.pad_6, R.id.pad_7, R.id.pad_8, R.id.pad_9, R.id.pad_9);
        assertEquals("102456789", text(pad, R.id.pad_input));
        assertEquals("No match for this number", text(pad, R.id.pad_feedback));

        // Six deletes take "102456789" back to "102", which OK opens as POI 2 of tour 1.
        press(pad, R.id.pad_delete, R.id.pad_delete, R.id.pad_delete, R.id.pad_delete, R.id.pad_delete, R.id.pad_delete, R.id.pad_ok);
        idle();
        assertEquals("1:2", player(activity));
    }

    @Test
    public void okOpensThePoiWhoseCartelHasLeadingZeros() {
        MainActivity activity = startMain();
        // With cartel "051", input "51" matches The Red Hall, so the leading zero is ignored.
        AppContent.getInstance().getPOI(3).cartel_number = "051";
        View pad = open(activity, AppStructure.getInstance().getViewControllerDescription(2)).getView();

        press(pad, R.id.pad_5, R.id.pad_1);
        assertEquals("The Red Hall", text(pad, R.id.pad_feedback));
        press(pad, R.id.pad_ok);
        idle();
        assertEquals("1:3", player(activity));
    }

    @Test
    public void okOpensThePoiWithTheSingleTourDescriptionAndATourWithoutPoisIsSkipped() {
        MainActivity activity = startMain();
        // The tour without POIs (id 2) is listed before tour 1, so the lookup must pass over its
        // null list to reach 103 in tour 1.
        addTourWithoutPois();
        View pad = open(activity, controller("KeypadPOIFragment", "global_tour", Arrays.asList(2, 1))).getView();

        press(pad, R.id.pad_1, R.id.pad_0, R.id.pad_3);
        assertEquals("The Red Hall", text(pad, R.id.pad_feedback));
        press(pad, R.id.pad_ok);
        idle();
        assertEquals("1:3", player(activity));
    }
}
