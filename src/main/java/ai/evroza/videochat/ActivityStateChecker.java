package ai.evroza.videochat;

/**
 * CallReadiness under the name some callers use.
 */
public class ActivityStateChecker extends CallReadiness {
}
