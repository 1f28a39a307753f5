package fr.solrivo.smartguide.packages;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.ui.fragment.InAppFragment;
import fr.solrivo.smartguide.utils.StructureManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static fr.solrivo.smartguide.Screens.currentFragment;
import static fr.solrivo.smartguide.Screens.texts;
import static fr.solrivo.smartguide.packages.Packages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J8, packages part: the list-mode main screen with the packages on sale inserted in it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ListModePackagesTest extends ServerTest {

    @Test
    public void packageRowsShowTheirPriceOpenLocallyOrOnSaleAndRefresh() throws Exception {
        BillingClient.addSkuDetails(new SkuDetails("sku.museum", "€2.99", "Museum", ""));
        installed("park-1000", 1000);
        listJson = list(pkg(server, "museum-2000", "en", "museum", "sku.museum"), pkg(server, "park-1000", "en", "park", null),
                pkg(server, "garden-2000", "en", "garden", null), pkg(server, "castle-2000", "fr", "castle", null));
        // Gives every root screen a picture, so root rows show an image and
        // rowsShowOnlyTheirOwnData can tell them from package rows.
        for (ViewControllerDescription root : StructureManager.INSTANCE.getOrderedViewControllers(null, false)) root.descriptions.put("default_image", "poi1_photo.png");

        ActivityController<MainActivity> controller = listModeController(server);
        MainActivity activity = controller.get();
        // 6 rows: three roots and the three English packages; castle is French and the guide runs
        // in English.
        SMAListView list = packageRows(activity, 6);
        rowsShowOnlyTheirOwnData(list);
        // the English packages come second, after the first root screen: the paid one with its
        // price, the free one not yet here marked free, the local one with no label
        assertEquals(Arrays.asList("Title museum-2000", "€2.99", "Title park-1000", "Title garden-2000", "FREE"), texts(list));
        // Inserted position 2 puts the first package row at child index 1.
        assertEquals(1, list.indexOfChild(row(list, "Title museum-2000")));

        // pull to refresh reloads the list: a new package, the lake, is added once
        listJson = list(pkg(server, "museum-2000", "en", "museum", "sku.museum"), pkg(server, "park-1000", "en", "park", null),
                pkg(server, "garden-2000", "en", "garden", null), pkg(server, "lake-2000", "en", "lake", null));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // The refresh listener is a private field of the library; calling it directly does what a
        // swipe would. The field name must match exactly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil(() -> texts(list).contains("Title lake-2000"));
        // The new package is appended after those already shown, followed by its FREE label.
        assertEquals(Arrays.asList("Title museum-2000", "€2.99", "Title park-1000", "Title garden-2000", "FREE", "Title lake-2000", "FREE"), texts(list));

        // the user leaves the app and returns: the list reloads, the garden is gone
        listJson = list(pkg(server, "museum-2000", "en", "museum", "sku.museum"), pkg(server, "park-1000", "en", "park", null),
                pkg(server, "lake-2000", "en", "lake", null));
        // Pause, stop, restart and resume, as when the user leaves the app and comes back; the
        // return reloads the list.
        controller.pause().stop().restart().resume();
        waitUntil(() -> !texts(list).contains("Title garden-2000"));
        assertEquals(Arrays.asList("Title museum-2000", "€2.99", "Title park-1000", "Title lake-2000", "FREE"), texts(list));
        rowsShowOnlyTheirOwnData(list);

        // a package not here opens its sale screen
        row(list, "Title lake-2000").performClick();
        idle();
        assertTrue(currentFragment(activity) instanceof InAppFragment);

        // the local package opens as an in-app session of its own
        activity.onBackPressed();
        idle();
        // The list is looked up again from the activity rather than through the earlier reference.
        row(activity.findViewById(R.id.list), "Title park-1000").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("inAppIdentifier", false));
        // The in-app session takes index 1; the host guide keeps 0.
        assertEquals(1, next.getIntExtra("extra_app_session_idx", -1));
    }

    /** Root rows show their picture and no text; package rows (no picture in the list) their texts alone. */
    private static void rowsShowOnlyTheirOwnData(SMAListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row has text exactly when it has no picture; the failure message lists the row's
            // texts.
            assertEquals(texts(row).toString(), texts(row).isEmpty(), ((ImageView) row.findViewById(R.id.row_image)).getDrawable() != null);
        }
    }

    @Test
    public void listAndConnectionErrorsShowARedSnackbarWithReload() throws Exception {
        // the server fails: the list cannot be loaded
        listJson = null;
        MainActivity failing = listModeGuide(server);
        waitUntil(() -> texts(failing.getWindow().getDecorView()).contains("Could not load the content"));
        assertTrue(texts(failing.getWindow().getDecorView()).contains("Reload"));

        // the server answers with a page that is no package list
        listJson = "<html>Maintenance</html>";
        MainActivity page = listModeGuide(server);
        waitUntil(() -> texts(page.getWindow().getDecorView()).contains("Could not load the content"));

        // offline with no local package: no internet
        network(null);
        MainActivity offline = listModeGuide(server);
        waitUntil(() -> texts(offline.getWindow().getDecorView()).contains("No internet connection"));
    }
}
