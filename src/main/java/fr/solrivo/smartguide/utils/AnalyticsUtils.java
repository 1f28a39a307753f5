/*
 * Process-wide analytics front end. get returns one shared instance, and start picks a provider by
 * name and sets it up. The public send methods turn their arguments into a JSON object of string
 * values, which sendData forwards to that provider. With "amplitude" and a key, events go to the
 * default Amplitude instance and also to a named client instance. With "firebase", each JSON value
 * is copied as a string into a Bundle. Events sent before start has set a provider are dropped
 * with an error log. startSession records the time that endSession measures from.
 */
package fr.solrivo.smartguide.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.solrivo.smartguide.application.MainApp;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsUtils {
  /**
   * The constructor is private, so instances come only through get.
   */
  private static AnalyticsUtils singleInstance;
  private FirebaseAnalytics mFirebaseAnalytics;
  private String provider;
  private static String TAG = "StatisticsUtils";
  private static String CLIENT_INSTANCE_NAME = "client_instance";
  private final String DEFAULT_KEY = "YOUR_AMPLITUDE_API_KEY";
  /**
   * Set only when start gets a non-null Amplitude key; sendData then also logs each event to the
   * named client instance.
   */
  private boolean clientInstance = false;
  public Date startDate;

  final String EVENT_POI = "poi_open";
  final String EVENT_POI_TIMER_AUDIO = "poi_timer_audio";
  final String EVENT_END_SESSION = "session";
  final String EVENT_TAB_OPEN = "tab_open";
  final String EVENT_URL_OPEN = "url_open";
  final String EVENT_MEDIA_OPEN = "media_open";


  private AnalyticsUtils() {
    singleInstance = this;
  }

  public void start(Context context, String provider, String key) {
    this.provider = provider;
    switch (provider) {
      case "amplitude":
        if(key != null) {
          // The caller's key goes to the named client instance, with foreground tracking on the
          // application and session events on.
          Amplitude.getInstance(CLIENT_INSTANCE_NAME).initialize(context, key).enableForegroundTracking(MainApp.getInstance());
          Amplitude.getInstance(CLIENT_INSTANCE_NAME).trackSessionEvents(true);
          clientInstance = true;
          Amplitude.getInstance().initialize(context, DEFAULT_KEY).enableForegroundTracking(MainApp.getInstance());
          Amplitude.getInstance().trackSessionEvents(true);
          // The default instance tags the user with the app's package name under "app_guid".
          Identify identify = new Identify()
              .set("app_guid", context.getPackageName());
          Amplitude.getInstance().identify(identify);
        }
        return;
      case "firebase":
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        break;
    }

    Log.e(TAG, "StatisticsUtils has not been started");
  }

  public static AnalyticsUtils get() {
    if (singleInstance == null)
      singleInstance = new AnalyticsUtils();

    return singleInstance;
  }

  private void sendData(String event, JSONObject eventProperties) {
    if (provider == null)
    {
      Log.e(TAG, "StatisticsUtils has not been started");
      return;
    }
    // Only a started instance gets here, with its provider set.
    switch (provider) {
      case "amplitude":
        Amplitude.getInstance().logEvent(event, eventProperties);
        if(clientInstance) Amplitude.getInstance(CLIENT_INSTANCE_NAME).logEvent(event, eventProperties);
        break;
      case "firebase" :
        // Firebase takes a Bundle, so each JSON value is turned into its string form. A key whose
        // lookup throws is skipped after its stack trace is printed.
        Iterator<String> keys = eventProperties.keys();
        Bundle bundle = new Bundle();
        while (keys.hasNext()) {
          String key = keys.next();
          try {
            String value = String.valueOf(eventProperties.get(key));
            bundle.putString(key, value);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }

        mFirebaseAnalytics.logEvent(event, bundle);
        break;
    }
    Log.i(TAG, "Event sent " + event);
  }

  /**
   * Wraps one key/value pair in a new JSON object; a JSONException leaves the object without that
   * pair.
   */
  private JSONObject setEventProperties(String key, String value){
    JSONObject eventProperties = new JSONObject();
    try {
      eventProperties.put(key, value);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return eventProperties;
  }

  /**
   * Copies each map entry into the JSON object. A JSONException stops the copy, and the entries
   * put so far are kept.
   */
  private JSONObject setEventProperties(HashMap<String, String> props ){
    JSONObject eventProperties = new JSONObject();
    try {
      for (Map.Entry<String, String> entry : props.entrySet()) {
        eventProperties.put(entry.getKey(), entry.getValue());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return eventProperties;
  }

  public void sendOpenPOIEvent(String title) {
    sendData(EVENT_POI, setEventProperties("poiTitle", title));
  }

  public void sendTimerAudioOnPOIClose(int poiIdx, int timer) {
    HashMap<String, String> props = new HashMap<>();

    props.put("poiIdx", "" + poiIdx);
    props.put("timer", "" + timer);
  }

  public void sendTabOpen(String tabController, int tabPosition) {
    HashMap<String, String> props = new HashMap<>();

    // The position becomes a string by concatenation, so 2 is sent as "2".
    props.put("tabPosition", "" + tabPosition);
    props.put("tabController", tabController);

    sendData(EVENT_TAB_OPEN, setEventProperties(props));
  }

  public void sendUrlOpen(String url) {
    sendData(EVENT_URL_OPEN, setEventProperties("url", url));
  }

  public void sendMediaOpen(String idx, String category) {
    HashMap<String, String> hmap = new HashMap<>();

    hmap.put("mediaCategory", category);
    hmap.put("mediaIdx", idx);

    sendData(EVENT_MEDIA_OPEN, setEventProperties(hmap));
  }

  /******** Session **********/
  public void startSession() {
    startDate = new Date();
  }

  public void endSession()    {
    Date endDate = new Date();
    // The duration is in milliseconds: a session five and a half minutes long gives 330000.
    long duration = endDate.getTime() - startDate.getTime();

    HashMap<String, String> props = new HashMap<>();
    props.put("timer", "" + duration);
  }
}
