package ai.evroza.videochat;

import android.text.TextUtils;

/**
 * A scanned payment code: either a bare address or a "scheme:address?params" URI such as
 * "ethereum:0x...?value=1"; getText() is the address part.
 */
public class QrResult {
    private final String text;

    private QrResult(String text) {
        this.text = text;
    }

    /** Null when the code holds no address. */
    public static QrResult parse(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        String text = code.trim();
        int colon = text.indexOf(':');
        if (colon >= 0) {
            text = text.substring(colon + 1);
        }
        int end = text.length();
        for (char c : new char[]{'?', '@', '/'}) {
            int i = text.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        text = text.substring(0, end);
        return TextUtils.isEmpty(text) ? null : new QrResult(text);
    }

    public String getText() {
        return text;
    }
}
