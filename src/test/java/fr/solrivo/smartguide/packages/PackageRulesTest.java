/*
 * Checks, without a server, the rules the package jobs rely on: which storage a session reads, how
 * an image size variant is chosen, how font correctors apply, which local packages are deleted,
 * and how dates and package lists parse. setUp runs freshProcess before each test, so the package
 * manager and preferences singletons are rebuilt for that test's Robolectric application.
 * MainApp.getNewSession replaces the AppStructure and AppDescription singletons, and most
 * assertions read those to see which content a session loaded.
 */
package fr.solrivo.smartguide.packages;

import android.app.Application;
import android.os.Environment;

import fr.solrivo.smartguide.application.AppSession;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.data.config.PackageDescriptionList;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.utils.CalendarUtils;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static fr.solrivo.smartguide.packages.Packages.*;
import static org.junit.Assert.*;

/** The rules the package jobs rest on (issue 4 and issue 14). */
@RunWith(RobolectricTestRunner.class)
public class PackageRulesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        // app is taken after freshProcess so that it is the application the reset singletons were
        // built for.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The parent folders are created first, so nested paths such as museum/app_description.json
     * can be written on a fresh storage.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void storageTypeDecidesWhereASessionReadsItsFiles() throws Exception {
        // 3: the app's private storage, where packages are unzipped
        installed("park-1000", 1000);
        // The arguments are session index, path, storage type and application. The guid "park"
        // comes from the package's description, which is the id before its last dash.
        AppSession pkg = MainApp.getNewSession(1, "packages/park-1000", 3, app);
        assertEquals("Guide park-1000", AppStructure.getInstance().getTitle());
        assertEquals("park", AppDescription.getInstance().guid);
        // an "assets://" name still reads the bundled guide; an absent file gives no drawable
        assertTrue(pkg.assetManager.getString("assets://app_structure.json").contains("\"title\": \"Smart Guide\""));
        assertNull(pkg.assetManager.getDrawable("absent.png"));
        assertNotNull(pkg.assetManager.getDrawable("splash.png"));

        // 2: the public storage
        write(new File(Environment.getExternalStorageDirectory(), "museum/app_description.json"), description("public-1000"));
        // description("public-1000") splits at the last dash, which gives the guid "public" and
        // the date 1000.
        MainApp.getNewSession(2, "museum", 2, app);
        assertEquals("public", AppDescription.getInstance().guid);

        // 1, and any unknown type: the bundled assets
        MainApp.getNewSession(3, "", 1, app);
        assertEquals("solrivo-smartguide-demo", AppDescription.getInstance().guid);
        // The unknown type 7 falls back to the bundled assets, like type 1.
        MainApp.getNewSession(3, "", 7, app);
        assertEquals("Smart Guide", AppStructure.getInstance().getTitle());
    }

    @Test
    public void imageSizeVariantIsTheAskedOneElseABiggerElseASmaller() throws Exception {
        // Only these three files are written, so the variant lookup sees no other sizes.
        File folder = new File(localFolder(), "park-1000");
        write(new File(folder, "statue_S.jpg"), "x");
        write(new File(folder, "statue_XL.jpg"), "x");
        write(new File(folder, "plan_M.png"), "x");
        SMAAssetManager assets = MainApp.getNewSession(1, "packages/park-1000", 3, app).assetManager;

        assertEquals("statue_S.jpg", Utils.getImageNameToLoad("statue", 1, assets));
        // The size 2 match of plan_M.png shows that 2 asks for M. statue has no M, so the bigger
        // statue_XL is chosen over the smaller statue_S.
        assertEquals("statue_XL.jpg", Utils.getImageNameToLoad("statue", 2, assets));
        assertEquals("statue_XL.jpg", Utils.getImageNameToLoad("statue", 5, assets));
        // Sizes 0 and 5 still resolve to an existing variant.
        assertEquals("statue_S.jpg", Utils.getImageNameToLoad("statue", 0, assets));
        // a name with its extension keeps it; no variant at all leaves the name as it is
        assertEquals("plan_M.png", Utils.getImageNameToLoad("plan.png", 2, assets));
        // No plan variant ends in .jpg, so the name comes back unchanged.
        assertEquals("plan.jpg", Utils.getImageNameToLoad("plan.jpg", 2, assets));
    }

    @Test
    public void fontSizesAreCorrectedOnlyByANonZeroCorrector() {
        AppStructure structure = AppStructure.getInstance();
        structure.globalTitleFontSizeCorrector = 1.5;
        structure.setGlobalDefaultFontSizeCorrector(0.0);
        // 16 × 1.5 = 24, while the default corrector of 0 leaves 16 as it is.
        assertEquals(24, Utils.getCorrectedTitleFontSize(16, structure));
        assertEquals(16, Utils.getCorrectedDefaultFontSize(16, structure));
        structure.globalTitleFontSizeCorrector = 0.0;
        structure.setGlobalDefaultFontSizeCorrector(0.5);
        assertEquals(16, Utils.getCorrectedTitleFontSize(16, structure));
        // 16 × 0.5 = 8, and the title corrector now being 0 leaves titles at 16.
        assertEquals(8, Utils.getCorrectedDefaultFontSize(16, structure));
    }

    @Test
    public void deletingPackagesKeepsOnlyTheKeptOnes() throws Exception {
        // The modification times 3000, 2000 and 1000 fix the newest-first order a, b, c.
        installed("a-1", 3000);
        installed("b-1", 2000);
        installed("c-1", 1000);
        SMAPackageManager manager = SMAPackageManager.getInstance(app);
        // most recent first
        assertEquals(Arrays.asList("a-1", "b-1", "c-1"), manager.packageList());
        // Every package not named in the kept list is deleted, which removes b-1.
        manager.deleteAllPackages(Arrays.asList("a-1", "c-1"));
        assertEquals(Arrays.asList("a-1", "c-1"), manager.packageList());
        // The single-id form keeps only that one package.
        manager.deleteAllPackages("c-1");
        assertEquals(Collections.singletonList("c-1"), manager.packageList());
        assertEquals("c", manager.getGuidFromId("c-1"));
        // a-1 has just been deleted, so its guid cannot be read and comes back null.
        assertNull(manager.getGuidFromId("a-1"));
    }

    /** On a French phone, a web date with English names still parses; a string that is no date formats to null. */
    @Test
    @Config(qualifiers = "fr")
    public void webDatesParseWhateverTheDeviceLanguage() {
        // The expected millis lie 122400000 ms, that is one day and ten hours, after the fr
        // package_date parsed below.
        assertEquals(1704189600000L, CalendarUtils.parseDate("Tue, 02 Jan 2024 10:00:00 GMT").getTime());
        assertEquals("2024", CalendarUtils.getFormattedDateString("2024-01-02", "yyyy"));
        assertNull(CalendarUtils.getFormattedDateString("soon", "yyyy"));
    }

    @Test
    public void packageListParsesAndGivesTheFirstPackageOfALanguage() {
        // The fr entry carries an unknown field and the en-1 entry a string filesize, and both
        // still parse.
        String json = "{\"packages\":[{\"package_id\":1,\"language\":\"fr\",\"package_unique_id\":\"fr-1\",\"package_date\":1704067200000,\"unknown\":3},"
                + "{\"package_id\":2,\"language\":\"en\",\"package_unique_id\":\"en-1\",\"package_filesize\":\"3145728\"},"
                + "{\"package_id\":3,\"language\":\"en\",\"package_unique_id\":\"en-2\"}]}";
        PackageDescriptionList list = (PackageDescriptionList) Utils.parseJsonString(json, PackageDescriptionList.class);
        // Of the two English entries, the first in list order is returned.
        assertEquals("en-1", list.getLanguagePackage("en").package_unique_id);
        assertEquals(2, list.getLanguagePackages("en").size());
        assertEquals(1704067200000L, list.getLanguagePackage("fr").package_date.getTime());
        assertNull(list.getLanguagePackage("de"));
        // Truncated JSON yields null rather than throwing.
        assertNull(Utils.parseJsonString("{\"packages\":", PackageDescriptionList.class));
    }
}
