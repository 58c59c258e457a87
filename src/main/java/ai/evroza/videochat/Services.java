package ai.evroza.videochat;

/**
 * ServiceLocator under the name some callers use.
 */
public class Services extends ServiceLocator {

    public static AccountManager2 getAccountService() {
        return getAccountManager();
    }
}
