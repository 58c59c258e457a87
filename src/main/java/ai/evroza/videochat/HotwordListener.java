package ai.evroza.videochat;

/**
 * Receives the hot word the user tapped, to search GIFs for it.
 */
public interface HotwordListener {
    void search(String word);
}
