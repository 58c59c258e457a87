package ai.evroza.videochat;

/**
 * The colour filters of the video recorder.
 */
public enum FilterType {
    NONE, ROMANCE, INKWELL, EMERALD
}
