// Plain stand-in for a beacon region of the Estimote Android SDK (com.estimote:sdk, not served
// here): see BeaconManager. Written from this app's callers.
package com.estimote.sdk;

import java.util.UUID;

/** The beacons to range: a null UUID, major or minor matches any value. */
public class Region {
  private final String identifier;
  private final UUID proximityUUID;
  private final Integer major;
  private final Integer minor;

  public Region(String identifier, UUID proximityUUID, Integer major, Integer minor) {
    this.identifier = identifier;
    this.proximityUUID = proximityUUID;
    this.major = major;
    this.minor = minor;
  }

  public String getIdentifier() { return identifier; }
  public UUID getProximityUUID() { return proximityUUID; }
  public Integer getMajor() { return major; }
  public Integer getMinor() { return minor; }

  boolean contains(Beacon beacon) {
    return (proximityUUID == null || proximityUUID.equals(beacon.getProximityUUID()))
        && (major == null || major == beacon.getMajor())
        && (minor == null || minor == beacon.getMinor());
  }
}
