/*
 * Checks that screen events reach the analytics provider named at start-up, one test per provider.
 * Amplitude events are kept offline and read back from the SQLite databases it writes. Firebase
 * events are caught by an interceptor as they are logged. Both tests start MainActivity and open
 * screens through Screens, so each one covers the path from navigation to the provider.
 */
package fr.solrivo.smartguide.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.amplitude.api.Amplitude;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.AnalyticsUtils;
import fr.solrivo.smartguide.utils.StructureManager;

/** J40: the configured analytics provider receives the events the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** Event types Amplitude has stored (it keeps them in its own database until upload). */
    private static String storedEvents(String database, String expected) throws Exception {
        // Polls at most 150 times, 100 ms apart, so it waits about 15 s. It stops early once the
        // expected type appears, and otherwise returns the types of the last read.
        Context app = RuntimeEnvironment.getApplication();
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < 150 && !types.toString().contains(expected); i++) {
            // Each pass rebuilds the list from scratch, so rows read on an earlier pass are not
            // counted twice.
            types.setLength(0);
            Thread.sleep(100);
            File file = app.getDatabasePath(database);
            if (!file.exists()) continue;
            // Each stored row holds an event as JSON. Only its event_type is kept, and the types
            // are joined with spaces, for example "tab_open url_open ".
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT event FROM events", null)) {
                while (c.moveToNext()) types.append(new org.json.JSONObject(c.getString(0)).getString("event_type")).append(' ');
            } catch (android.database.sqlite.SQLiteException notYet) {
                // A database that is still being created or locked counts as not ready yet; the
                // loop tries again on the next pass.
                types.setLength(0);
            }
        }
        return types.toString();
    }

    @Test
    public void amplitudeReceivesTheTabAndUrlEventsOfTheScreens() throws Exception {
        AnalyticsUtils.get().start(RuntimeEnvironment.getApplication(), "amplitude", "client-key");
        // Both instances go offline so that their events stay in the databases instead of being
        // uploaded, which lets storedEvents find them.
        Amplitude.getInstance().setOffline(true);
        Amplitude.getInstance("client_instance").setOffline(true);
        MainActivity activity = Screens.startMain();
        Fragment page = Screens.open(activity,
                StructureManager.getWebViewController(activity, "http://127.0.0.1:1/page.html", "Page", false));
        WebView web = page.getView().findViewById(R.id.web_view);
        // Handing a YouTube link to the page's WebViewClient acts like a tap on that link inside
        // the page. The assertions below expect it to be recorded as url_open.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.youtube.com/watch?v=1");
        Screens.idle();

        // The client instance must hold both the url_open of the link and the tab_open sent when
        // the tab screen showed. The default instance is checked for url_open only.
        String client = storedEvents("com.amplitude.api_client_instance", "url_open");
        assertTrue(client, client.contains("url_open"));
        assertTrue("the tab screen sent its event", client.contains("tab_open"));
        assertTrue(storedEvents("com.amplitude.api", "url_open").contains("url_open"));
    }

    /** Content whose provider is Firebase starts, and the tab and POI it shows log their events with Firebase Analytics. */
    @Test
    public void firebaseReceivesTheTabAndPoiEventsOfTheScreens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalFilesDir(null), "guide");
        dir.mkdirs();
        for (String name : new String[]{"app_structure.json", "app_content.json"}) {
            Files.copy(app.getAssets().open(name), new File(dir, name).toPath());
        }
        // The bundled structure and content are reused, and only the description is replaced,
        // naming firebase as the provider, so the session that follows chooses Firebase.
        Files.write(new File(dir, "app_description.json").toPath(),
                "{\"guid\":\"guide\",\"locale\":\"en\",\"analytics_provider\":\"firebase\"}".getBytes(StandardCharsets.UTF_8));
        MainApp.getNewSession(1, "guide", 3, app);
        // Firebase Analytics hands each event that logEvent gives it to the interceptor registered with it
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        AppMeasurementSdk.getInstance(app).setEventInterceptor((origin, name, params, time) ->
                events.add(name + " " + params.getString("poiTitle", params.getString("tabController"))));
        MainActivity activity = Screens.startMain();
        POI poi = AppContent.getInstance().getPois().get(0);
        Screens.open(activity, StructureManager.getPOIViewController(activity, poi.title, poi.player_type, 1, poi.idx, null));

        // poll returns null after 15 s without an event, so a missing event fails here. The order
        // is fixed: the tab event comes first, then the POI event.
        assertEquals("tab_open Tour", events.poll(15, TimeUnit.SECONDS));
        assertEquals("poi_open " + poi.title, events.poll(15, TimeUnit.SECONDS));
    }
}
