/*
 * A fixed option for ActionConfig callers, tagged with action "APPEAL" and type "ACKNOWLEDGE" at
 * level 2. Each text getter either resolves a string resource through the passed Context or
 * returns null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class AppealAcknowledgeActionOption implements ActionConfig {
    /**
     * The string is looked up on every call, so it follows the locale of whichever Context is
     * passed in.
     */
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.yh);
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y3);
    }

    @Override
    public String getDetail(Context context) {
        return null;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.yn);
    }

    @Override
    public String getFooter(Context context) {
        return null;
    }

    @Override
    public String getNote(Context context) {
        return context.getString(R.string.x1);
    }

    /**
     * Returns false while isVisible returns true; this class keeps the two flags independent.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public String getHint(Context context) {
        return null;
    }

    @Override
    public int getLevel() {
        return 2;
    }

    @Override
    public String getAction() {
        return "APPEAL";
    }

    @Override
    public String getTypeName() {
        return "ACKNOWLEDGE";
    }
}
