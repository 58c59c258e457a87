/*
 * Feeds a RecyclerView with group notification items, choosing one of two row kinds from each
 * holder's name. getItemViewType maps a position to a view type, and onCreateViewHolder inflates
 * the matching layout and holder. onBindViewHolder then hands the item to that holder's bind,
 * together with the shared activity, contact manager, task runner, login entry and this adapter.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.GroupVerificationEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.List;

public class GroupNotificationAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private TaskRunner taskExecutor;
    private List<ExternalizableHolder> entries;
    private ContactManager contactManager;
    private LoginEntry loginEntry;

    public GroupNotificationAdapter(Activity activity, TaskRunner taskRunner
            , ContactManager contactManager, LoginEntry loginEntry, List<ExternalizableHolder> entries) {
        this.activity = activity;
        this.entries = entries;
        this.taskExecutor = taskRunner;
        this.contactManager = contactManager;
        this.loginEntry = loginEntry;
    }

    /**
     * Only the list reference is replaced; nothing notifies the RecyclerView here, so the caller
     * has to trigger a refresh before the new list shows.
     */
    public void setEntries(List<ExternalizableHolder> entries) {
        this.entries = entries;
    }

    /**
     * Returns the field itself, not a copy, so edits made through it change the adapter's data.
     */
    public List<ExternalizableHolder> getEntries() {
        return entries;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Owner-change items get their own layout; all others are shown as verification items.
        if (2147483646 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ky, parent, false);
            return new GroupOwnerChangeViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.kz, parent, false);
            return new GroupVerificationViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Verification holders receive only the payload, cast to GroupVerificationEntry.
        // Owner-change holders get the whole ExternalizableHolder because they also read its name
        // and tag.
        if (holder instanceof GroupVerificationViewHolder) {
            ((GroupVerificationViewHolder) holder).bind((GroupVerificationEntry) entries.get(position).payload, activity
                    , contactManager, taskExecutor, this, loginEntry);
        } else if (holder instanceof GroupOwnerChangeViewHolder) {
            ((GroupOwnerChangeViewHolder) holder).bind(entries.get(position), activity
                    , contactManager, taskExecutor, this, loginEntry);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the name GroupOwnerChange yields 2147483646. Verification names and all other names
        // fall to Integer.MAX_VALUE, which onCreateViewHolder turns into a verification row.
        // Example: the name GroupOwnerChange fails the first check, passes the second and returns
        // 2147483646.
        if (isVerificationItem(position)) {
            return Integer.MAX_VALUE;
        }
        if (isOwnerChangeItem(position)) {
            return 2147483646;
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public boolean isVerificationItem(int position) {
        return entries.get(position).name.equals("")
                || entries.get(position).name.equals("GroupAddVerify");
    }

    public boolean isOwnerChangeItem(int position) {
        return entries.get(position).name.equals("GroupOwnerChange");
    }
}
