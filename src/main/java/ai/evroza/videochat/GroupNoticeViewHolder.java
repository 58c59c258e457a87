/*
 * Shows one plain-text group notice in a list row and routes taps and long presses on it. The
 * constructor copies the caller's activity, group id, admin flag and task runner into fields
 * declared in the superclass and looks up the row's views. bind then records the notice that the
 * click handlers work on, and GroupNoticeUtils fills the avatar and time.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.dalveno.library.entry.GroupNoticeEntry;

public class GroupNoticeViewHolder extends GroupNoticeHolder {
    TextView titleView;
    EmojiconTextView contentView;
    TextView timeView;
    ImageView avatarView;

    public GroupNoticeViewHolder(Activity activity, TaskRunner taskExecutor, String gid,
                                 boolean isUserAdmin, View itemView) {
        super(itemView);
        this.activity = activity;
        this.groupId = gid;
        this.isAdmin = isUserAdmin;
        this.taskRunner = taskExecutor;
        titleView = (TextView) itemView.findViewById(R.id.amr);
        contentView = (EmojiconTextView) itemView.findViewById(R.id.rc);
        contentView.setMaxAutoLinkMatchLength(5000);
        contentView.setLinksClickable(false);

        timeView = (TextView) itemView.findViewById(R.id.aah);
        avatarView = (ImageView) itemView.findViewById(R.id.a1z);
    }

    @Override
    public void bind(GroupNoticeEntry entry) {
        // Null entries and entries of any type other than text/plain are skipped, so notice and
        // the views keep whatever the previous bind left.
        if (entry == null || !"text/plain".equals(entry.type)) {
            return;
        }
        notice = entry;
        titleView.setText(entry.title);
        contentView.setText(entry.content);
        GroupNoticeUtils.loadNoticeHeader(activity, entry, groupId, avatarView, timeView);
    }

    @Override
    void onItemLongClick(View v) {
        // Only admins get the delete and edit menu, and only once a notice has been bound.
        if(notice != null && isAdmin) {
            showItemMenu(activity, NoticeAction.DELETE, NoticeAction.EDIT);
        }
    }

    @Override
    void onItemClick2(View v) {
        if(notice != null) {
            // The superclass handler runs first, then the detail screen opens with the group id,
            // admin flag and bound notice.
            super.onItemClick2(v);
            Activity activity = this.activity;
            GroupNoticeDetailFragment.startGroupNoticeActivity(activity, groupId, isAdmin, notice);
        }
    }

}
