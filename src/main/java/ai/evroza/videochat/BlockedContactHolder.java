/*
 * Binds one blocked-list contact row inside a RecyclerView: it shows the cached name and avatar at
 * once, loads missing ones in the background, and routes clicks to the BlockedListFragment. The
 * row's tag holds the bound key, and each background result is applied only if the tag still
 * matches when it arrives, so recycled rows are not overwritten. In edit mode the checkbox mirrors
 * the fragment's selection, and clicks toggle selection and the menu item instead of opening the
 * profile.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerView;
import com.dalveno.library.entry.ContactEntry;

public class BlockedContactHolder extends BasePanel implements View.OnClickListener {
    public String itemKey;

    public String contactKey;
    public View itemView;
    public TextView nameView;
    public TextView timeView;
    public TextView extraView;

    public RoundCornerView avatarView;

    public TextView badgeView;

    public View leftButtonView;
    public View rightButtonView;

    public CheckBox checkBox;

    /**
     * Adapter position from the last bind; onClick passes it to the fragment.
     */
    private int position;

    /**
     * Pool supplied by the adapter for avatar loads.
     */
    final WorkerPool executor;

    public BlockedContactHolder(Activity controller, BlockedListFragment presenter, BlockedListAdapter model, WorkerPool executor, ContactStore contactStore, ViewGroup parent, int viewType, LayoutInflater inflater, int id) {
        super(controller, presenter, model, contactStore, parent, viewType, inflater, id);

        //item views
        itemView = rootView;
        nameView = (TextView) rootView.findViewById(R.id.t3);
        timeView = (TextView) rootView.findViewById(R.id.t5);
        extraView = (TextView) rootView.findViewById(R.id.t7);

        avatarView = (RoundCornerView) rootView.findViewById(R.id.t0);

        badgeView = (TextView) rootView.findViewById(R.id.t1);

        leftButtonView = rootView.findViewById(R.id.t2);
        rightButtonView = rootView.findViewById(R.id.t6);

        checkBox = (CheckBox) rootView.findViewById(R.id.sz);
        this.executor = executor;
    }
    @Override
    public void bind(BlockedListItem item, int position) {
        this.position = position;

        // Throws ClassCastException if a row of this panel is given any item other than a
        // ContactListItem.
        ContactListItem niceItem = (ContactListItem) (item);

        itemKey = niceItem.key;

        setViewVisibilityIfChanged(rightButtonView, View.GONE);
        setViewVisibilityIfChanged(leftButtonView, View.VISIBLE);

        //item
        contactKey = niceItem.key;
        // The tag doubles as the stale check for background results; the next bind overwrites it.
        rootView.setTag(contactKey);
        final String boundKey = contactKey;
        rootView.setOnClickListener(this);

        // Checked state comes from the fragment's selectedNames; the current account's row shows
        // no checkbox.
        if (presenter.editMode) {
            checkBox.setVisibility(View.VISIBLE);
            if (presenter.selectedNames.contains(contactKey)) {
                checkBox.setChecked(true);
            }else{
                checkBox.setChecked(false);
            }

            if (presenter.currentAccount != null &&  contactKey.equals(presenter.currentAccount.hid)) {
                checkBox.setVisibility(View.GONE);
            }
        }else{
            checkBox.setVisibility(View.GONE);
        }

        ContactEntry contactEntry = model.getContactDirect(contactKey);
        Bitmap avatar = model.getCachedRadiusThumb(contactKey);
        // Binding the cached values, possibly null, first clears the previous contact's name on a
        // recycled row.
        bindContact(contactEntry, position);
        setAvatar(avatar);
        final boolean loadAvatar = avatar==null;
        final boolean loadEntry = contactEntry==null;

        // Missing entries load through ThreadHelper's background work and missing avatars on the
        // supplied pool.
        if (loadEntry) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    ContactEntry contactEntry;

                    if (loadEntry) {
                        contactEntry = model.getContact(boundKey);
                    }
                    else contactEntry = null;

                    if (loadEntry && contactEntry!=null) {
                        final ContactEntry resultEntry = contactEntry;
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Dropped when the row has since been bound to another key.
                                if (!boundKey.equals(rootView.getTag())) {
                                    return;
                                }

                                if (loadEntry && resultEntry != null) {
                                    bindContact(resultEntry, position);
                                }
                            }
                        });
                    }
                }
            });
        }

        if (loadAvatar) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap avatar;

                    if (loadAvatar) {
                        avatar = model.getRadiusThumb(boundKey);
                    }
                    else avatar = null;

                    if (loadAvatar && avatar!=null) {
                        final Bitmap resultBitmap = avatar;
                        ThreadHelper.postToMain( new Runnable() {
                            @Override
                            public void run() {
                                if (!boundKey.equals(rootView.getTag())) {
                                    return;
                                }

                                if (loadAvatar && resultBitmap!=null) {
                                    setAvatar(resultBitmap);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // In edit mode a click toggles this position's selection, shows the edit menu item only
        // while something is selected, then refreshes the fragment.
        if (presenter.editMode) {
            if (!(presenter!=null))return;
            presenter.toggleItem(position);
            if (presenter.selectedCount()>0) {
                controller.editItem.setVisible(true);
            }else {
                controller.editItem.setVisible(false);
            }
            presenter.refresh();
        }else{
            if (!(presenter!=null))return;
            presenter.openItem(position);
        }
    }

    private void setAvatar(Bitmap avatar) {
        avatarView.setBitmap(avatar);
    }

    private void bindContact(ContactEntry contactEntry, int index) {
        if (contactEntry!=null) {
            String finalName = contactEntry.getMaskedDisplayName();

            // isEmpty of an empty string is true, so the negation is false and the name shown is
            // finalName.
            final String subtitle = !TextUtils.isEmpty("") ? "" : finalName;
            nameView.setText(subtitle);

            setViewVisibilityIfChanged(extraView, View.GONE);
       }
        else {
            nameView.setText(null);
            setViewVisibilityIfChanged(extraView, View.GONE);
        }

    }
}
