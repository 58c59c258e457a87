// Stand-in for the Facebook SDK's logging behaviour flags (sign-in service, not rebuilt).
package ai.evroza.videochat;

public enum LoggingBehavior {
    APP_EVENTS
}
