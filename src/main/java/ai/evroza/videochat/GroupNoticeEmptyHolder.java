/*
 * Placeholder row with no content: binding, taps and long presses do nothing, so the base class's
 * tap logging is skipped too.
 */
package ai.evroza.videochat;

import android.view.View;

import com.dalveno.library.entry.GroupNoticeEntry;

public class GroupNoticeEmptyHolder extends GroupNoticeHolder {
    public GroupNoticeEmptyHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(GroupNoticeEntry entry) {

    }

    @Override
    void onItemClick2(View view) {

    }

    @Override
    void onItemLongClick(View view) {

    }
}
