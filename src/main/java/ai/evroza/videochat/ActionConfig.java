/*
 * Defines a set of display values: two flags, an icon code, a level, an action, a type name and
 * several texts. The Context-taking methods resolve their text through that Context, and the shown
 * implementations return null for texts they do not supply.
 */
package ai.evroza.videochat;

import android.content.Context;

public interface ActionConfig {

    int getLevel();

    boolean isEnabled();

    boolean isVisible();

    String getTitle(Context context);

    String getSubtitle(Context context);

    String getCancelText(Context context);

    String getAction();

    String getTypeName();

    int getIconRes();

    String getLabel(Context context);

    String getNote(Context context);

    String getHint(Context context);

    String getDetail(Context context);

    String getFooter(Context context);

}
