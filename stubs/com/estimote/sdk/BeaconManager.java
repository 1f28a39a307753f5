// Plain stand-in for the beacon scanner of the Estimote Android SDK (com.estimote:sdk), a device
// service that no registry here serves. It scans nothing: it reports only the beacons that a
// caller hands it through the static reportBeacons(...), to every connected manager that ranges
// a region containing them. Written from this app's callers.
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeaconManager {

  public interface RangingListener {
    void onBeaconsDiscovered(Region region, List<Beacon> beacons);
  }

  public interface ServiceReadyCallback {
    void onServiceReady();
  }

  private static final List<BeaconManager> connected = new ArrayList<>();

  /**
   * Test hook: one scan result. Every connected manager ranging a region gets the listed beacons
   * that belong to it (an empty list too, as an empty scan), on the calling thread.
   */
  public static void reportBeacons(Beacon... beacons) {
    List<BeaconManager> managers;
    synchronized (connected) { managers = new ArrayList<>(connected); }
    for (BeaconManager manager : managers) {
      if (manager.listener == null) continue;
      for (Region region : new ArrayList<>(manager.ranging)) {
        List<Beacon> found = new ArrayList<>();
        for (Beacon b : Arrays.asList(beacons)) if (region.contains(b)) found.add(b);
        manager.listener.onBeaconsDiscovered(region, found);
      }
    }
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<Region> ranging = new ArrayList<>();
  private RangingListener listener;
  private long foregroundScanMillis, foregroundWaitMillis, backgroundScanMillis, backgroundWaitMillis;

  public BeaconManager(Context context) { }

  /**
   * The scan periods are only stored in this stub and never used; the SDK times its scan cycles
   * with them.
   */
  public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    backgroundScanMillis = scanPeriodMillis;
    backgroundWaitMillis = waitTimeMillis;
  }

  public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    foregroundScanMillis = scanPeriodMillis;
    foregroundWaitMillis = waitTimeMillis;
  }

  public void setRangingListener(RangingListener listener) { this.listener = listener; }

  /** Connects to the (stand-in) scanning service; the callback comes on the main looper. */
  public void connect(ServiceReadyCallback callback) {
    synchronized (connected) { if (!connected.contains(this)) connected.add(this); }
    main.post(callback::onServiceReady);
  }

  public void startRanging(Region region) {
    if (!ranging.contains(region)) ranging.add(region);
  }

  public void stopRanging(Region region) { ranging.remove(region); }

  public void disconnect() {
    ranging.clear();
    synchronized (connected) { connected.remove(this); }
  }
}
