/*
 * Robolectric tests of tag filtering. The first test opens the tag filter screen on a structure
 * with tags added, expands a category, picks a chip, then goes back to the start screen's tour
 * list to check the filtered rows and the result bar. It also checks that switching the filter off
 * clears the active tags. The second test calls getTour directly under each filter mode and active
 * tag set. The third test drives a TagView on its own through its click listener and
 * unselectAllTags.
 */
package fr.solrivo.smartguide.lists;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.tagfilter.Tag;
import fr.solrivo.smartguide.ui.components.tagfilter.TagView;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static fr.solrivo.smartguide.Screens.*;
import static fr.solrivo.smartguide.lists.ListScreens.*;
import static org.junit.Assert.*;

/** J32: the tag filter screen, the tour filtering it drives, and the TagView chips. */
@RunWith(RobolectricTestRunner.class)
public class TagFilterTest {

    /** Structure with one tag category "period" (its tag "gothic" has no title); POI 1 untagged, POI 2 modern, POI 3 modern and classic. */
    private static void tagTheSample() {
        // The first "{" of the bundled structure JSON is replaced so that "tags" and "tagTitles"
        // are added at the top. The parsed copy is then installed in place of the current
        // structure.
        String json = MainApp.getSession(0).assetManager.getString("app_structure.json");
        AppStructure.setInstance((AppStructure) Utils.parseJsonString(json.replaceFirst("\\{", "{\"tags\": {\"period\": [\"modern\", \"classic\", \"gothic\"]},"
                + " \"tagTitles\": {\"period\": \"Period\", \"modern\": \"Modern\", \"classic\": \"Classic\"},"), AppStructure.class));
        // POI 2 is tagged only "modern", POI 3 "modern" and "classic", and POI 1 keeps no tags.
        AppContent.getInstance().getPOI(2).filter_tags = Arrays.asList("modern");
        AppContent.getInstance().getPOI(3).filter_tags = Arrays.asList("modern", "classic");
    }

    @Test
    public void chosenTagsFilterTheTourListAndTheSwitchClearsThem() {
        MainActivity activity = startMain();
        tagTheSample();
        View filter = open(activity, controller("TagFilterFragment", "filter_mode", "or", "filter_text_title", "Filter the works")).getView();
        Switch master = filter.findViewById(R.id.switch1);
        // The master switch starts checked, and its text is the filter_text_title passed in the
        // descriptor.
        assertTrue(master.isChecked());
        assertEquals("Filter the works", master.getText().toString());
        View category = rows(filter).get(0);
        assertEquals("Period", text(category, R.id.tags_header_title));

        // A click on the header opens the category. Only "Modern" and "Classic" appear as chips,
        // since "gothic" has no title.
        category.findViewById(R.id.tags_header).performClick();
        idle();
        TagView chips = category.findViewById(R.id.tagview);
        assertTrue(shown(chips));
        assertEquals(Arrays.asList("Modern", "Classic"), texts(chips));
        // Tapping the second chip makes "classic" the only active tag.
        chips.getChildAt(1).performClick();
        assertEquals(Collections.singletonList("classic"), AppContent.getInstance().getActiveTags());

        // Back on the tour list in "or" mode, only POI 3 carries "classic", so one row and "1
        // result" are shown.
        activity.onBackPressed();
        idle();
        View screen = activity.getWindow().getDecorView();
        assertEquals(Collections.singletonList("103 - The Red Hall"), titles(screen));
        assertEquals("1 result", text(screen, R.id.filter_result_text));

        // Switched off, the filter drops every tag and the list shows the whole tour again.
        filter = open(activity, controller("TagFilterFragment", "filter_mode", "or")).getView();
        master = filter.findViewById(R.id.switch1);
        // Turning the switch off empties the active tags.
        master.performClick();
        assertFalse(master.isChecked());
        assertTrue(AppContent.getInstance().getActiveTags().isEmpty());
        // With the filter off, opening the category shows a prompt instead of chips.
        rows(filter).get(0).findViewById(R.id.tags_header).performClick();
        idle();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Turn the filter on to choose tags"));
        // With no tag left, the list shows all three POIs and the filter bar is hidden.
        activity.onBackPressed();
        idle();
        screen = activity.getWindow().getDecorView();
        assertEquals(3, titles(screen).size());
        assertFalse(shown(screen.findViewById(R.id.filter_bar)));
    }

    /**
     * The mode is written before getTour is read, so each call filters tour 1 under the mode
     * given.
     */
    private static List<Integer> tourIn(String mode) {
        SharedPref.write("SHARED_PREF_FILTER_MODE", mode);
        return AppContent.getInstance().getTour(1).pois_idx;
    }

    @Test
    public void getTourKeepsThePoisThatTheFilterModeAllows() {
        startMain();
        tagTheSample();
        AppContent content = AppContent.getInstance();
        // With no active tag, getTour(1) returns the stored tour object itself, and an unknown id
        // gives null.
        assertSame(content.getTours().get(0), content.getTour(1));
        assertNull(content.getTour(7));

        // With "modern" active: "or" keeps POIs 2 and 3. "and" and "exact_and" keep POIs 1 and 2,
        // leaving out POI 3, which also has "classic". "off" keeps all three.
        content.addActiveTag("modern");
        assertEquals(Arrays.asList(2, 3), tourIn("or"));
        assertEquals(Arrays.asList(1, 2), tourIn("and"));
        assertEquals(Arrays.asList(1, 2), tourIn("exact_and"));
        assertEquals(Arrays.asList(1, 2, 3), tourIn("off"));

        // With both tags active, "and" keeps every POI. "exact_and" keeps POI 1 and POI 3, whose
        // tags now equal the active set, and leaves out POI 2.
        content.addActiveTag("classic");
        assertEquals(Arrays.asList(2, 3), tourIn("or"));
        assertEquals(Arrays.asList(1, 2, 3), tourIn("and"));
        assertEquals(Arrays.asList(1, 3), tourIn("exact_and"));
        // The stored tour is left whole.
        assertEquals(Arrays.asList(1, 2, 3), content.getTours().get(0).pois_idx);
    }

    @Test
    public void tagViewReportsTheTappedTagAndRedrawsItWithItsColours() {
        // The TagView is built on the application context, with no screen around it.
        TagView view = new TagView(RuntimeEnvironment.getApplication());
        List<String> taps = new ArrayList<>();
        // The listener records "position:code" and flips the tag's selected flag. It then sets red
        // text on blue when the tag is selected, and grey text on white when it is not.
        view.setOnTagClickListener((position, tag) -> {
            taps.add(position + ":" + tag.code);
            tag.selected = !tag.selected;
            tag.setTagTextColor(tag.selected ? Color.RED : Color.GRAY);
            tag.setLayoutColor(tag.selected ? Color.BLUE : Color.WHITE);
        });
        view.addTags(Arrays.asList(new Tag("Modern", "modern", null), new Tag("Classic", "classic", null)));
        // The second addTags call appends to the first, so "Baroque" is child 2.
        view.addTags(Collections.singletonList(new Tag("Baroque", "baroque", null)));

        TextView baroque = (TextView) view.getChildAt(2);
        // The click reports position 2, and the view is redrawn with the listener's colours: red
        // text and a blue GradientDrawable background.
        baroque.performClick();
        assertEquals(Collections.singletonList("2:baroque"), taps);
        assertEquals(Color.RED, baroque.getCurrentTextColor());
        assertEquals(Color.BLUE, ((GradientDrawable) baroque.getBackground()).getColor().getDefaultColor());
        // A second click flips the tag back, so the text turns grey.
        baroque.performClick();
        assertEquals(Color.GRAY, baroque.getCurrentTextColor());

        view.getChildAt(0).performClick();
        // The recorded taps show that unselectAllTags calls no listener. It gives "Modern" #BABABA
        // text and a #FBFBFB background, so the second argument colours the text and the first the
        // background.
        view.unselectAllTags("#FBFBFB", "#BABABA", "#CCCCCC");
        assertEquals(Arrays.asList("2:baroque", "2:baroque", "0:modern"), taps);
        TextView modern = (TextView) view.getChildAt(0);
        assertEquals(Color.parseColor("#BABABA"), modern.getCurrentTextColor());
        assertEquals(Color.parseColor("#FBFBFB"), ((GradientDrawable) modern.getBackground()).getColor().getDefaultColor());
    }
}
