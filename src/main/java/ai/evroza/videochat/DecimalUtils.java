/*
 * Converts between amounts held as integers in smallest units and decimal amounts by powers of
 * ten, and formats them as text. The scale methods multiply or divide by ten to the power of
 * decimals and truncate rather than round. The format methods call scaleDown, cap or pad the
 * fraction, truncate with setScale and build a DecimalFormat pattern. Most methods catch every
 * Throwable and return null or an empty string instead of throwing.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Currency;
import java.util.Locale;

public class DecimalUtils {

    /**
     * Scales up without rounding, e.g. "1.5" with 18 gives 1.5E+18; empty text, null decimals or
     * unparseable text give null.
     */
    public static BigDecimal scaleUp(String big, Integer decimals) {
        if (TextUtils.isEmpty(big) || decimals == null) return null;
        try {
            return new BigDecimal(big).multiply(new BigDecimal("1E+" + decimals));
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Keeps exactly decimals fraction digits, truncating toward zero: "123456" with 4 gives
     * 12.3456. Null or unparseable text makes the constructor throw, which returns null.
     */
    public static BigDecimal scaleDown(String big, Integer decimals) {
        if (decimals == null) return null;
        BigDecimal scaledDown = null;
        try {
            scaledDown = new BigDecimal(big)
                    .divide(new BigDecimal("1E+" + decimals), decimals, BigDecimal.ROUND_DOWN);
        } catch (Throwable e) {
            return null;
        }
        if (scaledDown != null) {
            return scaledDown;
        } else {
            return null;
        }
    }

    public static BigDecimal scaleDown(BigInteger big, Integer decimals) {
        if (decimals == null) return null;
        BigDecimal scaledDown = null;
        try {
            scaledDown = new BigDecimal(big.toString())
                    .divide(new BigDecimal("1E+" + decimals), decimals, BigDecimal.ROUND_DOWN);
        } catch (Throwable e) {
            return null;
        }
        if (scaledDown != null) {
            return scaledDown;
        } else {
            return null;
        }
    }

    /**
     * Prints at least two fraction digits plus one zero per decimal above two: with 4 the pattern
     * is ",##0.0000" and 1234.56789 prints as 1,234.5678. Separator symbols come from the default
     * locale, and a null amount throws because nothing here catches.
     */
    public static String formatGrouped(BigDecimal amount, int decimals) {
        amount = amount.setScale(decimals, BigDecimal.ROUND_DOWN);
        StringBuilder builder = new StringBuilder(",##0.00");
        for (int i = 0; i < decimals - 2; i++) {
            builder.append("0");
        }
        DecimalFormat formatter = new DecimalFormat(builder.toString());
        formatter.setCurrency(Currency.getInstance(Locale.US));
        return formatter.format(amount);
    }

    /**
     * Works like formatGrouped but without thousands separators, e.g. 1234.5 with 2 gives 1234.50.
     */
    public static String formatNoGrouping(BigDecimal amount, int decimals) {
        amount = amount.setScale(decimals, BigDecimal.ROUND_DOWN);
        StringBuilder builder = new StringBuilder("##0.00");
        for (int i = 0; i < decimals - 2; i++) {
            builder.append("0");
        }
        DecimalFormat formatter = new DecimalFormat(builder.toString());
        formatter.setCurrency(Currency.getInstance(Locale.US));
        return formatter.format(amount);
    }

    public static String formatScaled(BigInteger totalSupply, Integer decimals) {
        if (totalSupply == null || decimals == null) return "";
        return formatScaled(totalSupply.toString(), decimals);
    }

    public static String formatScaledTo(BigInteger totalSupply, Integer decimals, int max) {
        if (totalSupply == null || decimals == null) return "";
        return formatScaledTo(totalSupply.toString(), decimals, max);
    }

    public static String formatScaled(String totalSupply, Integer decimals) {
        return formatScaledTo(totalSupply, decimals, 8);
    }

    /**
     * Fraction digits are optional, so trailing zeros vanish: "123450000" with decimals 6 prints
     * as 123.45. Decimals above max are truncated to max. A null result from scaleDown makes
     * setScale throw, which returns "".
     */
    public static String formatScaledTo(String totalSupply, Integer decimals, int max) {
        if (totalSupply == null || decimals == null) return "";
        try {
            BigDecimal decimal = scaleDown(totalSupply, decimals);
            StringBuilder builder = new StringBuilder(",##0");
            if (decimals > max) {
                decimals = max;
            }
            decimal = decimal.setScale(decimals, RoundingMode.DOWN);
            for (int i = 0; i < decimals; i++) {
                builder.append(i == 0 ? ".#" : "#");
            }
            DecimalFormat formatter = new DecimalFormat(builder.toString());
            formatter.setCurrency(Currency.getInstance(Locale.US));
            return formatter.format(decimal);
        } catch (Throwable e) {
        }
        return "";
    }

    /**
     * prefix starts the pattern and one '#' follows per capped decimal: with prefix "0." and 2
     * decimals, 1.50 prints as 1.5 and 2.00 as 2.
     */
    public static String formatScaledWithPattern(String totalSupply, Integer decimals, int max, String prefix) {
        if (totalSupply == null || decimals == null || TextUtils.isEmpty(prefix)) return "";
        try {
            BigDecimal decimal = scaleDown(totalSupply, decimals);
            StringBuilder builder = new StringBuilder(prefix);
            if (decimals > max) {
                decimals = max;
            }
            decimal = decimal.setScale(decimals, RoundingMode.DOWN);
            for (int i = 0; i < decimals; i++) {
                builder.append("#");
            }
            DecimalFormat formatter = new DecimalFormat(builder.toString());
            formatter.setCurrency(Currency.getInstance(Locale.US));
            formatter.setDecimalSeparatorAlwaysShown(false);
            return formatter.format(decimal);
        } catch (Throwable e) {
        }
        return "";
    }

    public static String formatDecimal(String amount, int decimals) {
        if (TextUtils.isEmpty(amount)) return "";
        try {
            return formatGrouped(new BigDecimal(amount), decimals);
        } catch (Throwable e) {
        }
        return "";
    }

    public static String formatScaledDecimal(String big, int displayCount, Integer decimals) {
        try {
            if (decimals == null) return "";
            // Cuts the text to its integer part first: "1234567.9" with decimals 4 becomes
            // 123.4567, which displayCount 3 prints as 123.456.
            return formatScaledDecimal(new BigDecimal(big).toBigInteger(), displayCount, decimals);
        } catch (Exception e) {

        }
        return "";
    }


    public static String formatScaledDecimal(BigInteger big, int displayCount, Integer decimals) {
        try {
            if (big == null || decimals == null) return "";
            BigDecimal scaledDown = scaleDown(big.toString(), decimals);
            String formattedDecimal = formatGrouped(scaledDown, displayCount);
            return formattedDecimal;
        } catch (Throwable e) {

        }
        return "";

    }

    /**
     * Drops any fraction left after scaling, e.g. "0.123" with 2 gives 12; failures give null.
     */
    public static BigInteger scaleToBigInteger(String value, Integer decimals) {
        if (TextUtils.isEmpty(value) || decimals == null) return null;
        BigInteger bigInteger = null;
        try {
            bigInteger = new BigDecimal(value).multiply(new BigDecimal("1E+" + decimals)).toBigInteger();
        } catch (Throwable e) {
        }
        return bigInteger;
    }

    public static BigInteger scaleToBigInteger(BigDecimal value, Integer decimals) {
        if (decimals == null) return null;
        BigInteger bigInteger = null;
        try {
            bigInteger = value.multiply(new BigDecimal("1E+" + decimals)).toBigInteger();
        } catch (Throwable e) {
        }
        return bigInteger;
    }

    /**
     * Values of one or more keep two truncated fraction digits and smaller ones, negatives
     * included, keep four: 12.349 gives "12.34" and 0.123456 gives "0.1234".
     */
    public static String formatAmount(BigDecimal amount) {
        try {
            if (amount == null) return "";
            int scale = amount.compareTo(BigDecimal.ONE) >= 0 ? 2 : 4;
            BigDecimal decimal = amount.setScale(scale, RoundingMode.DOWN);
            return decimal.toString();
        } catch (Throwable e) {
        }
        return "";
    }

    public static String toScaledString(BigDecimal amount, int scale) {
        try {
            if (amount == null) return "";
            // A scale larger than the current one pads with zeros, so 1.5 at 3 gives "1.500".
            BigDecimal decimal = amount.setScale(scale, RoundingMode.DOWN);
            return decimal.toString();
        } catch (Throwable e) {
        }
        return "";
    }
}
