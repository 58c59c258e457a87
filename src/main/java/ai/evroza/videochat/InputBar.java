/*
 * Defines swappable conversation input bars: setup configures a bar with its handler and data, and
 * show and hide toggle it.
 */
package ai.evroza.videochat;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.dalveno.ui.conversation.ConversationActivity;

public interface InputBar {
    void setup(ConversationActivity activity, ConversationInputHandler actionListener, Object data);
    void show();
    void hide();
    EmojiconEditText getInputEdit();
}
