/*
 * Shows a page in an embedded web view, described by a serialized view-controller description
 * passed in the fragment arguments. onCreateView inflates the layout and calls initDesign, which
 * finds the web view and progress bar and styles them. It then calls initContentViews, which reads
 * the URL and optional HTML template, sets JavaScript, file and content access, attaches the "App"
 * bridge for local pages and starts loading. Link taps come back through onUrlCall. Links meant
 * for this view go to loadLink; the rest go to UrlManager, whose callbacks swap in POI, video or
 * web screens or play audio through the shared linkAudioPlayer, which onDestroyView pauses.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.AnalyticsUtils;
import fr.solrivo.smartguide.utils.JavascriptInterface;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener;
import fr.solrivo.smartguide.utils.urls.UrlInterface;
import fr.solrivo.smartguide.utils.urls.UrlManager;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.LoggerFactory;

/**
 * A {@link BaseFragment} subclass to display web view
 */
public class WebViewFragment extends BaseFragment implements SMAWebViewListener {

    /**
     * Read from the description only when a URL is present. When true and no template is set, the
     * page loads with an inner listener that opens the selfie screen for selfie: links and sends
     * every other link to loadLink, bypassing onUrlCall. onStartDefaultAction also sets it for
     * http(s) links, and it is passed on to UrlManager.
     */
    public boolean shouldLoadInFragment = false;

    protected Bundle bundle;
    protected View view;

    /************************************************************************
     ******  Web View Views
     ************************************************************************/

    protected SMAWebView webView;
    protected ProgressBar progressView;
    /**
     * Holds the last player started by onStartAudio, so the next audio link and onDestroyView can
     * pause it.
     */
    private SMAAudioPlayer linkAudioPlayer;

    /**
     * Both come from the description; url may later lose its asset prefix in initContentViews.
     */
    protected String templateHTML;
    protected String url;

    private String TAG = "WebViewFragment";

    /************************************************************************
     ******  Constructor
     ************************************************************************/

    public WebViewFragment() {
    }

    /**
     * No arguments are set, so initContentViews finds no description and leaves url and
     * templateHTML null. The page then counts as an app page and gets the bridge, but nothing is
     * loaded.
     */
    public static WebViewFragment newInstance() {
        WebViewFragment fragment = new WebViewFragment();
        return fragment;
    }

    /************************************************************************
     ******  Views initialization
     ************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_web_view, container, false);

        //design initialization
        initDesign(getClass().getSimpleName());

        //content initialization
        initContentViews();

        // initDesign runs before initContentViews because it assigns webView and progressView,
        // which initContentViews uses; view must be inflated first because initDesign searches it.
        return view;
    }

    /**
     * Looked up by simple class name first, then by fully qualified name.
     */
    protected ClassStyleDescription classStyleDescription;
    protected ViewControllerDescription viewController;
    /**
     * Must match the name loadLink removes, or a remote page would keep the bridge.
     */
    private String WEBVIEW_JAVASCRIPT_INTERFACE_NAME = "App";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initContentViews() {
        // The description arrives under "extra_view_controller"; without it nothing below reads a
        // URL or template.
        bundle = getArguments();

        if(bundle != null) {
            viewController = (ViewControllerDescription) bundle.getSerializable("extra_view_controller");
        }

        if(viewController != null){

            // Description keys are resource strings resolved through resourceString, so a key is
            // the string's text rather than its id.
            if(viewController.getDescription(resourceString(R.string.webview_url)) != null)
                url = (String)viewController.getDescription(resourceString(R.string.webview_url));
            if(viewController.getDescription("extra_template_html") != null)
                templateHTML = (String) viewController.getDescription("extra_template_html");
        }

        // Settings and the bridge are applied before any load so the first page already sees them.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Only the app's own pages (a template, the bundled or downloaded files) read the local
        // files and reach the bridge; a remote page gets neither.
        boolean isAppPage = templateHTML != null || url == null || !isRemoteUrl(url);
        settings.setAllowFileAccess(isAppPage);
        settings.setAllowContentAccess(isAppPage);

        if (isAppPage) {
            // Built with the application context and this fragment as listener, and registered
            // once per view creation.
            JavascriptInterface jsInterface = new JavascriptInterface(getActivity().getApplicationContext(), null, this);
            webView.addJavascriptInterface(jsInterface, WEBVIEW_JAVASCRIPT_INTERFACE_NAME);
        }

        if(url != null) {

            // The cast expects a Boolean stored in the description under this key.
            if(viewController.getDescription(resourceString(R.string.webiew_load_in_fragment)) != null)
                shouldLoadInFragment = (Boolean)viewController.getDescription(resourceString(R.string.webiew_load_in_fragment));

            if(url.startsWith("file:///android_asset/"))
                url = url.replace("file:///android_asset/", "");

            // A template takes precedence over shouldLoadInFragment; the page loads through
            // loadTemplate with this fragment as listener.
            if(templateHTML != null) {
                webView.loadTemplate(url, templateHTML, assetManager, this);
            }else {
                if (shouldLoadInFragment)
                    webView.loadPath((String) viewController.getDescription(resourceString(R.string.webview_url)), assetManager, new SMAWebViewListener() {
                        // Same progress handling as the fragment's own onUrlLoadProgress.
                        @Override
                        public void onUrlLoadProgress(int currentProgress, int maxProgress) {
                            if (!isDetached()) {
                                if (progressView != null) {
                                    progressView.setProgress(currentProgress);
                                    if (currentProgress == 100)
                                        progressView.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onUrlCall(String url, boolean shouldLoadInWebview) {
                            // Here shouldLoadInWebview is ignored and no analytics event is sent;
                            // every non-selfie link stays in this web view through loadLink.
                            if (url != null && url.startsWith("selfie:"))
                                openSelfieFragment();
                            else
                                loadLink(url);
                        }
                    });
                else
                    webView.loadPath(url, assetManager, this);
            }

            // Only URLs starting with "http" show the bar, reset to 0; it is hidden again once
            // progress reaches 100.
            if(progressView != null && url.startsWith("http")) {
                progressView.setProgress(0);
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void initDesign(String className) {

        //WebView description
        classStyleDescription = AppStructure.getInstance().getClassStyleDescription(className);
        // The fallback lets a style be registered under the full class name when none exists for
        // the simple name.
        if(classStyleDescription == null) {
            classStyleDescription = AppStructure.getInstance().getClassStyleDescription(getClass().getName());
        }

        // The lookups happen here rather than in initContentViews, which is why initDesign must
        // run first.
        webView = view.findViewById(R.id.web_view);
        progressView = view.findViewById(R.id.webview_loader);

        if(classStyleDescription != null && progressView != null) {

            // Colour values are strings passed to Color.parseColor, for example "#FF8800"; both
            // tints need the progress bar to exist.
            if(classStyleDescription.getDescription(resourceString(R.string.webview_color_progress_finish)) != null) {
                progressView.setProgressTintList(ColorStateList.valueOf(Color.parseColor((String)classStyleDescription.getDescription(resourceString(R.string.webview_color_progress_finish)))));
            }

            if(classStyleDescription.getDescription(resourceString(R.string.webview_color_progress_unfinish)) != null) {
                progressView.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor((String)classStyleDescription.getDescription(resourceString(R.string.webview_color_progress_unfinish)))));
            }

            if(classStyleDescription.getDescription(resourceString(R.string.webview_bkg)) != null) {
                // A value starting with "#" is a colour; anything else is treated as a drawable
                // name resolved by the asset manager.
                if (classStyleDescription.getDescription(resourceString(R.string.webview_bkg)).toString().startsWith("#"))
                    webView.setBackgroundColor(Color.parseColor((String) classStyleDescription.getDescription(resourceString(R.string.webview_bkg))));
                else {
                    webView.setBackground(assetManager.getDrawable((String) classStyleDescription.getDescription(resourceString(R.string.webview_bkg))));
                    // On a WebView this sets the page's own background, so making it transparent
                    // lets the view's drawable show behind the content.
                    webView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    /************************************************************************
     ******  SMAWebViewListener methods
     ************************************************************************/

    @Override
    public void onUrlLoadProgress(int currentProgress, int maxProgress) {
        // Skips updates once the fragment is detached. maxProgress is ignored, so 100 is taken as
        // complete.
        if(!isDetached()) {
            if (progressView != null) {
                progressView.setProgress(currentProgress);
                if (currentProgress == 100)
                    progressView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onUrlCall(String url, boolean shouldLoadInWebview) throws URISyntaxException {

        // Every link reported here is sent to analytics before it is dispatched.
        AnalyticsUtils.get().sendUrlOpen(url);

        // Links the web view keeps go through loadLink. Otherwise the string is parsed into a URI,
        // which can throw URISyntaxException to the caller, and handed to UrlManager with an empty
        // string and the current shouldLoadInFragment.
        if (shouldLoadInWebview)
            loadLink(url);
        else {
            UrlManager.Companion.onUrlCall(getActivity(), new URI(url), "", shouldLoadInFragment, new UrlInterface() {
                // Callbacks left empty make those link kinds do nothing on this screen.
                @Override
                public void onLaunchViewController(int viewControllerIdx) {
                }

                @Override
                public void onLaunchPoi(int poiIdx) {
                    try {

                        // An unknown index returns null and is ignored. A NumberFormatException is
                        // logged with the link under the POIWebViewFragment logger.
                        POI poiDescription = AppContent.getInstance().getPOI(poiIdx);
                        if (poiDescription != null) {

                            // The new screen replaces this one through MainActivity, so the host
                            // activity must be a MainActivity.
                            ViewControllerDescription fragment = StructureManager.getPOIViewController(getActivity(), poiDescription.title, poiDescription.player_type, 0, poiDescription.idx);
                            ((MainActivity) getActivity()).replaceFragment(fragment);
                        }
                    } catch (NumberFormatException nbe) {
                        LoggerFactory.getLogger(POIWebViewFragment.class).error("parse exception : wrong format exception : " + url);
                    }
                }

                @Override
                public void onLaunchTranscript() {

                }

                @Override
                public void onLaunchSlideshow() {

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
                public void onStartAudio(String path) {
                    // The player is kept so that the next link's audio, or leaving the page, stops it
                    if (linkAudioPlayer != null)
                        linkAudioPlayer.pause();
                    // The previous player is only paused before this one is created; the listener
                    // ignores progress and completion.
                    SMAAudioPlayer audioPlayer = new SMAAudioPlayer(assetManager, path, new SMAAudioPlayerListener() {
                        @Override
                        public void onSongProgress(int duration, int progress) {

                        }

                        @Override
                        public void onSongFinish(int duration) {

                        }
                    });
                    // Stored before start so later calls can reach the playing instance.
                    linkAudioPlayer = audioPlayer;
                    audioPlayer.start();
                }

                @Override
                public void onStartVideo(String path) {
                    //start video
                    if(path != null) {
                        String title = "";
                        // The title comes from the description's default_title, or stays empty.
                        if (viewController != null && viewController.getDescription(resourceString(R.string.default_title)) != null)
                            title = (String) viewController.getDescription(resourceString(R.string.default_title));

                        path = path.replace(assetManager.getExternalPrivateStorageSuffix(), "")
                                .replace(assetManager.getExternalPublicStorageSuffix(), "")
                                .replace(assetManager.getAssetsSuffix(), "")
                                .replace(assetManager.getExtensionDirectory(), "")
                                .replace("file://","");

                        ViewControllerDescription videoFragment = StructureManager.getVideoViewController(getActivity(), title, path);
                        ((MainActivity) getActivity()).replaceFragment(videoFragment);
                    }
                }

                @Override
                public void onStartMediaImage() {

                }

                @Override
                public void onStartDefaultAction() {
                    // launch url
                    String title = "";

                    if(url.startsWith("https://")) {
                        title = url.replace("https://", "");
                        shouldLoadInFragment = true;
                    }else if(url.startsWith("http://")) {
                        title = url.replace("http://", "");
                        shouldLoadInFragment = true;
                    }

                    if(title.endsWith("/"))
                        title = title.substring(0, title.length() - 1);

                    // A non-empty default_title in the description overrides the title taken from
                    // the link.
                    if (viewController != null && viewController.getDescription(resourceString(R.string.default_title)) != null && !viewController.getDescription(resourceString(R.string.default_title)).equals(""))
                        title = (String) viewController.getDescription(resourceString(R.string.default_title));

                    // Opens a new web view screen for the link instead of loading it in this one.
                    ViewControllerDescription webViewFragment = StructureManager.getWebViewController(getActivity(), url, title, shouldLoadInFragment);
                    ((MainActivity)getActivity()).replaceFragment(webViewFragment);
                }

                @Override
                public void onSkipIntroduction() {

                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Turning to landscape makes the activity request portrait, so this screen snaps back.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the web view's own processing along with the fragment.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes what onPause suspended.
        webView.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops link audio when the screen's view goes, since nothing else holds the player.
        if (linkAudioPlayer != null)
            linkAudioPlayer.pause();
    }

    private static boolean isRemoteUrl(String url) {
        // Only these two exact prefixes count as remote; any other scheme or relative path is
        // treated as local.
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Follows a link in this web view; a remote page loses the local files and the bridge, and
     * keeps them lost for the pages it leads to.
     */
    private void loadLink(String link) {
        // A local link loads with the settings unchanged, and nothing here adds the bridge or
        // access back once a remote link has removed them.
        if (isRemoteUrl(link)) {
            webView.removeJavascriptInterface(WEBVIEW_JAVASCRIPT_INTERFACE_NAME);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowContentAccess(false);
        }
        webView.loadUrl(link);
    }

    /**
     * Reached only from the in-fragment listener, which exists only when a description supplied
     * the URL, so viewController is set here.
     */
    private void openSelfieFragment() {
        // launch selfie screen
        ViewControllerDescription fragment = StructureManager.getSelfieViewController(getActivity(), viewController.getTitle(getActivity()));
        ((MainActivity)getActivity()).replaceFragment(fragment);
    }
}
