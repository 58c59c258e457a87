package ai.evroza.videochat;

/**
 * The level-2 action as the party that lost the arbitration sees it: shown with the same texts but
 * disabled.
 */
public class EnabledLevelTwoLostActionOption extends EnabledLevelTwoActionOption {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
