// Stand-in for the Facebook SDK's logging behaviour flags (sign-in service, not rebuilt).
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
