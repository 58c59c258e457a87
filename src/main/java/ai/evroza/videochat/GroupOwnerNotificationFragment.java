/*
 * Shows one group-owner-change notification taken from the fragment arguments, and opens that
 * group's conversation from its button. onCreateView binds the views and calls loadEntry.
 * loadEntry confirms a logged-in account on the task runner, then fills the page through postToUi
 * and showEntry. Avatar and group name first show whatever the contact manager already holds, and
 * a background lookup replaces them when it finds more. The detail line is resolved in the
 * background from the previous owner's contact.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupOwnerChangeEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.io.Serializable;

public class GroupOwnerNotificationFragment extends BaseContainerFragment implements View.OnClickListener {

    private GroupOwnerChangeEntry entry;
    private TaskRunner taskHandler;
    private TextView titleView;
    private TextView detailView;
    private TextView infoView;
    private ImageView avatarView;
    private TextView nameView;
    private Button actionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Created here so that loadEntry, called from onCreateView, has a runner to post to.
        this.taskHandler = new TaskRunner(this);
        if (args != null) {
            // A missing key, or a value of another type, leaves entry null. The page then stays
            // blank, because the UI step of loadEntry returns early, and the action button does
            // nothing.
            Serializable o = args.getSerializable("extra_notification_entry");
            if (o instanceof GroupOwnerChangeEntry) {
                this.entry = (GroupOwnerChangeEntry) o;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.taskHandler.shutdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.lg, null);
        this.avatarView = (ImageView) ret.findViewById(R.id.a0i);
        this.nameView = (TextView) ret.findViewById(R.id.a0z);
        this.titleView = (TextView) ret.findViewById(R.id.a12);
        this.detailView = (TextView) ret.findViewById(R.id.a13);
        this.infoView = (TextView) ret.findViewById(R.id.a15);
        this.actionButton = (Button) ret.findViewById(R.id.a4l);
        this.actionButton.setOnClickListener(this);
        loadEntry();
        return ret;
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.a4e);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    @Override
    public String getPageName() {
        return "groupNotificationDetail";
    }

    public void loadEntry() {
        this.taskHandler.postTask(new TaskCallback() {
            @Override
            public void execute() {
                // When no one is logged in, the page is never filled, not even with the entry from
                // the arguments.
                final LoginEntry myself = UserDataManager.getAccountManager().getLoginEntry();
                if (myself == null || !myself.isLoggedIn()) {
                    return;
                }
                GroupOwnerNotificationFragment.this.taskHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        // The entry is read from the field when the block runs rather than
                        // captured earlier, so a null entry stops here.
                        if (GroupOwnerNotificationFragment.this.isActivityGone()
                                || GroupOwnerNotificationFragment.this.entry == null) {
                            return;
                        }
                        GroupOwnerNotificationFragment.this.showEntry(GroupOwnerNotificationFragment.this.entry, myself);
                    }
                });
            }
        });
    }

    /**
     * The title is fixed text. The avatar and name come from the group id, the detail line from
     * the previous owner, and the info line is the entry's mtime formatted as a chat time.
     */
    private void showEntry(GroupOwnerChangeEntry entry, LoginEntry myself) {
        showAvatar(entry.gid);
        showName(entry.gid);
        showTitle();
        loadDetail(entry);
        String timestamp = FormatUtils.formatChatTime(getActivity(), entry.mtime);
        this.infoView.setText(timestamp);
    }

    /**
     * Null or empty text hides the detail line instead of leaving an empty gap.
     */
    private void setDetailText(String text) {
        if (!TextUtils.isEmpty(text)) {
            this.detailView.setText(text);
            this.detailView.setVisibility(View.VISIBLE);
        } else {
            this.detailView.setVisibility(View.GONE);
        }
    }

    /**
     * A null entry hides the line without starting a task. Otherwise the contact lookup runs in
     * the background.
     */
    private void loadDetail(final GroupOwnerChangeEntry entry) {
        if (entry == null) {
            this.detailView.setVisibility(View.GONE);
            return;
        }
        this.detailView.setTag(entry);
        this.taskHandler.postTask(new TaskCallback() {
            @Override
            public void execute() {
                ContactManager contactManager = UserDataManager.getContactManager();
                if(contactManager == null){
                    return;
                }
                String preOwnerId = entry.preOwner;
                ContactEntry preOwner = contactManager.getContact(preOwnerId);
                // When the previous owner is not found as a contact, detail stays null and
                // setDetailText hides the line. Otherwise the a4m string is formatted with that
                // owner's masked display name.
                final String detail = preOwner == null ? null
                        : GroupOwnerNotificationFragment.this.getString(R.string.a4m, preOwner.getMaskedDisplayName());
                if (GroupOwnerNotificationFragment.this.taskHandler == null) {
                    return;
                }
                GroupOwnerNotificationFragment.this.taskHandler.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        GroupOwnerNotificationFragment.this.setDetailText(detail);
                    }
                });
            }
        });

    }

    private void showAvatar(final String gid) {
        if (TextUtils.isEmpty(gid)) {
            return;
        }
        final ContactManager manager = UserDataManager.getContactManager();
        if (manager == null) {
            return;
        }
        // A cached thumbnail is shown at once when present. Otherwise a placeholder is set, and
        // only in that case is getRadiusThumb fetched in the background.
        Bitmap avatar = manager.getCachedRadiusThumb(gid);
        if (avatar == null) {
            this.avatarView.setImageResource(R.drawable.av2);
        } else {
            this.avatarView.setImageBitmap(avatar);
        }
        if (avatar == null && this.taskHandler != null) {
            this.taskHandler.postTask(new TaskCallback() {
                @Override
                public void execute() {
                    final Bitmap bitmap = manager.getRadiusThumb(gid);
                    if (GroupOwnerNotificationFragment.this.taskHandler == null) {
                        return;
                    }
                    GroupOwnerNotificationFragment.this.taskHandler.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            // A null result leaves the placeholder in place.
                            if (bitmap == null || isActivityGone()) {
                                return;
                            }
                            GroupOwnerNotificationFragment.this.avatarView.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }
    }

    private void showName(final String gid) {
        if (TextUtils.isEmpty(gid)) {
            return;
        }
        final ContactManager manager = UserDataManager.getContactManager();
        if (manager == null) {
            return;
        }
        // getContactDirect may return null. The name is first filled from maskContactName using
        // the id and that result, and a null result also starts the background getContact below.
        ContactEntry user = manager.getContactDirect(gid);
        String groupName = ContactHelper.maskContactName(gid, user);
        this.nameView.setText(groupName);
        if (user == null && this.taskHandler != null) {
            this.taskHandler.postTask(new TaskCallback() {
                @Override
                public void execute() {
                    final ContactEntry groupInfo = manager.getContact(gid);
                    // If the lookup finds no contact, the first name stays.
                    if (GroupOwnerNotificationFragment.this.taskHandler == null || groupInfo == null) {
                        return;
                    }
                    GroupOwnerNotificationFragment.this.taskHandler.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityGone()) {
                                return;
                            }
                            GroupOwnerNotificationFragment.this.nameView.setText(groupInfo.getMaskedDisplayName());
                        }
                    });
                }
            });
        }
    }

    private void showTitle() {
        this.titleView.setText(R.string.a4s);
    }

    @Override
    public void onClick(View v) {
        // Only the action button is handled, and it needs an entry with a non-empty group id.
        if (v == this.actionButton) {
            if (this.entry == null) {
                return;
            }
            if (TextUtils.isEmpty(this.entry.gid)) {
                return;
            }
            ConversationActivity.openConversation(getActivity(), this.entry.gid);
        }
    }
}
