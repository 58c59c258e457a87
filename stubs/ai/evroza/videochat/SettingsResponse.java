// Stand-in for Play services' LocationSettingsResponse: the device can deliver locations.
package ai.evroza.videochat;

public class SettingsResponse {
}
