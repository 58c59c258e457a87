package ai.evroza.videochat;

import android.text.TextUtils;

public class PhoneUtils {

    private PhoneUtils() {
    }

    /**
     * Keeps the digits of a number typed or passed by a web page and puts '+' in front:
     * "+971 50-123 4567" and "00971501234567" both give "+971501234567". "" when no digit is left.
     */
    public static String normalize(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        if (digits.length() == 0) {
            return "";
        }
        String number = digits.toString();
        if (!phone.trim().startsWith("+") && number.startsWith("00")) {
            number = number.substring(2);
        }
        return "+" + number;
    }
}
