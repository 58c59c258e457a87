package com.dalveno.ui.call.map;

import java.io.Serializable;

/**
 * A device location fix as the location providers report it. Serializable, so the last one can be
 * kept in the settings store.
 */
public class LocationEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public double latitude;
    public double longitude;
    public double altitude;
    public float accuracy;
    /** Bearing, in degrees. */
    public float direction;
    /** Speed, in metres per second. */
    public float speed;

    @Override
    public String toString() {
        return "LocationEntry{" + latitude + "," + longitude + ", accuracy=" + accuracy + "}";
    }
}
