package fr.solrivo.smartguide.utils.assets.webview;

import java.net.URISyntaxException;

/**
 * Both methods are called from the web view's clients on the UI thread.
 */
public interface SMAWebViewListener {

    /**
     * A link of the page was called. shouldLoadInWebview is true when the url is to be loaded in
     * the same web view (a redirect), false for a link tapped by the user.
     */
    void onUrlCall(String url, boolean shouldLoadInWebview) throws URISyntaxException;

    /**
     * Page load progress, out of max.
     */
    void onUrlLoadProgress(int progress, int max);
}
