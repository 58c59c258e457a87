package ai.evroza.videochat;

/**
 * RuleEvaluator under the name some callers use; matches(rules) is evaluate(rules).
 */
public class RuleMatcher extends RuleEvaluator {

    public boolean matches(String rules) {
        return evaluate(rules);
    }
}
