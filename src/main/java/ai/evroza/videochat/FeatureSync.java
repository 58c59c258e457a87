package ai.evroza.videochat;

/**
 * ArbitrationRefresher under the name some callers use.
 */
public class FeatureSync extends ArbitrationRefresher {
}
