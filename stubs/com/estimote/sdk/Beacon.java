// Plain stand-in for a beacon seen by the Estimote Android SDK (com.estimote:sdk, not served
// here): see BeaconManager. Written from this app's callers.
package com.estimote.sdk;

import java.util.UUID;

public class Beacon {
  private final UUID proximityUUID;
  private final int major;
  private final int minor;

  public Beacon(UUID proximityUUID, int major, int minor) {
    this.proximityUUID = proximityUUID;
    this.major = major;
    this.minor = minor;
  }

  public UUID getProximityUUID() { return proximityUUID; }
  public int getMajor() { return major; }
  public int getMinor() { return minor; }

  @Override
  public String toString() { return "Beacon{" + proximityUUID + ", " + major + ", " + minor + "}"; }
}
