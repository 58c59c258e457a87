package ai.evroza.videochat;

/**
 * One row of the coin, currency or appeal-reason picker. style is the row's view type (1 wallet
 * coin, 2 legal currency, 3 appeal reason, 4 unit coin, 5 OTC currency, 6 OTC coin); title is the
 * shown name that is handed back; code is the appeal reason key.
 */
public class CoinPickerItem {
    public int style;
    public String title;
    public String iconUrl;
    public String amount = "0";
    public String code;

    public CoinPickerItem(int style) {
        this.style = style;
    }
}
