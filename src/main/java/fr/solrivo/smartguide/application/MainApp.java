/*
 * Application entry point that sets up the log identifier and crash logging, builds the main guide
 * session and installs a global RxJava error handler. Sessions come from getNewSession, which
 * parses the structure, content and description JSON through a new asset manager into global
 * singletons, starts notification and analytics services, fills beacon notification texts and
 * finally wraps the result in an AppSession. The static session list and instance reference are
 * shared with the rest of the app; getNewSession relies on instance and APP_PACKAGE_NAME, so
 * onCreate sets both before creating the first session.
 */
package fr.solrivo.smartguide.application;

import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.mapbox.mapboxsdk.Mapbox;

import fr.solrivo.smartguide.data.beacon.Beacon;
import fr.solrivo.smartguide.data.beacon.BeaconRegion;
import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.utils.AnalyticsUtils;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;
import fr.solrivo.smartguide.utils.notifications.CustomFirebaseMessagingService;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApp extends MultiDexApplication {

    private static String TAG = "MainApp";

    public static String APP_PACKAGE_NAME;

    /**
     * Holds one session, at index mainSessionIdx, after onCreate; getSession searches it linearly.
     */
    public static List<AppSession> appSessionList;
    public int mainSessionIdx = 0;

    /**
     * Copied from the description by getNewSession; a later session without estimote_app_id leaves
     * the previous values in place.
     */
    public static String estimoteAppId;
    public static String estimoteAppToken;

    public boolean isTwoStep = false;

    private static MainApp instance;

    public String currentPackageHash = null;

    private static String appStructureFileName = "app_structure.json";
    private static String appContentFileName = "app_content.json";
    private static String appDescriptionFileName = "app_description.json";

    //Service notification client
    private Intent notificationServiceIntent = null;

    @Override
    public void onCreate() {
        // Assigned before anything else because getNewSession reaches the application through this
        // static reference to check Firebase apps and start the service.
        instance = this;

        super.onCreate();
        
        // Runs before the session exists, so on the first launch applicationGuid in shared
        // preferences is still empty when the identifier is built.
        setLogPattern();

        // Installed before session loading so crashes during loading pass through the logging
        // handler.
        registerErrorHandler();

        APP_PACKAGE_NAME = getApplicationContext().getPackageName();

        appSessionList = new ArrayList<>();
        appSessionList.add(MainApp.getNewSession(mainSessionIdx, "", 1, this));

        Mapbox.getInstance(this.getApplicationContext(), "YOUR_MAPBOX_ACCESS_TOKEN");

        String applicationGuid = "";
        if (MainApp.getSession(mainSessionIdx) != null
                && AppDescription.getInstance() != null
                && AppDescription.getInstance().guid != null) {
            applicationGuid = AppDescription.getInstance().guid;
        }
        // Write to shared Private data applicationGuid only the first time after APK install
        if (SharedPref.read("applicationGuid", "").isEmpty()) {
            SharedPref.write("applicationGuid", applicationGuid);
        }

        // RxJava
        RxJavaPlugins.setErrorHandler((Throwable e) -> {
            // Errors that could not reach a subscriber arrive wrapped, so the cause is unwrapped
            // before being classified.
            if (e instanceof UndeliverableException) {
                e = e.getCause();
            }
            // I/O, socket and, just below, interruption errors are dropped without logging.
            if ((e instanceof IOException) || (e instanceof SocketException)) {
                return;
            }
            if (e instanceof InterruptedException) {
                return;
            }
            // These exception types, and IllegalStateException below, are treated as crashes: they
            // go to the current thread's uncaught handler, which, unless the thread has its own,
            // reaches the handler from registerErrorHandler.
            if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                return;
            }
            if (e instanceof IllegalStateException) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                return;
            }
            LoggerFactory.getLogger(MainApp.class).warn("Undeliverable exception received", e);
        });

    }

    /****** Session Singleton helpers ********************************************************************************/
    
    public static AppSession getNewSession(int _sesIdx, String _homeRepository, int storageType, Context context) {
        return getNewSession(_sesIdx, _homeRepository, storageType, context, appStructureFileName, appContentFileName);
    }

    /**
     * Each call overwrites the global AppStructure, AppContent and AppDescription singletons, so
     * building another session replaces the data earlier sessions were built from; the returned
     * session is not added to appSessionList here.
     */
    public static AppSession getNewSession(int _sesIdx, String _sourceRepository, int storageType, Context context, String structureFilename, String contentFilename) {
        SMAAssetManager assetManager = new SMAAssetManager(context);

        // Unknown storage types keep the asset manager's own default
        switch (storageType) {
            case 3:
                assetManager.setDefaultStorageType(3);
                break;
            case 2:
                assetManager.setDefaultStorageType(2);
                break;
            case 1:
                assetManager.setDefaultStorageType(1);
                break;
            default:
                break;
        }

        // A non-empty repository becomes a directory prefix with a trailing slash, e.g. "tour2"
        // becomes "tour2/".
        if (_sourceRepository != null && _sourceRepository.length() > 0) {
            assetManager.setExtensionDirectory(_sourceRepository + "/");
        }

        // Parsed first because every later step reads AppDescription or AppContent, and the
        // AppSession constructor reads AppStructure and AppContent.
        AppStructure.setInstance( (AppStructure) Utils.parseJson(structureFilename, AppStructure.class, assetManager) );

        AppContent.setInstance( (AppContent) Utils.parseJson(contentFilename, AppContent.class, assetManager) );

        AppDescription.setInstance( (AppDescription) Utils.parseJson(appDescriptionFileName, AppDescription.class, assetManager) );

        // Notification Service start
        if (!FirebaseApp.getApps(instance).isEmpty()
                && (APP_PACKAGE_NAME.equals("fr.solrivo.smartplayer")
                || (AppDescription.getInstance() != null && AppDescription.getInstance().notification_enabled))) {
            // Reached when Firebase has at least one app and either the package is the player
            // package or the description enables notifications; the intent is kept so onTerminate
            // can stop the service.
            instance.notificationServiceIntent = new Intent(instance, CustomFirebaseMessagingService.class);
            instance.startService(instance.notificationServiceIntent);
        }

        if (AppDescription.getInstance() != null && AppDescription.getInstance().estimote_app_id != null) {
            estimoteAppId = AppDescription.getInstance().estimote_app_id;
            // The token is copied even when null, as long as an app id is present.
            estimoteAppToken = AppDescription.getInstance().estimote_token;
        }

        BeaconRegion region = (BeaconRegion) Utils.parseJson("beacon_region.json", BeaconRegion.class, assetManager);

        if (AppDescription.getInstance() != null && AppDescription.getInstance().analytics_provider != null) {
            AnalyticsUtils.get().start(context,
                    AppDescription.getInstance().analytics_provider,
                    AppDescription.getInstance().analytics_key);
        } else {
            // Without a provider in the description, analytics starts with the "default" provider
            // and no key.
            AnalyticsUtils.get().start(context, "default", null);
        }

        // Set translations for beacon notifications

        if (AppContent.getInstance() != null && AppContent.getInstance().getBeacons().size() > 0) {

            try {
                JSONObject json = null;

                String myContent = assetManager.getString("beacon_notifications.json");

                if ((myContent != null) && (!myContent.isEmpty())) {
                    json = new JSONObject(assetManager.getString("beacon_notifications.json"));

                    // Defaults to "en"; when the description has a content language, that replaces
                    // it for every beacon.
                    String jsonLanguage = "en";

                    for (Beacon b : AppContent.getInstance().getBeacons()) {
                        JSONObject lang = null;

                        try {
                            // Entries are keyed by the beacon idx as a string, then by language,
                            // e.g. beacon 12 with content_language "fr" reads json["12"]["fr"].
                            lang = (JSONObject) json.get(String.valueOf(b.idx));
                            if (AppDescription.getInstance() != null && AppDescription.getInstance().content_language != null) {
                                jsonLanguage = AppDescription.getInstance().content_language;
                            }
                            lang = (JSONObject) lang.get(jsonLanguage);
                        } catch (JSONException exception) {
                            // When the idx lookup throws, lang stays null and the beacon keeps its
                            // existing texts.
                            exception.printStackTrace();
                        }

                        if (lang != null) {
                            try {
                                // Each field is read in its own try, so a missing message_title
                                // does not stop the other three fields from being set.
                                b.message_title = lang.get("message_title").toString();
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }

                            try {
                                b.message_text = lang.get("message_text").toString();
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }

                            try {
                                b.button_text = lang.get("button_text").toString();
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }

                            try {
                                b.button_url = lang.get("button_url").toString();
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                }
            } catch (JSONException exception) {
                // Content that is not valid JSON ends the translation step, but the session is
                // still created.
                exception.printStackTrace();
            }
        }

        // Built last so its constructor sees the singletons parsed above.
        return new AppSession(_sesIdx, context, region, assetManager);
    }

    /**
     * Returns null when the list has not been created yet or holds no session with that index.
     */
    public static AppSession getSession(int _sesIdx) {
        if (appSessionList != null) {
            for (AppSession sess : appSessionList) {
                if (sess.idx == _sesIdx) { return sess; }
            }
        }
        return null;
    }

    public static MainApp getInstance() {
        return instance;
    }

    /**
     * When the stored identifier lacks the guid, the guid is prefixed to it. If no identifier
     * exists yet, the guid is prefixed to the first 8 characters of a random UUID, for example
     * "guid 1a2b3c4d". With an empty guid the identifier, once written, stays as it is.
     */
    private void setLogPattern() {

        SharedPref.init(this);

        // Prefix the application unique identifier with the application guid when it does not contain it yet
        if (SharedPref.read("applicationUniqueIdentifier", "").isEmpty()
                || !SharedPref.read("applicationUniqueIdentifier", "defaultApplicationUniqueIdentifier").contains(SharedPref.read("applicationGuid", ""))) {
            // An existing identifier keeps its text after the guid and a space, e.g. " 1a2b3c4d"
            // with guid "g" becomes "g  1a2b3c4d".
            SharedPref.write("applicationUniqueIdentifier", SharedPref.read("applicationGuid", "") + " " + SharedPref.read("applicationUniqueIdentifier", UUID.randomUUID().toString().substring(0,8)));
        }
    }

    private void registerErrorHandler() {
        final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Logger logger = LoggerFactory.getLogger("FATAL EXCEPTION " + thread.getName());
            // The stack trace logged is the cause's when there is one, while the message is the
            // outer exception's.
            Throwable source = e.getCause() != null ? e.getCause() : e;
            logger.error(e.getMessage() + "\n" + Arrays.toString(source.getStackTrace()));

            // Passing the exception on to the handler that was installed before keeps the
            // platform's normal crash behaviour after logging.
            defaultExceptionHandler.uncaughtException(thread, e);
        });
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // The intent is null when getNewSession never started the service, so nothing is stopped
        // then.
        if (notificationServiceIntent != null) {
            stopService(notificationServiceIntent);
        }
    }
}
