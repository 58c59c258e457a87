package ai.evroza.videochat;

/**
 * The values that server rules test (see RuleEvaluator).
 */
public class RuleFactors {

    /** One named value for rules; its type is 1 for text, 2 for a number. */
    public interface Factor {
        Object getValue();

        default int getValueType() {
            return getType();
        }

        default int getType() {
            return 1;
        }
    }
}
