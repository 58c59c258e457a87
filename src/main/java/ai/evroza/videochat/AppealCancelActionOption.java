/*
 * A fixed "APPEAL"/"CANCEL" option at level 3. Its title, detail, label and note come from string
 * resources, while subtitle, footer and hint are null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class AppealCancelActionOption implements ActionConfig {
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.yp);
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    /**
     * Uses cancel resource y2, where both acknowledge options use y3.
     */
    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y2);
    }

    /**
     * The detail resource yi is the one CancelFulfillActionOption returns as its title.
     */
    @Override
    public String getDetail(Context context) {
        return context.getString(R.string.yi);
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.wj);
    }

    @Override
    public String getFooter(Context context) {
        return null;
    }

    @Override
    public String getNote(Context context) {
        return context.getString(R.string.wy);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Returns the plain integer 3, equal to getLevel, not a reference into R.
     */
    @Override
    public int getIconRes() {
        return 3;
    }

    @Override
    public String getHint(Context context) {
        return null;
    }

    @Override
    public int getLevel() {
        return 3;
    }

    @Override
    public String getAction() {
        return "APPEAL";
    }

    @Override
    public String getTypeName() {
        return "CANCEL";
    }
}
