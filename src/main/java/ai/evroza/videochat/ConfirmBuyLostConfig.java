package ai.evroza.videochat;

/**
 * The buy-side confirm action as the party that lost the arbitration sees it: shown with the same texts but
 * disabled.
 */
public class ConfirmBuyLostConfig extends ConfirmBuyConfig {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
