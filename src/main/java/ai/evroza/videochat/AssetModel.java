package ai.evroza.videochat;

import android.app.Activity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * One tip (award) being prepared: what is sent, to whom and from where, in the coin's raw units.
 * setGratuityConf takes the wallet's balance, precision and fee rate for the coin from the server
 * config; the fee is the amount times that rate, rounded down.
 */
public class AssetModel {
    public int awardType;
    public String symbol = "YEE";
    public Integer decimals = 18;
    public BigInteger amount;
    public BigInteger fee = BigInteger.ZERO;
    public BigInteger balance;
    public String receiver;
    public String sessionId;
    public String messageId;
    public String dappId;
    public String memo;
    public YeeWalletApi.CoinConfig gratuityConf;

    public static AssetModel create() {
        return new AssetModel();
    }

    public void setGratuityConf(YeeWalletApi.CoinConfig conf) {
        gratuityConf = conf;
        if (conf == null) {
            return;
        }
        if (conf.symbol != null && conf.symbol.length() > 0) {
            symbol = conf.symbol;
        }
        decimals = conf.decimal;
        balance = conf.balance;
        if (amount != null) {
            fee = new BigDecimal(amount).multiply(BigDecimal.valueOf(conf.feeRate))
                    .setScale(0, BigDecimal.ROUND_DOWN).toBigInteger();
        }
    }

    /** The rows of the tip confirmation: amount, fee and total, each with the coin symbol. */
    public static List<DetailItem> buildDetailItems(Activity activity, AssetModel model) {
        List<DetailItem> items = new ArrayList<>();
        if (activity == null || model == null || model.amount == null) {
            return items;
        }
        BigInteger fee = model.fee == null ? BigInteger.ZERO : model.fee;
        items.add(row(activity.getString(R.string.wallet_award_amount), model.amount, model));
        items.add(row(activity.getString(R.string.wallet_award_fee), fee, model));
        items.add(row(activity.getString(R.string.wallet_award_total), model.amount.add(fee), model));
        return items;
    }

    private static DetailItem row(String title, BigInteger value, AssetModel model) {
        DetailItem item = new DetailItem(4);
        item.title = title;
        item.value = DecimalUtils.formatScaled(value, model.decimals) + " " + model.symbol;
        return item;
    }
}
