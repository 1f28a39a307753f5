package fr.solrivo.smartguide.ui.activity.minor;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.ui.activity.base.BaseActivity;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener;
import fr.solrivo.smartguide.utils.urls.UrlInterface;
import fr.solrivo.smartguide.utils.urls.UrlManager;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * User Interface: Introduction Activity
 *
 * Activity who allows a personnalization for the introduction,
 * a simple webview or other to attract users.
 */
public class IntroductionActivity extends BaseActivity implements SMAWebViewListener {
    private String TAG = "IntroductionActivity";
    //--------------------------------------------------------------------------
    protected Bundle bundle;
    // Design Properties
    // Colors
    protected String SKIP_BUTTON_COLOR = "#000000";
    /**
     * Defaults used when the style description gives no colour; both must be strings that
     * Color.parseColor accepts.
     */
    protected String SKIP_BUTTON_TEXT_COLOR = "#ffffff";
    // Views
    protected Button skipButton;
    protected SMAWebView webView;
    // Other
    protected boolean pressedBackToExit = false;
    protected SMAAudioPlayer audioPlayer;
    //--------
    protected ClassStyleDescription classStyleDescription;
    /**
     * Written as false after a skip when open_introduction_once is true in the style description.
     */
    protected final String SHARED_PREF_FIRST_LAUNCH = "first_launch";

    //--------------------------------------------------------------------------
    // Activity LifeCycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        // Must follow setContentView because it looks up the skip button in the layout; the style
        // itself is found by this class's simple name, then its full name.
        initDesign(getClass().getName());

        initContentViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Audio started by a page stops with the introduction.
        if (audioPlayer != null) audioPlayer.pause();
    }

    protected void initContentViews() {
        // When the structure disables the introduction, the web view is not loaded and the skip
        // button gets no click handler, though initDesign has already coloured it.
        if (!AppStructure.getInstance().isIntroductionActivity()) {
            return;
        }

        this.webView = findViewById(R.id.webview);

        if (this.classStyleDescription != null) {
            // The style description is keyed by string resource texts, so resourceString turns the
            // resource ID into its key. The value under the introduction_url text is a path the
            // web view loads through the asset manager, with this activity as listener.
            if (this.classStyleDescription.getDescription(resourceString(R.string.introduction_url)) != null) {
                this.webView.loadPath(
                        (String) this.classStyleDescription.getDescription(resourceString(R.string.introduction_url)),
                        this.assetManager, this);
            }
        }

        if (AppStructure.getInstance().isHideSkipButton()) {
            this.skipButton.setVisibility(View.GONE);
        }

        // Same steps as skipIntroduction: start MainActivity, which also finishes this screen,
        // then record the first launch if the introduction should open only once.
        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start main activity
                IntroductionActivity.this.startActivitySmartGuide("MainActivity");
                if (IntroductionActivity.this.classStyleDescription != null) {
                    if (IntroductionActivity.this.classStyleDescription.getDescription(resourceString(R.string.open_introduction_once)) != null) {
                        // Set first launch
                        if ((Boolean) IntroductionActivity.this.classStyleDescription.getDescription(resourceString(R.string.open_introduction_once))) {
                            // SharedPref is initialised with the application context before
                            // writing.
                            SharedPref.init(getApplicationContext());
                            SharedPref.write(SHARED_PREF_FIRST_LAUNCH, false);
                        }
                    }
                }
            }
        });
    }

    protected void initDesign(String className) {
        ClassStyleDescription classStyleDescription =
                AppStructure.getInstance().getClassStyleDescription(getClass().getSimpleName());

        // Falls back to the fully qualified class name when no style is registered under the
        // simple name, e.g. "IntroductionActivity".
        if (classStyleDescription == null) {
            classStyleDescription =
                    AppStructure.getInstance().getClassStyleDescription(getClass().getName());
        }

        // Initialization: Colors.
        ClassStyleDescription classStyle = classStyleDescription;

        this.classStyleDescription = classStyle;
        if (classStyle != null) {
            if (classStyle.getDescription(resourceString(R.string.skip_button_color)) != null) {
                SKIP_BUTTON_COLOR = (String) classStyle.getDescription(resourceString(R.string.skip_button_color));
            }

            if (classStyle.getDescription(resourceString(R.string.skip_button_text_color)) != null) {
                SKIP_BUTTON_TEXT_COLOR = (String) classStyle.getDescription(resourceString(R.string.skip_button_text_color));
            }
        }

        // Colour strings from the style description are cast to String and parsed here; an invalid
        // one makes parseColor throw.
        this.skipButton = this.findViewById(R.id.skip_button);
        this.skipButton.setBackgroundColor(Color.parseColor(this.SKIP_BUTTON_COLOR));
        this.skipButton.setTextColor(Color.parseColor(this.SKIP_BUTTON_TEXT_COLOR));
    }

    //-------------------------------------------------------------------------
    // Action: Start activity

    protected void startActivitySmartGuide(String className) {
        // Resolves className as an action name through ActionFinder in BaseActivity, passing a new
        // bundle that carries the current static session index.
        startActivitySmartGuide(className, new Bundle(), appSessionIdx);
        finish(); // Removes the introduction from the back stack.
    }

    //-------------------------------------------------------------------------
    // OnBackPressed management

    @Override
    public void onBackPressed() {
        // The first press only sets the flag and shows a toast. A second press within 2000 ms runs
        // the default back handling; after that the handler resets the flag.
        if (this.pressedBackToExit) {
            super.onBackPressed();
        } else {
            this.pressedBackToExit = true;
            Toast.makeText(this, this.getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    IntroductionActivity.this.pressedBackToExit = false;
                }
            }, 2000);
        }
    }

    //-------------------------------------------------------------------------
    // UrlCall management

    @Override
    public void onUrlCall(final String url, boolean readableUrl) throws URISyntaxException {

        // =====================================================================
        // Check if it's skip url
        if(url.equals("skip://")) {
            this.skipIntroduction();
        } else {
            // =====================================================================
            // Initialization: Get action

            UrlManager.Companion.onUrlCall(this, new URI(url), "", true, new UrlInterface() {
                @Override
                public void onStartAudio(String title) {
                    // Pauses the previous player before replacing it, so an earlier track does not
                    // keep playing under the new one.
                    if (audioPlayer != null) audioPlayer.pause();
                    audioPlayer = new SMAAudioPlayer(IntroductionActivity.this.assetManager, title, new SMAAudioPlayerListener() {
                        @Override
                        public void onSongProgress(int progress, int totalDuration) {

                        }
                        @Override
                        public void onSongFinish(int currentIndex) {

                        }
                    });

                    // The player is kept so that the next request or the introduction's end can stop it.
                    audioPlayer.start();
                }

                @Override
                public void onStartVideo(String videoName) {

                }

                @Override
                public void onStartMediaImage() {

                }

                @Override
                public void onStartDefaultAction() {
                    // A URL that UrlManager maps to no specific action is handed to the system,
                    // e.g. an http link opens in a browser. The empty callbacks ignore actions
                    // this screen does not handle.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }

                @Override
                public void onLaunchPoi(int poiIdx) {

                }

                @Override
                public void onLaunchRelatedPois() {

                }

                @Override
                public void onLaunchMap() {

                }

                @Override
                public void onLaunchExternalWebPage() {

                }

                @Override
                public void onLaunchTranscript() {

                }

                @Override
                public void onLaunchSlideshow() {

                }

                @Override
                public void onLaunchViewController(int uid) {

                }

                @Override
                public void onSkipIntroduction() {
                    IntroductionActivity.this.skipIntroduction();
                }
            });
        }
    }

    @Override
    public void onUrlLoadProgress(int progressValue, int totalValue) {
    }

    public void skipIntroduction() {
        // MainActivity is started first. The first-launch preference is written only if the
        // style's open_introduction_once value is a true Boolean.
        this.startActivitySmartGuide("MainActivity");

        if (this.classStyleDescription != null) {
            if (this.classStyleDescription.getDescription(resourceString(R.string.open_introduction_once)) != null) {
                // Set first launch
                if ((Boolean) this.classStyleDescription.getDescription(resourceString(R.string.open_introduction_once))) {
                    SharedPref.init(getApplicationContext());
                    SharedPref.write(SHARED_PREF_FIRST_LAUNCH, false);
                }
            }
        }
    }
}
