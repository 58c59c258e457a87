/*
 * An enabled, visible option at level 4 with only the title and cancel text from resources. All
 * other text getters, action and type name return null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class EnabledPriorityFourActionOption implements ActionConfig {
    /**
     * EnabledPriorityFourAltActionOption returns the same value from every method.
     */
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.ts);
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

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
     * Enabled, unlike the level 4 options DisabledActionOption and
     * DisabledPriorityFourActionOption.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Icon value 0 even though the level is 4.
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
