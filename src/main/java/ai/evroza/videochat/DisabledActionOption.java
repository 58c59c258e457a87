/*
 * A fixed option at level 4 that reports visible but not enabled. Only the title and cancel text
 * are resolved; every other text getter, action and type name return null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class DisabledActionOption implements ActionConfig {
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp);
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    /**
     * Uses cancel resource y3; DisabledPriorityFourActionOption shares this title but uses y2
     * here.
     */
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
        return null;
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
        return true;
    }

    /**
     * Returns 0 while the level is 4, unlike DisabledPriorityFourActionOption, which returns 4 for
     * both.
     */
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
        return 4;
    }

    @Override
    public String getAction() {
        return null;
    }

    @Override
    public String getTypeName() {
        return null;
    }
}
