/*
 * The same enabled, visible level 2 option as EnabledLevelTwoActionOption, except that the title
 * resolves resource up rather than uj.
 */
package ai.evroza.videochat;

import android.content.Context;

public class EnabledLevelTwoAltActionOption implements ActionConfig {
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.up);
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    /**
     * Cancel text resolves y2, while detail, label, footer, note and hint return null.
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

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * The icon value 2 matches the level; EnabledLevelThreeAltActionOption returns 3 for both and
     * is otherwise the same.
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

    /**
     * Action and type name are null.
     */
    @Override
    public String getAction() {
        return null;
    }

    @Override
    public String getTypeName() {
        return null;
    }
}
