package ai.evroza.videochat;

/**
 * SubscriptionHelper under the name some callers use (follow checks, menus, the current login).
 */
public class AccountManager3 extends SubscriptionHelper {
}
