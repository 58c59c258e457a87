package ai.evroza.videochat;

/**
 * A short text shown beside a coin in the asset list, in the current language.
 */
public class CoinMark {
    public String symbol;
    public String text;
}
