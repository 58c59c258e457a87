/*
 * A visible but not enabled option at level 4. The title and cancel text come from resources, and
 * everything else is null, including action and type name.
 */
package ai.evroza.videochat;

import android.content.Context;

public class DisabledPriorityFourActionOption implements ActionConfig {
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp);
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    /**
     * Same title as DisabledActionOption, but cancel resource y2 instead of y3.
     */
    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y2);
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

    /**
     * Returns false while isVisible returns true.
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
     * Returns 4, equal to getLevel; DisabledActionOption returns 0 here, its only other difference
     * from this class.
     */
    @Override
    public int getIconRes() {
        return 4;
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
