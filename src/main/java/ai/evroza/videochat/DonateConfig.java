package ai.evroza.videochat;

/**
 * The wallet manager as most wallet screens name it (UserDataManager.getWalletManager(),
 * ServiceLocator.getDonateConfig()): the one instance that the WalletManager and YeeWalletManager
 * names also reach.
 */
public class DonateConfig extends WalletManager {

    DonateConfig(CachingPreferences preferences, BitmapCache cache) {
        super(preferences, cache);
    }
}
