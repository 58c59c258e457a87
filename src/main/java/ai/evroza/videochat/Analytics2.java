package ai.evroza.videochat;

/**
 * WalletReporter under the name some callers use.
 */
public class Analytics2 extends WalletReporter {
}
