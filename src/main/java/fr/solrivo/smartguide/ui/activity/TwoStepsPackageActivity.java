/*
 * Decides at launch whether to open a stored content package or fetch one from the server, then
 * hands the chosen package to a new session. onCreate draws the background and calls init2Steps,
 * which requests the package list with this activity as the OkHttp callback. onResponse and
 * onFailure switch to the UI thread and either start the stored package or open a chain of
 * dialogs. The dialogs lead to startDialogDownloadPackage, whose listener callback onFinishTask
 * cleans the package folder and starts the stored package. The chosen package language is kept in
 * shared preferences under one key and mirrored in remotePackageLanguage.
 */
package fr.solrivo.smartguide.ui.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.application.AppSession;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.data.config.PackageDescription;
import fr.solrivo.smartguide.data.config.PackageDescriptionList;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.ui.activity.base.BaseActivity;
import fr.solrivo.smartguide.ui.components.dialog.SMADialog;
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.ui.components.list.SMAListListener;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.utils.DialogDownload;
import fr.solrivo.smartguide.utils.LanguageUtils;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Implements Callback so the package-list request reports back here, and DialogDownloadListener so
 * a finished download ends in onFinishTask.
 */
public class TwoStepsPackageActivity extends BaseActivity implements Callback, DialogDownload.DialogDownloadListener {

    private String TAG = TwoStepsPackageActivity.class.getSimpleName();
    protected ImageView backgroundView;
    protected DialogDownload dialogDownload;
    protected SMAPackageManager packageManager;

    /**
     * Language used when nothing is stored under SHARED_LANGUAGE_KEY; getRemotePackageLanguage
     * overwrites it with the stored value on each call.
     */
    protected String remotePackageLanguage = "fr";
    protected String SHARED_LANGUAGE_KEY = "language";
    protected ClassStyleDescription classStyleDescription;
    /**
     * Same object as this, set in onCreate and passed as the OkHttp callback from inner runnables
     * and listeners, where this would mean the anonymous class.
     */
    protected TwoStepsPackageActivity context;
    /**
     * List parsed from the latest response; null when the body did not parse, which onResponse
     * treats like an empty list.
     */
    protected PackageDescriptionList remotePackageDescriptionList;
    /**
     * Name of the first entry in the package manager's list, set in onResponse; stays null when no
     * package is stored, which sends the multi-language branch to the language dialogs.
     */
    protected String localPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_two_steps);
        initDesign(this.getClass().getSimpleName());

        // The package manager must exist before init2Steps, which uses it both for the request and
        // for the stored-package check.
        packageManager = SMAPackageManager.getInstance(getApplicationContext());
        init2Steps();

    }

    /**
     * Initialize the background of the activity
     *
     * @param smaComponentName
     */
    protected void initDesign(String smaComponentName) {
        backgroundView = findViewById(R.id.background);
        backgroundView.setImageDrawable(assetManager.getDrawable(AppStructure.getInstance().getBackgroundSplash()));
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        @SuppressWarnings("ConstantConditions")
        ClassStyleDescription classStyleDescription = AppStructure.getInstance().getClassStyleDescription(smaComponentName);
        // Looks up the style under the given name first and, if none is found, under the fully
        // qualified class name; from onCreate the first key is the simple name such as
        // TwoStepsPackageActivity and the second adds the Java package.
        this.classStyleDescription = classStyleDescription != null ? classStyleDescription : AppStructure.getInstance().getClassStyleDescription(this.getClass().getName());
    }

    /*
   WEB SERVICE CALLBACK
    */

    @Override
    public void onFailure(Call call, final IOException e) {
        // OkHttp calls this off the main thread, so the decision and any activity start run on the
        // UI thread. With no stored package the request is issued again with the same callback, so
        // each failure leads to another attempt.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //If no packages offline, launch the webservices call
                if (packageManager.packageList().size() > 0)
                    startLocalApp();
                else
                    packageManager.startGETRequest(AppDescription.getInstance().two_steps_url, context);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read here, on the callback thread, because reading it is network work that
        // Android does not allow on the main thread; only the finished string crosses to the UI
        // thread.
        final String result = response.body().string();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                remotePackageDescriptionList = (PackageDescriptionList) Utils.parseJsonString(result, PackageDescriptionList.class);
                List<String> localPackageList = packageManager.packageList();

                // Only the first stored package is compared, the same entry startLocalApp opens.
                if (localPackageList.size() > 0)
                    localPackage = localPackageList.get(0);

                // With a missing or empty remote list, the stored package starts; with none stored,
                // nothing is shown or started and the activity stays on its background.
                if (remotePackageDescriptionList == null || remotePackageDescriptionList.packages == null || remotePackageDescriptionList.packages.size() <= 0) {
                    startLocalApp();
                    return;
                }
                PackageDescription packageDescription;
                // Multi-language mode means the app description's language is "n/a"; otherwise one
                // fixed language picks the package.
                boolean isMultilanguage = isMultiLanguagePackage();

                //Si l'application est monolangue, on prend le package dans la langue de l'app
                if (!isMultilanguage) {

                    // Package in the app's fixed language, or null; what happens when it is null
                    // is settled by the checks further down.
                    packageDescription = remotePackageDescriptionList.getLanguagePackage(getLocalAppLanguage());
                } else {

                    // Phone-language lookup is used only to offer that language to a user with
                    // nothing stored.
                    String lang = LanguageUtils.getAppLanguage(getApplicationContext());
                    PackageDescription packageDescriptionPhoneLanguage = remotePackageDescriptionList.getLanguagePackage(lang);
                    //If the user has no local package declared
                    if (localPackage == null) {

                        //If we found a remote version of the package compatible with the phone language
                        if (packageDescriptionPhoneLanguage != null) {
                            // A first-time user whose phone language exists remotely is offered
                            // that package before the full list.
                            startDialogPhoneLanguage(remotePackageDescriptionList);
                            return;
                        }
                    }
                    // Uses the stored language choice, or "fr" when nothing is stored.
                    packageDescription = remotePackageDescriptionList.getLanguagePackage(getRemotePackageLanguage());

                    //Si l'utilisateur n'a pas de package local et qu'on a trouver un package distant dans la langue de l'app, on lui propser en dialog de choisir les langues
                    if (localPackage == null && packageDescription != null) {
                        startDialogLanguage(remotePackageDescriptionList);
                        return;
                    } else if (localPackage == null) {

                        //Si l'utilisateur n'a pas de package local et qu'on n'a pas trouvé un package dans la langue de l'app, on lui propser en dialog de choisir les langues
                        startDialogLanguage(remotePackageDescriptionList);
                        return;
                    }
                }


                // When the remote package for the chosen language has the same unique id as the
                // stored one, or there is none in that language, the stored package starts with no
                // download.
                if (localPackageList.size() > 0 && (packageDescription == null || packageDescription.package_unique_id.equals(localPackage))) {
                    startLocalApp();
                } else if (localPackageList.size() > 0) {
                    // if there are local packages
                    int fileSizeMB = Integer.parseInt(packageDescription.package_filesize) / 1048576;
                    // Sizes are turned into MiB by integer division by 1048576, so "52428800"
                    // shows 50 and anything under one MiB shows 0; package_filesize must hold a
                    // plain integer for parseInt. The two-button form lets the user cancel and
                    // keep the stored package.
                    startDialogConfirmation(String.format(getString(R.string.TWO_STEPS_UPDATE_CONTENT), fileSizeMB), false, packageDescription.package_url, packageDescription.package_unique_id);
                } else if (packageDescription != null) {
                    //No local package; with no remote package in the app's language either, the
                    // activity stays on its background as with an empty list.
                    int fileSizeMB = Integer.parseInt(packageDescription.package_filesize) / 1048576;
                    // Reached only in single-language mode with nothing stored; the one-button
                    // form offers only OK, as no stored package exists to fall back on.
                    startDialogConfirmation(String.format(getString(R.string.TWO_STEPS_DOWNLOAD_CONTENT), fileSizeMB), true, packageDescription.package_url, packageDescription.package_unique_id);
                }
            }
        });
    }

    /**
     * Called by DialogDownload when the download ends. The path is split on "/" and the last
     * segment kept, e.g. "a/b/pkg1" gives "pkg1", which is passed to deleteAllPackages. The
     * language is written after startLocalApp; finish() there does not stop this method, so the
     * write still runs, and it is what stores a choice made in the phone-language dialog.
     */
    @Override
    public void onFinishTask(String packageName) {
        // Package downloaded, keep only its file name
        String packageDWName = packageName.split("/")[(packageName.split("/").length - 1)];

        // Clean package folder
        packageManager.deleteAllPackages(packageDWName);

        // Start app
        startLocalApp();
        setRemotePackageLanguage(remotePackageLanguage);
    }

    /**
     * Check if the application is multi-language
     */
    protected boolean isMultiLanguagePackage() {
        String language = AppDescription.getInstance().getLanguage();
        // Expects a non-null language, since equals is called on it.
        return language.equals("n/a");
    }

    /**
     * Return the language with which is built the content
     *
     * @return the language in which the content is built
     */
    protected String getLocalAppLanguage() {
        // Fixed content language, used as the package language in single-language mode.
        return AppDescription.getInstance().getLanguage();
    }

    /**
     * Return the remote package language saved in the shared preferences
     */
    protected String getRemotePackageLanguage() {

        // SharedPref is initialised with this activity before each read; the current field is the
        // default, so with nothing stored the result is "fr" or the last value set.
        SharedPref.init(this);
        remotePackageLanguage = SharedPref.read(SHARED_LANGUAGE_KEY, remotePackageLanguage);
        return remotePackageLanguage;
    }

    protected void setRemotePackageLanguage(String language) {
        // Updates the field and stores it under the same key, so later getRemotePackageLanguage
        // calls return it.
        SharedPref.init(this);
        this.remotePackageLanguage = language;
        SharedPref.write(SHARED_LANGUAGE_KEY, this.remotePackageLanguage);
    }

    /**
     * Builds one row per remote package, with package_id as id and its language as title, and
     * shows them in a dialog that a touch outside cannot close.
     */
    protected void startDialogLanguage(final PackageDescriptionList packageDescriptionList) {
        final List<SMADataView> dataViews = new ArrayList<>();
        for (PackageDescription packageDescription : packageDescriptionList.packages) {
            SMADataView dataView = new SMADataView(R.layout.list_row_menu);
            dataView.setId(packageDescription.package_id);
            dataView.setTitle(packageDescription.getLanguage());
            dataViews.add(dataView);
        }

        new SMADialog(this).cancelableOnTouchOutside(false)
                .setCustomlayout(R.layout.dialog_language_choice, new SMADialogListener() {
                    @Override
                    public void onCreate(final Dialog dialog) {
                        //Title
                        TextView dialogTitle = dialog.findViewById(R.id.dialog_title);

                        // The title shows the size of the package in the stored language; when
                        // none matches, the layout's own title text stays.
                        PackageDescription packageDescription = packageDescriptionList.getLanguagePackage(getRemotePackageLanguage());
                        if (packageDescription != null) {
                            int fileSizeMB = Integer.parseInt(packageDescription.package_filesize) / 1048576;
                            dialogTitle.setText(String.format(getString(R.string.TWO_STEPS_LANGUAGE_CHOICE), fileSizeMB));
                        }

                        // Dialog list of remote packages languages
                        final SMAListView languageListView = dialog.findViewById(R.id.list);
                        languageListView.initData(1, dataViews, new SMAListListener() {
                            @Override
                            public void onBindViewHolder(View holderView, final SMADataView data) {
                                TextView textView = holderView.findViewById(R.id.row_title);
                                // A row shows the string resource named by the language code when
                                // Utils.getString finds one, else the code itself.
                                if (Utils.getString(getApplication(), data.getTitle()) != null) {
                                    textView.setText(Utils.getString(getApplication(), data.getTitle()));
                                } else {
                                    textView.setText(data.getTitle());
                                }
                                holderView.setBackground(assetManager.getStateListDrawable().pressed("#cccccc").focused("#cccccc").inverse("#ffffff"));
                                holderView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The choice is stored before the lookup so the lookup and
                                        // the later onFinishTask use it; the two-button
                                        // confirmation's cancel falls back to the stored package
                                        // or a new request.
                                        setRemotePackageLanguage(data.getTitle());
                                        PackageDescription packageDescription = packageDescriptionList.getLanguagePackage(getRemotePackageLanguage());
                                        int fileSizeMB = Integer.parseInt(packageDescription.package_filesize) / 1048576;
                                        startDialogConfirmation(String.format(getString(R.string.TWO_STEPS_DOWNLOAD_CONTENT), fileSizeMB), false, packageDescription.package_url, packageDescription.package_unique_id);
                                        dialog.cancel();
                                    }
                                });

                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Offers the package in the phone's language, with a second button that opens the full
     * language list instead.
     */
    protected void startDialogPhoneLanguage(final PackageDescriptionList packageDescriptionList) {
        new SMADialog(this).cancelableOnTouchOutside(false)
                .setCustomlayout(R.layout.dialog_2_buttons, new SMADialogListener() {
                    @Override
                    public void onCreate(final Dialog dialog) {
                        TextView dialogMessage = dialog.findViewById(R.id.dialog_message);

                        final PackageDescription packageDescription = packageDescriptionList.getLanguagePackage(LanguageUtils.getAppLanguage(getApplication()));
                        if (packageDescription != null) {
                            int fileSizeMB = Integer.parseInt(packageDescription.package_filesize) / 1048576;
                            dialogMessage.setText(String.format(getString(R.string.TWO_STEPS_LOCALE_PROPOSITION), Utils.getString(getApplication(), LanguageUtils.getAppLanguage(getApplication())), fileSizeMB));
                        }
                        Button buttonLeft = dialog.findViewById(R.id.dialog_button_left);
                        buttonLeft.setText(getString(R.string.TWO_STEPS_LOCALE_OTHER_LANGUAGES));
                        buttonLeft.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startDialogLanguage(packageDescriptionList);
                                dialog.cancel();
                            }
                        });

                        Button buttonRight = dialog.findViewById(R.id.dialog_button_right);
                        buttonRight.setText(getString(R.string.TWO_STEPS_VALIDATE_LOCALE));
                        buttonRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The language is kept only in the field here; onFinishTask stores
                                // it once the download ends.
                                if (packageDescription != null) {
                                    startDialogDownloadPackage(packageDescription.package_url, packageDescription.package_unique_id);
                                    remotePackageLanguage = packageDescription.getLanguage();
                                }
                                dialog.cancel();
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Styles the download dialog from the current session and registers this activity so
     * onFinishTask runs when it finishes.
     */
    protected void startDialogDownloadPackage(String packageUrl, String packageName) {
        dialogDownload = new DialogDownload(this, packageUrl, assetManager, packageName);
        dialogDownload.COLOR_TEXT = appSession.COLOR_DIALOG_TEXT;
        dialogDownload.FONT_TEXT = appSession.FONT_DIALOG_TEXT;
        dialogDownload.MAIN_COLOR = appSession.COLOR_DIALOG_BUTTON_TEXT;
        dialogDownload.MAIN_COLOR_SELECTED = appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED;
        dialogDownload.PROGRESS_COLOR_FINISHED = appSession.COLOR_DIALOG_FINISHED_PROGRESS;
        dialogDownload.PROGRESS_COLOR_UNFINISHED = appSession.COLOR_DIALOG_UNFINISHED_PROGRESS;
        dialogDownload.setDialogDownloadListener(this);
        dialogDownload.show();
    }

    /**
     * Demarre la MainGuide
     */

    protected void startNewApp(int sessionId, String filepath) {

        // Registers a new session for the package path and marks that path as current, then opens
        // the splash screen with the session id; finish removes this activity so Back does not
        // return to it.
        AppSession appSession = MainApp.getNewSession(sessionId, filepath, 3, getApplication());
        MainApp.appSessionList.add(appSession);
        MainApp.getInstance().currentPackageHash = filepath;
        startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.SplashActivity", new Bundle(), sessionId);
        finish();

    }

    protected void startLocalApp() {
        List<String> localSMAPackage = packageManager.packageList();
        // Does nothing when no package is stored. The path is the package folder's name plus the
        // first entry, e.g. folder "packages" and entry "pkg1" give "packages/pkg1"; the session
        // id is 1.
        if (localSMAPackage.size() > 0)
            startNewApp(1, packageManager.getPackageFolder().getName() + "/" + localSMAPackage.get(0));
    }

    protected void startDialogConfirmation(final String message, boolean singleButton, final String url, final String packageName) {
        // singleButton chooses between a two-button dialog, cancel or download, and a one-button
        // dialog that can only start the download; both take the session's dialog colours and
        // font.
        if (!singleButton) {
            dialog = new SMADialog(this);
            dialog.cancelableOnTouchOutside(false);
            dialog.setCustomlayout(R.layout.dialog_2_buttons, new SMADialogListener() {
                // The Dialog parameter shadows the dialog field, so each cancel() below acts on
                // this parameter.
                @Override
                public void onCreate(final Dialog dialog) {
                    ((LinearLayout) dialog.findViewById(R.id.dialog_background)).setBackground(assetManager.getColorDrawable(appSession.BACKGROUND_DIALOG_BACKGROUND));
                    TextView dialogMessage = dialog.findViewById(R.id.dialog_message);
                    dialogMessage.setText(message);
                    dialogMessage.setTypeface(assetManager.getTypeFace(appSession.FONT_DIALOG_TEXT));
                    dialogMessage.setTextColor(Color.parseColor(appSession.COLOR_DIALOG_TEXT));

                    Button buttonLeft = dialog.findViewById(R.id.dialog_button_left);
                    // Cancel behaves like onFailure: the stored package if one exists, otherwise a
                    // fresh request.
                    buttonLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {   // Annuler le download
                            // Start app

                            if (packageManager.packageList().size() > 0)
                                startLocalApp();
                            else
                                packageManager.startGETRequest(AppDescription.getInstance().two_steps_url, context);
                            dialog.cancel();
                        }
                    });
                    buttonLeft.setText(getString(R.string.WORDING_CANCEL));
                    buttonLeft.setTextColor(assetManager.getStateListColor().selected(appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED).inverse(appSession.COLOR_DIALOG_BUTTON_TEXT));

                    Button buttonRight = dialog.findViewById(R.id.dialog_button_right);
                    // OK opens the download dialog for the given URL and unique id, then closes
                    // this one.
                    buttonRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {   // Download le package
                            // Start dialog download
                            startDialogDownloadPackage(url, packageName);
                            dialog.cancel();
                        }
                    });
                    buttonRight.setText(getString(R.string.WORDING_OK));
                    buttonRight.setTextColor(assetManager.getStateListColor().selected(appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED).inverse(appSession.COLOR_DIALOG_BUTTON_TEXT));
                }
            });
            dialog.show();
        } else {
            dialog = new SMADialog(this);
            dialog.cancelableOnTouchOutside(false);
            dialog.setCustomlayout(R.layout.dialog_1_button, new SMADialogListener() {
                @Override
                public void onCreate(final Dialog dialog) {
                    ((LinearLayout) dialog.findViewById(R.id.dialog_background)).setBackground(assetManager.getColorDrawable(appSession.BACKGROUND_DIALOG_BACKGROUND));
                    TextView dialogMessage = dialog.findViewById(R.id.dialog_message);
                    dialogMessage.setText(message);
                    dialogMessage.setTypeface(assetManager.getTypeFace(appSession.FONT_DIALOG_TEXT));
                    dialogMessage.setTextColor(Color.parseColor(appSession.COLOR_DIALOG_TEXT));

                    Button button = dialog.findViewById(R.id.dialog_button);
                    // The single button only starts the download; no path back to a stored package
                    // is offered.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {   // Download le package
                            // Start dialog download
                            startDialogDownloadPackage(url, packageName);
                            dialog.cancel();
                        }
                    });
                    button.setText(getString(R.string.WORDING_OK));
                    button.setTextColor(assetManager.getStateListColor().selected(appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED).inverse(appSession.COLOR_DIALOG_BUTTON_TEXT));
                }
            });
            dialog.show();

        }
    }

    /**
     * Sets the app-wide two-step flag first, then requests the package list when online. Offline
     * with a stored package it opens that package at once; offline with none it still issues the
     * request, whose failure lands in onFailure.
     */
    protected void init2Steps() {

        //We set the 2STEPS mode of the app to TRUE
        MainApp.getInstance().isTwoStep = true;


        if (Utils.isOnline(this)) {
            //We stard the two steps init
            packageManager.startGETRequest(AppDescription.getInstance().two_steps_url, context);

        } else { //No network
            // CHECK if there are local packages
            if (packageManager.packageList().size() > 0)
                startLocalApp(); // Start app with most recent package
            else {
                // No local packages and no network
                packageManager.startGETRequest(AppDescription.getInstance().two_steps_url, context);
            }
        }

    }
}
