/*
 * Drives a remote package from its row in the list-mode guide to its sale screen, its purchase,
 * download and opening. The tests share a sequence: set listJson before listModeGuide builds the
 * activity, because the guide reads its package list from the server's /list. openSale then waits
 * for the expected row count and clicks a package row. accept confirms the dialog that starts a
 * download. Each test ends on started, which waits for the in-app MainActivity that a finished
 * download launches.
 */
package fr.solrivo.smartguide.packages;

import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.config.PackageDescription;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.ui.fragment.InAppFragment;
import fr.solrivo.smartguide.ui.fragment.MainListFragment;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static fr.solrivo.smartguide.Screens.currentFragment;
import static fr.solrivo.smartguide.Screens.texts;
import static fr.solrivo.smartguide.packages.Packages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J34: a package's sale screen, its purchase, download and opening as an in-app session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class InAppPackageTest extends ServerTest {

    /**
     * packageRows waits until the adapter count and the laid-out children both equal rows, so the
     * click cannot land before the package rows are inserted. Four rows here are the three root
     * rows plus the one English package. idle() lets the fragment change run before
     * currentFragment reads it.
     */
    private static InAppFragment openSale(MainActivity activity, int rows, String title) throws Exception {
        SMAListView list = packageRows(activity, rows);
        row(list, title).performClick();
        idle();
        return (InAppFragment) currentFragment(activity);
    }

    /**
     * The wait needs both a showing dialog and its message view. The message is asserted before
     * the right button is pressed, so a wrong prompt fails the test before any download starts.
     */
    private static void accept(String message) throws Exception {
        waitUntil(() -> dialog() != null && dialog().findViewById(R.id.dialog_message) != null);
        assertEquals(message, message(dialog()));
        dialog().findViewById(R.id.dialog_button_right).performClick();
    }

    @Test
    public void freePackageDownloadsOpensInAppAndBackReturnsToTheGuide() throws Exception {
        // A null inAppId leaves out in_app_id, which makes the package free.
        listJson = list(pkg(server, "garden-2000", "en", "garden", null));
        MainActivity guide = listModeGuide(server);
        InAppFragment sale = openSale(guide, 4, "Title garden-2000");
        View screen = sale.getView();
        assertTrue(texts(screen).contains("Summary garden-2000"));
        // A free package shows only the download button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.in_app_download_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.in_app_buy_button).getVisibility());

        screen.findViewById(R.id.in_app_download_button).performClick();
        // The "2 MB" is pkg's package_filesize of 2097152 bytes, that is 2 × 1024 × 1024.
        accept("Download Title garden-2000 (2 MB)?");
        Intent next = started(guide);
        assertTrue(next.getBooleanExtra("inAppIdentifier", false));
        // The folder listing holds the id, which shows the zip was downloaded and unzipped under
        // it.
        assertEquals(Collections.singletonList("garden-2000"), localPackages());

        // the package runs as its own guide; back on its root screen returns to the host guide
        MainActivity inApp = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        // packageFiles rewrites the title to "Guide <id>", so this title proves the AppStructure
        // singleton now holds the package's content.
        assertEquals("Guide garden-2000", AppStructure.getInstance().getTitle());
        inApp.onBackPressed();
        Intent back = shadowOf(inApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Session index 0 is the host session, and the next line checks that the bundled title is
        // back in place.
        assertEquals(0, back.getIntExtra("extra_app_session_idx", -1));
        assertEquals("Smart Guide", AppStructure.getInstance().getTitle());
    }

    @Test
    public void paidPackageStaysLockedUntilBoughtThenDownloads() throws Exception {
        // The SKU details must be registered before the guide opens so that the buy button can
        // carry the price.
        BillingClient.addSkuDetails(new SkuDetails("sku.museum", "€2.99", "Museum", ""));
        listJson = list(pkg(server, "museum-2000", "en", "museum", "sku.museum"));
        MainActivity guide = listModeGuide(server);
        View screen = openSale(guide, 4, "Title museum-2000").getView();
        idle();
        View buy = screen.findViewById(R.id.in_app_buy_button);
        View download = screen.findViewById(R.id.in_app_download_button);
        // The price is appended to the buy button's label.
        assertTrue(texts(buy).get(0).endsWith(" €2.99"));
        assertEquals(View.GONE, download.getVisibility());

        // the store does not sell: the purchase ends unpaid and the package stays locked
        buy.performClick();
        idle();
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(View.GONE, download.getVisibility());
        // An unpaid purchase shows no dialog.
        assertNull(dialog());

        // bought elsewhere (the test's own call on the store); restore unlocks the download
        BillingClient.addPurchase(new Purchase("sku.museum", "token", Purchase.PurchaseState.PURCHASED, false));
        screen.findViewById(R.id.in_app_restore_button).performClick();
        idle();
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(View.GONE, buy.getVisibility());
        download.performClick();
        accept("Download Title museum-2000 (2 MB)?");
        assertTrue(started(guide).getBooleanExtra("inAppIdentifier", false));
    }

    @Test
    public void localPackageOffersItsUpdateAndKeepsOnlyTheNewestVersion() throws Exception {
        // gone-1000 is installed but not listed, so it adds no row: 4 rows are the 3 roots plus
        // garden-2000.
        installed("garden-1000", 1000);
        installed("gone-1000", 1000);
        listJson = list(pkg(server, "garden-2000", "en", "garden", null));
        MainActivity guide = listModeGuide(server);
        SMAListView list = packageRows(guide, 4);
        // a guide of another guid, not installed, has no update
        MainListFragment rows = (MainListFragment) currentFragment(guide);
        PackageDescription museum = new PackageDescription();
        museum.guid = "museum";
        museum.package_unique_id = "museum-2000";
        // No installed package has the guid "museum", so no update is needed.
        assertFalse(new SMAPackageListManager(guide, MainApp.getSession(0), new SMAAssetManager(guide), rows, rows, rows).isUpdateNeeded(museum));
        row(list, "Title garden-2000").performClick();
        // garden-1000 is local with the guid "garden", which description takes from the id before
        // its last dash. So the listed garden-2000 offers an update instead of its sale screen.
        accept("An update of Title garden-2000 is available (2 MB). Download it?");

        Intent next = started(guide);
        assertTrue(next.getBooleanExtra("inAppIdentifier", false));
        // the older version of the package and the package no longer listed are deleted
        assertEquals(Collections.singletonList("garden-2000"), localPackages());
    }
}
