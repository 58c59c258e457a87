/*
 * A fixed "CANCEL"/"FULFILL" option at level 2 that fills every text getter except the hint. That
 * includes a footer, which the Enabled and Disabled options in this package leave null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class CancelFulfillActionOption implements ActionConfig {
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.yi);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.yj);
    }

    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y2);
    }

    /**
     * Detail and label both resolve resource yg, so for a given Context they return equal text.
     */
    @Override
    public String getDetail(Context context) {
        return context.getString(R.string.yg);
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.yg);
    }

    @Override
    public String getFooter(Context context) {
        return context.getString(R.string.wy);
    }

    @Override
    public String getNote(Context context) {
        return context.getString(R.string.x0);
    }

    /**
     * Returns false even though isVisible returns true.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * The plain integer 2, equal to getLevel, not a resource id.
     */
    @Override
    public int getIconRes() {
        return 2;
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
        return "CANCEL";
    }

    @Override
    public String getTypeName() {
        return "FULFILL";
    }
}
