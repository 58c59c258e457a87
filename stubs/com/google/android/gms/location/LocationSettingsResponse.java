// Stand-in for Play services' LocationSettingsResponse: the device can deliver locations.
package com.google.android.gms.location;


public class LocationSettingsResponse {
}
