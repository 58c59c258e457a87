/*
 * Shows one group owner change notification in a list row and handles taps, long presses and its
 * button. bind keeps the holder's name and tag for later removal and stores the
 * GroupOwnerChangeEntry payload. It then fills the avatar and name for the entry's gid, a fixed
 * title and button text, and a summary built from the previous owner's contact. The lookups run
 * off the main thread and post their results back; avatar and name use view tags to drop results
 * meant for an earlier bind of this recycled row.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupOwnerChangeEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.ArrayList;
import java.util.List;

public class GroupOwnerChangeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        , View.OnLongClickListener {
    ImageView avatarView;
    TextView nameView;
    TextView titleView;
    TextView summaryView;
    Button actionButton;
    Activity activity;
    TaskRunner taskExecutor;
    ContactManager contactManager;
    GroupOwnerChangeEntry ownerChangeEntry;
    GroupNotificationAdapter adapter;
    ListDialog menuDialog;
    /**
     * entryId and ownerId hold the ExternalizableHolder's name and tag, and they are the keys
     * passed to GroupVerificationStore when the menu entry is chosen.
     */
    String entryId;
    String ownerId;

    public GroupOwnerChangeViewHolder(View itemView) {
        super(itemView);
        avatarView = (ImageView) itemView.findViewById(R.id.atp);
        nameView = (TextView) itemView.findViewById(R.id.aag);
        titleView = (TextView) itemView.findViewById(R.id.uj);
        summaryView = (TextView) itemView.findViewById(R.id.a_0);
        actionButton = (Button) itemView.findViewById(R.id.fg);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        actionButton.setOnClickListener(this);
    }

    public void bind(ExternalizableHolder holder, Activity activity
            , ContactManager contactManager, TaskRunner taskExecutor, GroupNotificationAdapter adapter, LoginEntry loginEntry) {
        // The click and menu handlers read what is stored here, so bind has to run before they
        // fire. A null payload still sets the title and button, but hides the summary and skips
        // the avatar and name lookups.
        entryId = holder.name;
        ownerId = holder.tag;
        ownerChangeEntry = (GroupOwnerChangeEntry) holder.payload;
        this.activity = activity;
        this.contactManager = contactManager;
        this.taskExecutor = taskExecutor;
        this.adapter = adapter;
        if (ownerChangeEntry != null) {
            loadAvatar(ownerChangeEntry.gid);
            loadName(ownerChangeEntry.gid);
        }
        bindTitle();
        loadInviterName();
        bindActionButton();
    }

    private void loadInviterName() {
        if (ownerChangeEntry == null) {
            summaryView.setVisibility(View.GONE);
            return;
        }
        taskExecutor.execute(new TaskCallback() {
            @Override
            public void runInBackground() {
                // The contact lookup for preOwner and the string formatting run on the task
                // runner's background thread; only showSummary, reached through the UI post,
                // touches the view.
                final String text = activity.getString(R.string.a4m, ContactHelper.maskContactName(ownerChangeEntry.preOwner, contactManager.getContact(ownerChangeEntry.preOwner)));
                if (taskExecutor == null) {
                    return;
                }
                taskExecutor.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        showSummary(text);
                    }
                });
            }
        });
    }

    private void showSummary(String text) {
        // An empty text hides the summary row instead of showing a blank line.
        if (!TextUtils.isEmpty(text)) {
            summaryView.setText(text);
            summaryView.setVisibility(View.VISIBLE);
        } else {
            summaryView.setVisibility(View.GONE);
        }
    }

    private void bindTitle() {
        titleView.setText(R.string.a4s);
    }

    private void bindActionButton() {
        actionButton.setText(R.string.a4n);
    }

    private void loadAvatar(final String uid) {
        if (contactManager == null || TextUtils.isEmpty(uid)) {
            return;
        }
        // The cached thumbnail, or the placeholder drawable on a miss, is set at once, so a
        // recycled row drops the old avatar immediately.
        Bitmap thumb = contactManager.getCachedRadiusThumb(uid);
        if (thumb == null) {
            avatarView.setImageResource(R.drawable.av2);
        } else {
            avatarView.setImageBitmap(thumb);
        }
        // The tag records which uid the row now expects, and the UI callback checks it. Example:
        // the row is bound to g1, then rebound to g2 before g1's fetch ends; the tag reads g2, so
        // g1's bitmap is ignored.
        avatarView.setTag(uid);
        // The slower getRadiusThumb fetch runs only on a cache miss.
        if (thumb == null && taskExecutor != null) {
            taskExecutor.execute(new TaskCallback() {

                @Override
                public void runInBackground() {
                    final Bitmap bitmap = contactManager.getRadiusThumb(uid);
                    if (taskExecutor == null) {
                        return;
                    }
                    taskExecutor.postToUi(new Runnable() {

                        @Override
                        public void run() {
                            if (bitmap != null && uid.equals(avatarView.getTag())) {
                                avatarView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
    }

    private void loadName(final String uid) {
        if (contactManager == null || TextUtils.isEmpty(uid)) {
            return;
        }
        // This lookup uses ThreadHelper rather than the task runner and has the same tag check. A
        // stored contact name is used first; ContactHelper.getContactDisplayNames is the fallback
        // when the contact is missing or its name is empty.
        nameView.setTag(uid);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ContactEntry e = contactManager.getContact(uid);
                String name = (e == null) ? "" : e.getName();
                final String displayName = TextUtils.isEmpty(name) ? ContactHelper.getContactDisplayNames(uid) : name;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (uid.equals(nameView.getTag())) {
                            nameView.setText(displayName);
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onClick(View v) {
        // A row tap needs a live activity and a payload with a non-empty id. The whole entry is
        // serialized into the arguments under extra_notification_entry.
        if (v == itemView) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (ownerChangeEntry == null) {
                return;
            }
            if (TextUtils.isEmpty(ownerChangeEntry.id)) {
                return;
            }
            Bundle args = new Bundle();
            args.putSerializable("extra_notification_entry", ownerChangeEntry);
            DalvenoContainerActivity.presentFragmentWithAnim(activity
                    , GroupOwnerNotificationFragment.class, args, 1);
        } else if (v == actionButton) {
            if (ownerChangeEntry == null) {
                return;
            }
            if (TextUtils.isEmpty(ownerChangeEntry.gid)) {
                return;
            }
            ConversationActivity.openConversationForResult(activity, ownerChangeEntry.gid, 1001);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == itemView) {
            showMenu(activity, ownerChangeEntry);
        }
        // Returning true consumes the long press, so the row's click listener does not also fire.
        return true;
    }

    private void showMenu(Context context, GroupOwnerChangeEntry entry) {
        // Any open menu is dismissed first, and the single ListDialog instance is reused across
        // long presses.
        DialogUtils.dismissDialog(menuDialog);
        if (menuDialog == null) {
            menuDialog = new ListDialog(context);
        }
        List<String> menuItems = new ArrayList<>();
        final String label = context.getString(R.string.jw);
        menuItems.add(label);
        menuDialog.setItems(menuItems);
        menuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity currentActivity = activity;
                if (currentActivity == null || currentActivity.isFinishing()) {
                    return;
                }
                String selectedText = menuDialog.getItemText(position);
                // The choice is matched by its text against the label, not by position. Removal
                // runs on the task runner with the entryId and ownerId from the latest bind.
                if (label.equals(selectedText)) {
                    taskExecutor.execute(new TaskCallback() {
                        @Override
                        public void runInBackground() {
                            GroupVerificationStore.removeForCurrentUser(entryId, ownerId,true);
                        }
                    });
                }
            }
        });
        menuDialog.show();
    }

}
