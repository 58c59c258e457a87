package ai.evroza.videochat;

/**
 * The wallet manager as some callers name it: the same object as YeeWalletManager, whose
 * members it inherits.
 */
public class WalletManager extends YeeWalletManager {

    WalletManager(CachingPreferences preferences, BitmapCache cache) {
        super(preferences, cache);
    }
}
