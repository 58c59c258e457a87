/*
 * An enabled, visible level 2 option whose title is u6 and whose label resolves resource x5. All
 * remaining text, action and type name are null.
 */
package ai.evroza.videochat;

import android.content.Context;

public class EnabledLevelTwoFooterActionOption implements ActionConfig {
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.u6);
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    /**
     * Cancel text resolves y2, like the other enabled options.
     */
    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y2);
    }

    @Override
    public String getDetail(Context context) {
        return null;
    }

    /**
     * The label is the only text beyond the title and cancel text, and getFooter returns null.
     */
    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.x5);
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
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Icon value and level are both 2, the only values that differ from
     * EnabledLevelThreeFooterActionOption.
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
        return null;
    }

    @Override
    public String getTypeName() {
        return null;
    }
}
