package ai.evroza.videochat;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.dalveno.library.entry.ContactEntry;

import java.util.HashMap;

/**
 * The search state of a contact list: while a keyword is being searched, selectionStates maps each
 * matching account to how it matched (NAME_MATCH when the name holds the keyword, ACCOUNT_MATCH
 * when only the account does), and selectionRenderer highlights the keyword.
 */
public class ContactSelectionState {
    public static final int ACCOUNT_MATCH = 1;
    public static final int NAME_MATCH = 5;

    public interface Renderer {
        SpannableString render(Activity activity, ContactEntry entry, String keyword, int state, ForegroundColorSpan span);
    }

    public HashMap<String, Integer> selectionStates;
    public Renderer selectionRenderer = new Renderer() {
        @Override
        public SpannableString render(Activity activity, ContactEntry entry, String keyword, int state, ForegroundColorSpan span) {
            String text = state == NAME_MATCH ? entry.getName() : entry.account;
            if (text == null || keyword == null || keyword.length() == 0) {
                return null;
            }
            SpannableString result = new SpannableString(text);
            int start = text.toLowerCase().indexOf(keyword.toLowerCase());
            if (start >= 0) {
                result.setSpan(ForegroundColorSpan.wrap(span), start, start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return result;
        }
    };
    private String keyword;

    public boolean isSelectionMode() {
        return keyword != null && keyword.length() > 0;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        if (!isSelectionMode()) {
            selectionStates = null;
        }
    }
}
