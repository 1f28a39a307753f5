/*
 * Robolectric tests of the POI list screens. They cover the tour list on the start screen, lists
 * of several tours with header rows and tag filtering, a grid, and the related-POI list opened
 * from the player. They also test SMAListView on its own: row inflation per layout, reload, insert
 * and grid span count. Other tests check that a real touch opens a row's item once, that rows
 * without tags bind in several layouts, and that card rows keep one draw listener each when the
 * list reloads. rows() measures and lays out the RecyclerView so its children exist, and idle()
 * runs queued work such as image loads, reloads and navigation.
 */
package fr.solrivo.smartguide.lists;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.ui.fragment.ListFragment;
import fr.solrivo.smartguide.ui.fragment.ListRelatedPOIFragment;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.StructureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static fr.solrivo.smartguide.Screens.*;
import static fr.solrivo.smartguide.lists.ListScreens.*;
import static org.junit.Assert.*;

/** J10: the POI list of a tour and the related-POI list. */
@RunWith(RobolectricTestRunner.class)
public class PoiListTest {

    @Test
    public void tourTabListsThePoisAndATapOpensThePlayer() {
        MainActivity activity = startMain();
        View screen = activity.getWindow().getDecorView();
        // On the start screen each title starts with the POI's cartel number, for example "101 -
        // The Blue Room".
        assertEquals(Arrays.asList("101 - The Blue Room", "102 - The Green Gallery", "103 - The Red Hall"), titles(screen));
        assertEquals("First floor", text(rows(screen).get(1), R.id.row_subtitle));
        // idle() lets the row images load before the second row's drawable is read.
        idle();
        assertNotNull(((ImageView) rows(screen).get(1).findViewById(R.id.row_image)).getDrawable());
        // No tag is active, so the filter bar is hidden.
        assertFalse(shown(screen.findViewById(R.id.filter_bar)));

        // Row 1 is the second POI of tour 1, so the player opens "1:2".
        rows(screen).get(1).performClick();
        idle();
        assertEquals("1:2", player(activity));
    }

    @Test
    public void severalToursGetHeadersAndFollowTheActiveTags() {
        MainActivity activity = startMain();
        AppContent content = AppContent.getInstance();
        Tour upstairs = new Tour();
        upstairs.idx = 2;
        // Tour 2 lists POI 3 before POI 2, so the check below shows that the list keeps each
        // tour's own order.
        upstairs.pois_idx = new ArrayList<>(Arrays.asList(3, 2));
        content.getTours().add(upstairs);
        content.getPOI(2).filter_tags = Arrays.asList("painting");
        content.getPOI(3).filter_tags = Arrays.asList("sculpture");

        // A label placed before a tour id becomes a header row, as the expected titles show:
        // "Ground" before tour 1 and "Upstairs" before tour 2. With cell type 5 the titles carry
        // no cartel prefix.
        View list = open(activity, controller("ListPOIFragment", "global_tours", Arrays.asList("Ground", 1, "Upstairs", 2), "list_cell_type", 5)).getView();
        assertEquals(Arrays.asList("Ground", "The Blue Room", "The Green Gallery", "The Red Hall", "Upstairs", "The Red Hall", "The Green Gallery"), titles(list));

        // A tag chosen while the list is shown reloads it.
        SharedPref.write("SHARED_PREF_FILTER_MODE", "or");
        // The "or" mode is written before the tag is added, so adding "painting" keeps only POI 2
        // in each tour.
        content.addActiveTag("painting");
        // idle() runs the reload that the new active tag triggers on the list already shown.
        idle();
        assertEquals(Arrays.asList("Ground", "The Green Gallery", "Upstairs", "The Green Gallery"), titles(list));
        assertTrue(shown(list.findViewById(R.id.filter_bar)));

        // The POI opens in the tour it was listed under.
        rows(list).get(3).performClick();
        // The rows are now Ground, The Green Gallery, Upstairs, The Green Gallery, so row 3 is POI
        // 2 under tour 2 and the player reads "2:2".
        idle();
        assertEquals("2:2", player(activity));

        // A grid built with active tags shows the "N results" bar.
        View grid = open(activity, controller("ListPOIFragment", "global_tours", Arrays.asList(1), "list_cell_type", 101, "list_int_grid_column", 2)).getView();
        // "painting" is still active, so tour 1 gives a single cell (POI 2), and the bar reads "1
        // result".
        assertEquals(1, rows(grid).size());
        assertTrue(shown(grid.findViewById(R.id.filter_result_text)));
        assertEquals("1 result", text(grid, R.id.filter_result_text));
    }

    @Test
    public void relatedButtonOfThePlayerListsTheRelatedPois() {
        MainActivity activity = startMain();
        // Id 99 names no POI and is dropped. POIs 3 and 2 keep this order in the related list.
        AppContent.getInstance().getPOI(1).related_pois_idx = new ArrayList<>(Arrays.asList(3, 99, 2));
        View player = open(activity, StructureManager.getPOIViewController(activity, "The Blue Room", 0, 1, 1)).getView();

        player.findViewById(R.id.poi_button_related_poi).performClick();
        idle();
        Fragment related = currentFragment(activity);
        assertTrue(related instanceof ListRelatedPOIFragment);
        assertEquals(Arrays.asList("103 - The Red Hall", "102 - The Green Gallery"), titles(related.getView()));

        // The first related row is POI 3, and it opens in tour 1 as "1:3".
        rows(related.getView()).get(0).performClick();
        idle();
        assertEquals("1:3", player(activity));
    }

    /**
     * Builds a row that uses the given layout id and has only a title set.
     */
    private static SMADataView row(int layout, String title) {
        SMADataView data = new SMADataView(layout);
        data.setTitle(title);
        return data;
    }

    @Test
    public void listViewInflatesEachRowFromItsLayoutAndBindsItsData() {
        // A plain Activity is used, so SMAListView is tested without any app fragment.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SMAListView list = new SMAListView(activity);
        // The id has to be R.id.list because rows() looks the list up by that id.
        list.setId(R.id.list);
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(list);
        List<SMADataView> bound = new ArrayList<>();
        // The header layout has no row_subtitle view and the default layout has one, as the next
        // checks show, so each row is inflated from its own layout. The binder records every row
        // it binds.
        list.initData(1, Arrays.asList(row(R.layout.list_row_header, "Ground"), row(R.layout.list_row_default, "Room")), (view, data) -> {
            bound.add(data);
            ((TextView) view.findViewById(R.id.row_title)).setText(data.getTitle());
        });
        assertEquals(Arrays.asList("Ground", "Room"), titles(screen));
        assertNull(rows(screen).get(0).findViewById(R.id.row_subtitle));
        assertNotNull(rows(screen).get(1).findViewById(R.id.row_subtitle));
        // The binder ran once per row, two in all.
        assertEquals(2, bound.size());

        // reloadData replaces every row, so only "Hall" is left.
        list.reloadData(Arrays.asList(row(R.layout.list_row_default, "Hall")));
        assertEquals(Arrays.asList("Hall"), titles(screen));
        // Inserting at position 0 puts "Gallery" ahead of "Hall". notifyDataStateChanged is called
        // before the rows are read.
        list.insertData(row(R.layout.list_row_default, "Gallery"), 0);
        list.notifyDataStateChanged();
        assertEquals(Arrays.asList("Gallery", "Hall"), titles(screen));

        list.initData(3, Arrays.asList(row(R.layout.list_row_default, "A")), (view, data) -> { });
        // Passing 3 as initData's first argument gives a GridLayoutManager with 3 spans.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    /** A finger's tap on a row, as the screen delivers it. */
    private static void tap(View row) {
        // The down and up events share the same down time, and the up comes 50 ms later at the
        // same point inside the row, so the row goes through the real touch path rather than
        // performClick.
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // idle() runs the click work that the touch queued.
        idle();
    }

    @Test
    public void eachTapOnARowOpensItsItemOnce() {
        MainActivity activity = startMain();
        ViewControllerDescription shop = controller("ShopFragment", "title", "Shop");
        // Id 9 lets the generic list below name this descriptor in its viewControllers list.
        shop.idx = 9;
        AppStructure.getInstance().getViewControllerDescriptions().add(shop);
        View row = rows(open(activity, controller("GenericListFragment", "viewControllers", Arrays.asList(9))).getView()).get(0);

        // The shop has no screen in this app, so each tap shows the "no such screen" dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        // The baseline dialog count is read before tapping, so dialogs shown earlier do not affect
        // the check.
        tap(row);
        // One tap adds exactly one dialog, so a tap opens its item once, not twice.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // The dialog is dismissed first, so the second tap still opens the item once, bringing the
        // count to two above the baseline.
        ShadowDialog.getLatestDialog().dismiss();
        tap(row);
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aTappedGridCellLosesItsPressedLookAndACellWithoutImageOpens() {
        MainActivity activity = startMain();
        // Empty media roles leave POI 3 without an image. It is row 2 of the grid, and the last
        // tap shows that it still opens.
        AppContent.getInstance().getPOI(3).medias_roles = new ArrayList<>();
        View grid = open(activity, controller("ListPOIFragment", "global_tours", Arrays.asList(1), "list_cell_type", 101, "list_int_grid_column", 2)).getView();
        rows(grid);
        // The first rows() call lays out the grid, and idle() loads the images, so the drawable
        // read below is not null.
        idle();
        Drawable image = ((ImageView) rows(grid).get(0).findViewById(R.id.row_image)).getDrawable();
        tap(rows(grid).get(0));
        // After the tap the image has no colour filter, so the pressed look is removed.
        assertNull(image.getColorFilter());
        assertEquals("1:1", player(activity));

        activity.onBackPressed();
        idle();
        // After going back, the rows are read from the fragment now current, and row 2 is POI 3.
        tap(rows(currentFragment(activity).getView()).get(2));
        assertEquals("1:3", player(activity));
    }

    @Test
    public void rowsWithoutTagsBindInEveryLayout() {
        MainActivity activity = startMain();
        // The list is opened only so that onBindView can be called directly on rows inflated by
        // hand.
        ListFragment list = (ListFragment) open(activity, controller("ListPOIFragment", "global_tours", Arrays.asList(1)));
        for (int layout : new int[] {R.layout.list_row_no_image, R.layout.list_row_card, R.layout.list_row_menu, R.layout.list_row_card_lexique}) {
            View view = LayoutInflater.from(activity).inflate(layout, new FrameLayout(activity), false);
            // These rows have a title and no tags. Binding still fills the title in each of the
            // four layouts.
            list.onBindView(view, row(layout, "Shop"), 1);
            assertEquals("Shop", text(view, R.id.row_title));
        }
    }

    @Test
    public void cardRowsKeepOneDrawListenerEachWhenTheListReloads() throws Exception {
        MainActivity activity = startMain();
        View cards = open(activity, controller("ListPOIFragment", "global_tours", Arrays.asList(1), "list_cell_type", 2, "list_card_cell_format", 1)).getView();
        // mOnDrawListeners is a private field of ViewTreeObserver, read by reflection to count the
        // registered draw listeners.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnDrawListeners");
        field.setAccessible(true);
        assertEquals(3, rows(cards).size());
        // The baseline is taken after the first layout of the three card rows.
        int listeners = ((List<?>) field.get(cards.getViewTreeObserver())).size();

        // Three content updates, each followed by a layout, leave the count unchanged, so a reload
        // does not add listeners.
        for (int i = 0; i < 3; i++) {
            AppContent.getInstance().updateTour();
            rows(cards);
        }
        assertEquals(listeners, ((List<?>) field.get(cards.getViewTreeObserver())).size());
    }
}
