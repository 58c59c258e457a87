package ai.evroza.videochat;

/**
 * One row of a coin's page (WalletSymbolAdapter): type 2 banner, 3 info, 4 action, 5 symbol count,
 * 6 official group, 7 project info. coinId and coinCode both hold the coin symbol.
 */
public class CoinItem {
    public int type;
    public String coinId;
    public String coinCode;
    public int count;
    public String projectUrl;
    public String groupHid;
    public String groupInviteUrl;

    public CoinItem(int type) {
        this.type = type;
    }
}
