package ai.evroza.videochat;

/**
 * Monitor guarding the sticker panel's tab and page lists.
 */
final class StickerLock {
}
