/*
 * A second "APPEAL"/"ACKNOWLEDGE" option made only of constants, at level 3 instead of 2. It fills
 * the subtitle and detail that AppealAcknowledgeActionOption leaves null, and it shares that
 * class's cancel text, label and note resources.
 */
package ai.evroza.videochat;

import android.content.Context;

public class AppealAcknowledgeNotedActionOption implements ActionConfig {
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.yo);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.yq);
    }

    @Override
    public String getCancelText(Context context) {
        return context.getString(R.string.y3);
    }

    @Override
    public String getDetail(Context context) {
        return context.getString(R.string.x5);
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
     * Not enabled but visible, the same as the level 2 acknowledge option.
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

    /**
     * Returns an empty string rather than null, so a caller that only checks for null treats the
     * hint as present.
     */
    @Override
    public String getHint(Context context) {
        return "";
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
        return "ACKNOWLEDGE";
    }
}
