/*
 * Checks application start-up in three parts: the default session's shell colours and stored GUID,
 * a session built from JSON files written into an external folder, and the log line from the
 * default uncaught-exception handler. The second test writes four JSON files first, then calls
 * MainApp.getNewSession, and afterwards reads the AppStructure and AppContent singletons. The
 * crash test loads logback's configuration from the app assets before calling the handler, because
 * the log line is checked in Robolectric's ShadowLog.
 */
package fr.solrivo.smartguide.shell;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.application.*;
import fr.solrivo.smartguide.data.beacon.Beacon;
import fr.solrivo.smartguide.data.content.*;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.SharedPref;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.LoggerFactory;

/** J1: the app builds its sessions from the content's JSON, styles them, and logs crashes with its identifier. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Writes a JSON file into the folder, turning every single quote into a double quote so the
     * JSON can be written inside Java strings. A value holding an apostrophe would be turned into
     * a quote as well. An existing file of the same name is overwritten.
     */
    private static void write(File dir, String name, String json) throws Exception {
        Files.write(new File(dir, name).toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startSessionStylesTheShell() {
        AppSession session = MainApp.getSession(0);
        assertEquals("#1B262C", session.COLOR_STATUS_BAR);
        assertEquals("#263238", session.BACKGROUND_NAVBAR);
        assertEquals("solrivo-smartguide-demo", SharedPref.read("applicationGuid", ""));

        MainActivity main = Screens.startMain();
        // The stored colour string #1B262C is applied with full opacity, so the window reports
        // 0xFF1B262C; the toolbar background likewise becomes 0xFF263238.
        assertEquals(0xFF1B262C, main.getWindow().getStatusBarColor());
        assertEquals(0xFF263238, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    /** Issue 3: a session built from content holding every kind of item has them all, with the POIs' media roles linked. */
    @Test
    public void sessionLoadsEveryKindOfContentFromItsFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder name passed to getNewSession below must match this directory under the app's
        // external files dir; mkdirs leaves an existing directory in place.
        File dir = new File(app.getExternalFilesDir(null), "museum");
        dir.mkdirs();
        write(dir, "app_structure.json", "{'title':'Museum','action':'ListActivity','viewControllers':[],"
                + "'classStyleDescriptions':[{'action':'AppSession','descriptions':{'app_color_status_bar':'#010203','app_font_title':'title.ttf'}}]}");
        write(dir, "app_description.json", "{'guid':'museum','locale':'fr','content_language':'fr'}");
        write(dir, "app_content.json", "{'tours':[{'idx':1,'title':'Visite','map_idx':2,'pois_idx':[1]}],"
                + "'pois':[{'idx':1,'title':'Salle','cartel_number':'7','medias_roles':[{'role':'MediaRolePlayer','media_idx':11},"
                + "{'role':'MediaRoleList','media_idx':12}],'map_points':[{'map_idx':2,'map_x':0.5,'map_y':0.25}]}],"
                + "'medias':[{'idx':11,'filename':'a.png','media_category':'MediaCategoryImage'},"
                + "{'idx':12,'filename':'b.png','media_category':'MediaCategoryImage'},{'idx':20,'filename':'plan','media_category':'MediaCategoryImage'}],"
                + "'maps':[{'idx':2,'media_role':{'role':'MediaRolePlayer','media_idx':20}}],"
                + "'beacons':[{'idx':5,'tour_idx':1,'pois_idx':[1],'major':10,'minor':3},{'idx':6,'tour_idx':1}]}");
        write(dir, "beacon_notifications.json", "{'5':{'en':{'message_title':'Hello'},'fr':{'message_title':'Bonjour','message_text':'Entrez',"
                + "'button_text':'Voir','button_url':'poi://1'}}}");

        // All four files must be on disk before this call, since the session is built from them.
        AppSession session = MainApp.getNewSession(4, "museum", 3, app);

        assertEquals("Museum", AppStructure.getInstance().getTitle());
        assertEquals("#010203", session.COLOR_STATUS_BAR);
        assertEquals("title.ttf", session.FONT_TITLE);
        // These descriptions give no navbar background, so the session keeps #FFFFFF, unlike the
        // default session's #263238 above.
        assertEquals("#FFFFFF", session.BACKGROUND_NAVBAR);

        AppContent content = AppContent.getInstance();
        POI poi = content.getPOI(1);
        assertEquals("Salle", poi.title);
        // assertSame checks that the POI's roles point at the very Media objects held in the
        // content, matched by media_idx 11 and 12.
        assertSame(content.getMedia(11), poi.medias_roles.get(0).media);
        assertSame(content.getMedia(12), poi.medias_roles.get(1).media);
        assertEquals(Media.MediaRoleType.MediaRoleList, poi.medias_roles.get(1).role);
        // mapPoint(2) picks the point whose map_idx is 2, and the delta of 0 requires exactly
        // 0.25.
        assertEquals(0.25, poi.mapPoint(2).map_y, 0);
        assertEquals(1, content.getTour(1).pois_idx.size());
        assertEquals(20, content.getMap(2).media_role.media_idx);

        // Beacons keep their file order. Beacon 5 gets the values of the fr entry rather than the
        // en one, so its title is Bonjour and not Hello. Beacon 6 has no entry and keeps a null
        // title.
        Beacon five = content.getBeacons().get(0);
        assertEquals("Bonjour", five.message_title);
        assertEquals("poi://1", five.button_url);
        assertNull(content.getBeacons().get(1).message_title);
    }

    /** On a device logback finds assets/logback.xml in the APK; here the host hands it the same file. */
    private static void configureLogbackFromTheAppAssets() throws Exception {
        // Resetting the logback context drops any earlier configuration before the assets'
        // logback.xml is applied.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(RuntimeEnvironment.getApplication().getAssets().open("logback.xml"));
    }

    @Test
    public void uncaughtExceptionIsLoggedWithTheAppIdentifier() throws Exception {
        // The identifier is read from shared preferences and must already be set and longer than 8
        // characters; it is trimmed below when matched as the message prefix.
        String id = SharedPref.read("applicationUniqueIdentifier", "");
        assertTrue(id.length() > 8);
        // Clearing ShadowLog first means only lines logged by this test are scanned.
        ShadowLog.clear();
        configureLogbackFromTheAppAssets();
        Thread thread = new Thread("worker");
        try {
            // The handler is called directly with a new, unstarted thread, so the log can be read
            // on the test's own thread right afterwards.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, new IllegalStateException("boom"));
        } catch (NullPointerException noPlatformHandler) {
            // the host has no platform handler to hand over to
        }
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // OR-ing over every entry makes the test pass if any single line is an error whose tag
            // starts with FATAL and whose message begins with the identifier, a space and boom.
            // The full log is used as the failure message.
            logged |= item.type == Log.ERROR && item.tag.startsWith("FATAL") && item.msg.startsWith(id.trim() + " boom");
        }
        assertTrue(ShadowLog.getLogs().toString(), logged);
    }
}
