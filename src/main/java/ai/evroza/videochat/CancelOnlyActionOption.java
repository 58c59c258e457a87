/*
 * A fixed "CANCEL" option at level 1 that is neither enabled nor visible. It has no title, and
 * only the subtitle, cancel text and detail come from resources. It is the only option in this
 * package at level 1.
 */
package ai.evroza.videochat;

import android.content.Context;

public class CancelOnlyActionOption implements ActionConfig {
    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.yt);
    }

    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y3);
    }

    @Override
    public String getDetail(Context context) {
        return context.getString(R.string.wm);
    }

    /**
     * Returns an empty string rather than the null most options here return, so a null check alone
     * won't skip it.
     */
    @Override
    public String getLabel(Context context) {
        return "";
    }

    @Override
    public String getFooter(Context context) {
        return null;
    }

    @Override
    public String getNote(Context context) {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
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
        return 1;
    }

    @Override
    public String getAction() {
        return "CANCEL";
    }

    /**
     * The type name is also an empty string, not null, while getAction returns "CANCEL".
     */
    @Override
    public String getTypeName() {
        return "";
    }
}
