/*
 * Helpers for the coin trend screen: one fetches a coin's trend data through the wallet manager
 * and returns null instead of throwing, and the other shortens large numeric strings into K, M, B
 * or T form for axis labels.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.CoinTrendListEntry;

import java.math.BigDecimal;

public class TrendDataUtils {

    private static final BigDecimal thousand = new BigDecimal("1000");
    private static final BigDecimal million = new BigDecimal("1000000");
    private static final BigDecimal billion = new BigDecimal("1000000000");
    private static final BigDecimal trillion = new BigDecimal("1000000000000");

    public static CoinTrendListEntry fetchCoinTrend(YeeWalletManager config, String coinName, String dates) {
        ThreadUtils.ensureNonUiThread();
        // A missing manager, coin or period gives null without any request, and an ApiException
        // also gives null, so callers treat null as no data.
        if (config == null || TextUtils.isEmpty(coinName) || TextUtils.isEmpty(dates)) {
            Logger.info("lack params");
            return null;
        }
        try {
            return config.fetchCoinTrend(coinName, config.getSelectedCurrency(), dates);
        } catch (ApiException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String abbreviate(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        BigDecimal value = new BigDecimal(data);
        // Values under 1000, negatives included, come back as the original string; otherwise the
        // value is divided by the largest threshold it reaches and rounded half up (mode 4) to two
        // places, so "1234567.0" becomes "1.23M".
        if (value.compareTo(thousand) == -1) {
            return data;
        }
        if (value.compareTo(million) == -1) {
            return value.divide(thousand, 2, 4).toString() + "K";
        }
        if (value.compareTo(billion) == -1) {
            return value.divide(million, 2, 4).toString() + "M";
        }
        if (value.compareTo(trillion) == -1) {
            return value.divide(billion, 2, 4).toString() + "B";
        }
        return value.compareTo(trillion) != -1 ? value.divide(trillion, 2, 4).toString() + "T" : data;
    }
}
