package ai.evroza.videochat;

/**
 * The level-3 action as the party that lost the arbitration sees it: shown with the same texts but
 * disabled.
 */
public class EnabledLevelThreeLostActionOption extends EnabledLevelThreeActionOption {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
