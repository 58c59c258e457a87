package ai.evroza.videochat;

/**
 * What a card holder (BaseCardHolder) is handed by the list that shows it; ChatHost is the
 * add-friend page's form of it.
 */
public interface HolderData {
}
