package fr.solrivo.smartguide.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener;

import java.net.URISyntaxException;

/**
 * Bridge registered as "App" in the content web views. Page scripts call App.onUrlCall(url) to
 * trigger the same actions as a link ("action://", "player://", "poi://"...), and can read the
 * shown POI.
 */
public class JavascriptInterface {

    private static String TAG = JavascriptInterface.class.getSimpleName();

    protected Context context;
    protected RestrictedTourPOI poi;
    protected SMAWebViewListener listener;
    protected Handler handler = new Handler(Looper.getMainLooper());

    public JavascriptInterface(Context context, RestrictedTourPOI poi, SMAWebViewListener listener) {
        this.context = context;
        this.poi = poi;
        this.listener = listener;
    }

    /**
     * Scripts run on a background thread; the url is handed to the listener on the UI thread.
     */
    @android.webkit.JavascriptInterface
    public void onUrlCall(final String url) {
        // A null url or listener is dropped without posting anything.
        if (listener == null || url == null) {
            return;
        }
        // Posting lets the script call return at once. A URISyntaxException is only logged and
        // never reaches the script.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onUrlCall(url, false);
                } catch (URISyntaxException e) {
                    Log.e(TAG, "onUrlCall " + url + ": " + e.getMessage());
                }
            }
        });
    }

    /**
     * The idx of the shown POI, -1 when there is none.
     */
    @android.webkit.JavascriptInterface
    public int getPoiIdx() {
        // Called on the bridge thread; -1 stands for no POI.
        return poi != null ? poi.idx : -1;
    }

    /**
     * The idx of the tour of the shown POI, -1 when there is none.
     */
    @android.webkit.JavascriptInterface
    public int getTourIdx() {
        return poi != null ? poi.tour_idx : -1;
    }
}
