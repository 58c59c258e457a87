/*
 * Filters edits to an amount field so that only digits and decimal points get in. Deletions always
 * pass. A typed point is refused when the text is empty or already has a point. After a lone "0",
 * only a point may follow. Edits that end too far past the point are refused.
 */
package ai.evroza.videochat;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmountInputFilter implements InputFilter {

    /**
     * Matches the whole inserted text, so a paste like "1.2" passes but "1a" is dropped entirely.
     */
    Pattern digitPattern = Pattern.compile("([0-9]|\\.)*");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // source 是 要追加的字符串
        String inputStr =  source.toString();
        String destStr = dest.toString();

        if (TextUtils.isEmpty(inputStr)) { // 允许删除
            return "";
        }

        Matcher matcher = digitPattern.matcher(source);
        if (destStr.contains(".")) {
            if (!matcher.matches()) {
                return "";
            } else {
                if (".".equals(source.toString())) { // 已经有小数点了， 屏蔽此输入
                    return "";
                }

                // 控制小数点后的位数
                int index = destStr.indexOf(".");
                // The distance from the point to the end of the edit; with the point at index 1,
                // an edit ending at 20 gives len 19, which is over 18, and returning the replaced
                // span leaves the field unchanged.
                int len = dend - index;
                if (len > 18) {
                    return dest.subSequence(dstart, dend);
                }
            }
        } else {
            if (!matcher.matches()) {
                return "";
            } else {
                if (TextUtils.isEmpty(destStr) && ".".equals(source.toString())) {
                    return "";
                }

                // 开头不能输入连续两个0
                if (!".".equals(source.toString()) && "0".equals(destStr)) {
                    return "";
                }
            }
        }

        // 允许追加
        return inputStr;
    }
}
