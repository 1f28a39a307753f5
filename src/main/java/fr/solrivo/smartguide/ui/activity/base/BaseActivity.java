/*
 * Supplies the shared base for the app's activities: it resolves the current AppSession from a
 * static index, applies the stored locale before any resources load, tints the status bar, and
 * launches other activities with the session index attached. attachBaseContext runs first and
 * reads the index left by the previous activity. onCreate then calls initSession, which may
 * replace the index from the intent's extras and reloads the session and its asset manager.
 * startActivitySmartGuide writes the index into the outgoing bundle so the next activity's
 * initSession picks it up.
 */
package fr.solrivo.smartguide.ui.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.application.AppSession;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.ui.components.dialog.SMADialog;
import fr.solrivo.smartguide.utils.ActionFinder;
import fr.solrivo.smartguide.utils.MyContextWrapper;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.util.Locale;

/**
 * User Interface: Base Activity
 *
 * The base activity allows the sharing of session management between
 * activities. In addition, it is a way to centralize multiple tasks. (User
 * notifications, renamed functions to shorten them, etc.)
 *
 */

public abstract class BaseActivity extends AppCompatActivity {
    //--------------------------------------------------------------------------
    // Properties

    protected static int appSessionIdx;
    /**
     * Looked up from MainApp by the static appSessionIdx, which every subclass instance shares, so
     * the last index received by any activity stays in use until a new one arrives in extras.
     */
    public AppSession appSession;
    public SMAAssetManager assetManager;
    private final String TAG = "BaseActivity";
    protected final String SHARED_PREF_CONTENT_LANGUAGE = "content_language";
    public SMADialog dialog = null;
    /**
     * Set when a launch starts and cleared in onResume, so repeated taps before this activity is
     * shown again start only one activity.
     */
    protected boolean newActivityLaunched = false;

    //--------------------------------------------------------------------------
    // Activity LifeCycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the status bar is tinted, since the colour is read from the session.
        initSession();

        // Override the background colour of the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Color.parseColor throws IllegalArgumentException if the session's colour string is
            // not a valid colour.
            window.setStatusBarColor(Color.parseColor(this.appSession.COLOR_STATUS_BAR));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.newActivityLaunched) {
            this.newActivityLaunched = false;
        }
    }

    //--------------------------------------------------------------------------
    // Init

    protected long getCurrentNanoTime() {
        return System.nanoTime();
    }

    protected void initSession() {
        Bundle extras = getIntent().getExtras();
        // Without the extra, the static index keeps its previous value, so the session of the last
        // launched activity is reused.
        if (extras != null && extras.getSerializable("extra_app_session_idx") != null) {
            BaseActivity.appSessionIdx = (int) extras.getSerializable("extra_app_session_idx");
        }
        this.appSession = MainApp.getSession(BaseActivity.appSessionIdx);
        this.assetManager = this.appSession.assetManager;
    }

    protected String resourceString(int rid) {
        // Returns null instead of text when rid names a non-string resource, such as a layout ID;
        // an unknown ID makes getResourceTypeName throw.
        boolean isString = getResources().getResourceTypeName(rid).equals("string");
        return isString ? getResources().getString(rid) : null;
    }

    //-------------------------------------------------------------------------

    protected void startActivitySmartGuide(Class<?> className, Bundle bundle, int appSessionIdx) {
        this.startActivitySmartGuide(className, bundle, appSessionIdx, false);
    }

    /**
     * The flag is set before the intent is built, so a second call before onResume is ignored. The
     * caller's bundle is modified in place with the session index, and with newTask the launched
     * activity starts a fresh task that replaces the current one.
     */
    protected void startActivitySmartGuide(Class<?> className, Bundle bundle, int appSessionIdx, Boolean newTask) {
        if (!this.newActivityLaunched) {
            this.newActivityLaunched = true;

            // Initialization: Default Intent.
            Intent intent = new Intent(this, className);

            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            // Add the appSessionIdx to bundles.
            bundle.putInt("extra_app_session_idx", appSessionIdx);
            intent.putExtras(bundle);

            // Open activity.
            startActivity(intent);
        }
    }

    protected void startActivitySmartGuide(String action, Bundle bundle, int appSessionIdx, Boolean newTask) {
        try {
            // ActionFinder maps the action name to a fully qualified class name. If loading that
            // class fails, the trace is printed, nothing starts and newActivityLaunched stays
            // false.
            String className = ActionFinder.getInstance().getAction(action);
            startActivitySmartGuide(Class.forName(className), bundle, appSessionIdx, newTask);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected void initDesign() {
    }

    protected void startActivitySmartGuide(String action, Bundle bundle, int appSessionIdx) {
        this.startActivitySmartGuide(action, bundle, appSessionIdx, false);
    }

    //-------------------------------------------------------------------------
    // Action: Share

    protected void openSharePanel(String text) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(share, getResources().getText(R.string.SHARE_APP)));
    }

    //--------------------------------------------------------------------------
    // Language management

    @Override
    protected void attachBaseContext(Context context) {
        // Runs before onCreate, so initSession has not yet read this intent's extras and the index
        // is whatever the previous activity left.
        this.appSession = MainApp.getSession(BaseActivity.appSessionIdx);

        String locale = "";

        // The app description's language is the fallback only when a session exists and the
        // language is present and not "n/a"; otherwise the device language is the fallback for the
        // stored preference.
        if (this.appSession != null &&
                AppDescription.getInstance() != null &&
                AppDescription.getInstance().getLanguage() != null &&
                !AppDescription.getInstance().getLanguage().equals("n/a")) {
            locale = SharedPref.read("app_locale_shared_pref", AppDescription.getInstance().getLanguage());
        } else {
            locale = SharedPref.read("app_locale_shared_pref", Locale.getDefault().getLanguage());
        }

        super.attachBaseContext(MyContextWrapper.wrap(context, locale));
    }

    public void updateLanguage(String locale) {
        // Persisting the choice lets attachBaseContext apply it to activities created from now on.
        SharedPref.write("app_locale_shared_pref", locale);
        Configuration configuration = getResources().getConfiguration();
        // From API 24 the locale list and process default are set too; older versions have only
        // the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale mLocale = new Locale(locale);
            LocaleList mLocaleList = new LocaleList(mLocale);
            LocaleList.setDefault(mLocaleList);
            Locale.setDefault(mLocale);
            configuration.setLocale(mLocale);
            configuration.setLocales(mLocaleList);
            createConfigurationContext(configuration);
        } else {
            configuration.locale = new Locale(locale);
            getResources().updateConfiguration(configuration, null);
        }
    }

    protected void openBurgerMenu() {

    }
}
