package ai.evroza.videochat;

/**
 * AppContext under the name some callers use.
 */
public class AppContextHolder extends AppContext {
}
