/*
 * Shows a group's notices in a RecyclerView with a footer row appended after them. getItemViewType
 * maps the last position to the footer type and other entries by their type string.
 * onCreateViewHolder builds a loading holder, a text notice holder or a blank view from that type.
 * onBindViewHolder gives the footer the current footerState and notice count. setNotices and
 * setFooterState may be called off the main thread but post the list swap and row refreshes to it.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.GroupNoticeEntry;

import java.util.List;

public class GroupNoticeAdapter extends RecyclerView.Adapter<GroupNoticeHolder> {
    private Activity activity;
    private String groupId;
    private final boolean canManage;
    /**
     * Status code handed to GroupNoticeLoadingHolder; starts at 1 and changes only through
     * setNotices or setFooterState.
     */
    private int footerState = 1;

    private TaskRunner listener;

    List<GroupNoticeEntry> notices;

    public GroupNoticeAdapter(final Activity activity,
                              final TaskRunner listener,
                              final String groupId,
                              final boolean canManage,
                              List<GroupNoticeEntry> noticeList) {
        this.activity = activity;
        this.groupId = groupId;
        this.notices = noticeList;
        this.canManage = canManage;
        this.listener = listener;
    }

    @Override
    public GroupNoticeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // footer row
            case 2147483646:
                return new GroupNoticeLoadingHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nb, parent, false));

            // plain text notice
            case 1: {
                GroupNoticeViewHolder holder = new GroupNoticeViewHolder(activity,
                        listener,
                        groupId,
                        canManage,
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.le, parent, false));
                return holder;
            }

            // Entries of an unsupported type still get a row, backed by an empty View.
            default: {
                View view = new View(parent.getContext());
                return new GroupNoticeEmptyHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(GroupNoticeHolder holder, int position) {
        if (holder instanceof GroupNoticeLoadingHolder) {
            ((GroupNoticeLoadingHolder) holder).updateStatus(footerState, notices.size());
        } else {
            holder.itemView.setTag(position);
            holder.bind(notices.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // The footer is always on, so 5 notices give 6 rows with position 5 as the footer, and an
        // empty list still has 1 row.
        return isFooterEnabled() ? notices.size() + 1 : notices.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position + 1 == getItemCount()) {
            return 2147483646;
        } else {
            GroupNoticeEntry entry = notices.get(position);
            switch (entry.type) {
                case "text/plain":
                    return 1;

                default: {
                    Logger.info("no implement type :" + entry.type);
                    // The base adapter's view type is 0, which lands in the default branch of
                    // onCreateViewHolder.
                    return super.getItemViewType(position);
                }
            }
        }
    }

    private boolean isFooterEnabled() {
        return true;
    }

    public int getFooterState() {
        return footerState;
    }

    // footer state: 2 when the list is empty, 3 when shorter than a page, 1 otherwise
    public void setNotices(final List<GroupNoticeEntry> list) {
        // The list is replaced on the main thread, then the footer state follows the new size.
        // For example, 7 entries with a page size of 20 gives 3.
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                notices = list;
                notifyDataSetChanged();
            }
        });
        // The footer state is chosen from the passed list's size right away, before the posted
        // swap has replaced notices.
        if (list.size() == 0) {
            setFooterState(2);
        } else if (list.size() < GroupNoticeManager.pageSize) {
            setFooterState(3);
        } else {
            setFooterState(1);
        }
    }

    public void setFooterState(int footerState) {
        // The field is written on the caller's thread; only the row refresh is posted to the main
        // thread.
        this.footerState = footerState;
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                // refresh the footer row
                notifyItemChanged(getItemCount() - 1);
            }
        });
    }
}
