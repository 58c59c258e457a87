// Stand-in for Facebook AccountKit's login type (sign-in service, not rebuilt).
package ai.evroza.videochat;

public enum LoginType {
    PHONE,
    EMAIL
}
