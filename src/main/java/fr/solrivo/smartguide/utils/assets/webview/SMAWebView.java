package fr.solrivo.smartguide.utils.assets.webview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.net.URISyntaxException;

/**
 * Web view that loads the content pages through the asset manager. Links called from a loaded
 * page are not followed: they go to the listener's onUrlCall, with true for a redirect. The load
 * progress goes to onUrlLoadProgress, out of 100.
 */
public class SMAWebView extends WebView {

    private static String TAG = SMAWebView.class.getSimpleName();
    private static final String DEFAULT_BASE_URL = "file:///android_asset/";

    protected SMAWebViewListener listener;

    public SMAWebView(Context context) {
        super(context);
        init();
    }

    public SMAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SMAWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by every constructor, so the clients are set however the view is created.
     */
    protected void init() {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onUrlCall(url, false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // isRedirect exists only from API 24 (N). On older versions every call counts as a
                // user tap.
                boolean isRedirect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect();
                return onUrlCall(request.getUrl().toString(), isRedirect);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (listener != null) {
                    // WebChromeClient reports 0 to 100, so max is always 100.
                    listener.onUrlLoadProgress(newProgress, 100);
                }
            }
        });
    }

    /**
     * Returning true stops the web view from loading the url itself. With no listener it returns
     * false and the link is followed normally. A URISyntaxException from the listener is logged
     * and the load stays cancelled.
     */
    protected boolean onUrlCall(String url, boolean shouldLoadInWebview) {
        if (listener == null) {
            return false;
        }
        try {
            listener.onUrlCall(url, shouldLoadInWebview);
        } catch (URISyntaxException e) {
            Log.e(TAG, "onUrlCall " + url + ": " + e.getMessage());
        }
        return true;
    }

    /**
     * Loads the HTML text; its relative links resolve in the asset manager's directory (the
     * bundled assets root when there is no asset manager).
     */
    public void loadTemplate(String html, SMAAssetManager assetManager, SMAWebViewListener listener) {
        loadTemplate("", html, assetManager, listener);
    }

    /**
     * Loads the HTML text; its relative links resolve against baseDir inside the asset manager's
     * directory.
     */
    public void loadTemplate(String baseDir, String html, SMAAssetManager assetManager, SMAWebViewListener listener) {
        this.listener = listener;
        String baseUrl = (assetManager != null ? assetManager.getBaseUrl() : DEFAULT_BASE_URL) + (baseDir != null ? baseDir : "");
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    /**
     * Loads an http(s) or file URL as it is, or any other path from the asset manager's directory.
     */
    public void loadPath(String path, SMAAssetManager assetManager, SMAWebViewListener listener) {
        this.listener = listener;
        // Only these three schemes pass through. Any other string, including one starting with
        // "/", is appended to the base URL.
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://")) {
            loadUrl(path);
        } else {
            loadUrl((assetManager != null ? assetManager.getBaseUrl() : DEFAULT_BASE_URL) + path);
        }
    }
}
