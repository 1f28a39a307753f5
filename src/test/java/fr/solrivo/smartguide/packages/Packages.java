package fr.solrivo.smartguide.packages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static fr.solrivo.smartguide.Screens.texts;
import static org.robolectric.Shadows.shadowOf;

/** Test support of the package tests: the content server on 127.0.0.1, package zips, waiting. */
final class Packages {
    private Packages() { }

    /**
     * A fresh process for the app's singletons that outlive one Robolectric application (a phone
     * starts each with its process): the package manager and the preferences of this application.
     */
    static void freshProcess() throws Exception {
        // Cleared so the next getInstance builds a manager for this test's application, not a
        // previous one.
        setStatic(SMAPackageManager.class, "instance", null);
        // Cleared, then initialised again with the current application, so the static holds no
        // preferences of a previous test.
        setStatic(SharedPref.class, "sharedPreferences", null);
        SharedPref.init(RuntimeEnvironment.getApplication());
        BillingClient.reset();
        // listJson is static, so each test starts from an empty list body.
        listJson = "";
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField needs the exact private name; a rename throws NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The package list that the server gives at /list (null: it fails). */
    static volatile String listJson = "";

    /** Serves listJson at /list and each package zip at /<id>.zip; the ids given fail once first (500). */
    static MockWebServer server(final String... idsAndZipsFailingFirst) throws Exception {
        MockWebServer server = new MockWebServer();
        // A mutable copy: remove takes out one occurrence per request, so an id given once fails
        // once and given twice fails twice.
        final List<String> failOnce = new ArrayList<>(Arrays.asList(idsAndZipsFailingFirst));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // listJson is read on the server's thread at each request, so a change made by a
                // test applies to the next /list call.
                if (path.equals("/list")) return listJson == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(listJson);
                // Any other path is taken as /<id>.zip: dropping the slash and the 4-character
                // ".zip" gives the id, e.g. /garden-2000.zip gives garden-2000.
                String id = path.substring(1, path.length() - 4);
                if (failOnce.remove(id)) return new MockResponse().setResponseCode(500);
                return new MockResponse().setBody(new Buffer().write(packageZip(id)));
            }
        });
        // Port 0 takes any free port; the package URLs come from server.url and so carry the real
        // one.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** One package of the remote list, 2 MB, served by the server at /<id>.zip. */
    static String pkg(MockWebServer server, String id, String lang, String guid, String inAppId) {
        // package_id stays in 0..999: the remainder is taken before abs, so a negative hashCode
        // still gives a non-negative id. in_app_id is left out for a free package.
        return "{\"package_id\":" + Math.abs(id.hashCode() % 1000) + ",\"language\":\"" + lang + "\",\"guid\":\"" + guid
                + "\",\"package_unique_id\":\"" + id + "\",\"package_filesize\":\"2097152\",\"package_url\":\""
                + server.url("/" + id + ".zip") + "\",\"package_title\":\"Title " + id + "\",\"summary\":\"Summary " + id
                + "\"" + (inAppId == null ? "" : ",\"in_app_id\":\"" + inAppId + "\"") + "}";
    }

    static String list(String... packages) {
        return "{\"packages\":[" + String.join(",", packages) + "]}";
    }

    /**
     * A package's files: the bundled guide and its images, titled "Guide <id>", its guid the id
     * before the last "-" and its date the number after it.
     */
    static Map<String, byte[]> packageFiles(String id) throws Exception {
        // A LinkedHashMap keeps the zip entries and the written files in a fixed order.
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String name : RuntimeEnvironment.getApplication().getAssets().list("")) {
            // Only top-level .png assets are copied.
            if (name.endsWith(".png") && !name.contains("/")) files.put(name, asset(name));
        }
        // The match includes the space after the colon, so it depends on the bundled file's
        // layout; with no match the title stays Smart Guide.
        files.put("app_structure.json", new String(asset("app_structure.json"), "UTF-8")
                .replaceFirst("\"title\": \"Smart Guide\"", "\"title\": \"Guide " + id + "\"").getBytes("UTF-8"));
        files.put("app_content.json", asset("app_content.json"));
        files.put("app_description.json", description(id).getBytes("UTF-8"));
        return files;
    }

    static byte[] packageZip(String id) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the zip, which writes its central directory, before
        // toByteArray reads the bytes.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : packageFiles(id).entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        } catch (Exception e) {
            // Wrapped because dispatch cannot throw a checked exception.
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    static String description(String id) {
        // The id must contain a dash, and what follows the last one must be a number, since it
        // goes into the JSON unquoted: park-1000 gives guid park and package_date 1000.
        int dash = id.lastIndexOf('-');
        return "{\"schema_version\":2,\"guid\":\"" + id.substring(0, dash) + "\",\"package_date\":" + id.substring(dash + 1)
                + ",\"locale\":\"en\",\"title\":\"Guide " + id + "\"}";
    }

    /** A package already downloaded and unzipped in the app's package folder. */
    static void installed(String id, long modified) throws Exception {
        File folder = new File(localFolder(), id);
        folder.mkdirs();
        for (Map.Entry<String, byte[]> file : packageFiles(id).entrySet()) {
            Files.write(new File(folder, file.getKey()).toPath(), file.getValue());
        }
        // Set after the files are written, since writing them changes the folder's time;
        // packageList orders by it, most recent first.
        folder.setLastModified(modified);
    }

    static File localFolder() {
        return SMAPackageManager.getInstance(RuntimeEnvironment.getApplication()).getPackageFolder();
    }

    static List<String> localPackages() {
        return SMAPackageManager.getInstance(RuntimeEnvironment.getApplication()).packageList();
    }

    /** The main session's content again, as the app has it at start. */
    static void mainContent() {
        // Session 0 on storage type 1, the bundled assets.
        MainApp.getNewSession(0, "", 1, RuntimeEnvironment.getApplication());
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * MainActivity of a list-mode guide that sells packages (isLoadInApp, rows inserted at the
     * 2nd place), in English, with its package list at the server's /list.
     */
    static MainActivity listModeGuide(MockWebServer server) {
        return listModeController(server).get();
    }

    /** The controller of listModeGuide's MainActivity, to stop and start it again. */
    static ActivityController<MainActivity> listModeController(MockWebServer server) {
        AppStructure structure = AppStructure.getInstance();
        // Set before the activity is built, so its creation sees list mode and the inserted
        // package rows.
        structure.setAction("ListActivity");
        structure.setLoadInApp(true);
        structure.setInsertedInAppPosition(2);
        AppDescription.getInstance().two_steps_url = server.url("/list").toString();
        SharedPref.write("language", "en");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("extra_app_session_idx", 0);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The list rows once the package rows are in (roots plus packages). */
    static SMAListView packageRows(MainActivity activity, int rows) throws Exception {
        waitUntil(() -> {
            SMAListView list = activity.findViewById(R.id.list);
            // Both counts, because the adapter may hold the rows before they are laid out as
            // children, and row() searches children only.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
        });
        return activity.findViewById(R.id.list);
    }

    /** The row of the list that shows this text. */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // The error lists the texts shown, to see which row is missing.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Runs the main looper, its clock following real time, until the condition holds (network and unzip run on other threads). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 15-second limit on the wall clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idleFor advances the looper's clock by 20 ms so posted delays run; the sleep gives
            // the background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked before the deadline, so a condition met on the last round still passes.
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The activity the app starts next from this one. */
    static Intent started(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // peek does not consume the intent; get then takes it, so the next call sees the one
        // after.
        waitUntil(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    /** The phone's network: on (as it was) or off (null). */
    static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The previous info is returned so a caller can set it back; null means offline.
        NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return before;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, if it is still showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so it is reported as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The set-up of the tests that talk to the content server: a fresh process and the server, shut down after. */
    public abstract static class ServerTest {
        protected MockWebServer server;

        @Before
        public void setUp() throws Exception {
            // Each test gets its own server, started after the reset.
            freshProcess();
            server = server();
        }

        @After
        public void tearDown() throws Exception {
            // Shut down after each test so its port and threads are freed.
            server.shutdown();
        }
    }
}
