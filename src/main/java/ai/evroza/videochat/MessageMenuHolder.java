/*
 * Header row of the red packet list that shows the message text, a sent or received label, the
 * signed-in user's name and round avatar, and a menu that switches the list mode. bind sets the
 * text at once, then loads the profile and picture on the TaskRunner and posts them back to the UI
 * thread. Clicking the menu view opens an anchored popup whose two choices relabel the view and
 * call setMode on the adapter.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;

public class MessageMenuHolder extends BaseItemHolder {

    private final TextView menuView;
    private final ImageView avatarView;
    private final TextView nameView;
    private final TextView directionView;
    private final TextView messageView;
    private final TaskRunner taskRunner;

    public MessageMenuHolder(Activity activity, RedPacketListFragment addressBook, RedPacketListAdapter listener, ViewGroup parent, LayoutInflater inflater, WalletManager repository, int resourceId, TaskRunner taskRunner) {
        super(activity, addressBook, listener, parent, inflater, repository, resourceId);
        this.taskRunner = taskRunner;

        menuView = itemView.findViewById(R.id.as_);
        // The base constructor already routes clicks on the root here; onClick acts only when the
        // source is this menu view.
        menuView.setOnClickListener(this);

        avatarView = itemView.findViewById(R.id.a3j);
        nameView = itemView.findViewById(R.id.ar_);
        directionView = itemView.findViewById(R.id.asm);
        messageView = itemView.findViewById(R.id.ap3);
    }

    @Override
    public void bind(RedPacketItem item, int position) {
        if (item == null) {
            return;
        }

        messageView.setText(item.message);

        if (host != null) {
            // getRecordType picks the direction label; values other than "recv" and "sent" leave
            // the label unchanged.
            String contactId = host.getRecordType();
            if ("recv".equals(contactId)) {
                directionView.setText(AppContext.get().getString(R.string.akq));
            } else if ("sent".equals(contactId)) {
                directionView.setText(AppContext.get().getString(R.string.akr));
            }

            taskRunner.execute(new TaskCallback() {
                @Override
                public void doInBackground() {
                    UserProfileManager accountManager = UserDataManager.getAccountManager();
                    if (accountManager == null) {
                        return;
                    }

                    String name = "";
                    // Tries the cached profile first and falls back to getProfile; with neither,
                    // the name stays empty and is not written.
                    ContactEntry entry = accountManager.getCachedProfile();
                    if (entry == null) {
                        entry = accountManager.getProfile();
                    }
                    if (entry != null) {
                        name = entry.getMaskedDisplayName();
                    }
                    // The picture uses the same fallback: the cached thumbnail, else getUserFace.
                    // The result is made round at 45 dp converted to pixels.
                    Bitmap avatar = accountManager.getCachedFaceThumb();
                    avatar = (avatar == null ? accountManager.getUserFace() : avatar);
                    avatar = ImageUtils.toCircle(avatar, ScreenUtils.dpToPxFloat(45));
                    // Copies into effectively final locals so the UI runnable can capture them.
                    String finalName = name;
                    Bitmap finalAvatar = avatar;
                    taskRunner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have ended while the background work ran; in that
                            // case its views are left alone.
                            if (!ActivityState.isActivityAlive(activity)) {
                                return;
                            }
                            if (!TextUtils.isEmpty(finalName)) {
                                nameView.setText(finalName);
                            }
                            if (finalAvatar != null) {
                                avatarView.setImageBitmap(finalAvatar);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v == null) {
            return;
        }

        if (v == menuView) {
            showMenu(menuView);
        }
    }

    private void showMenu(View anchor) {
        // Each click builds a fresh adapter and popup. The string resource IDs double as the menu
        // item IDs matched in onMenuItemSelected.
        OptionMenuAdapter adapter = new OptionMenuAdapter(activity);
        adapter.setCallback(new OptionMenuAdapter.PopupMenuCallback() {
            @Override
            public void onMenuModeChange(OptionMenuAdapter menu) {
            }

            @Override
            public boolean onMenuItemSelected(OptionMenuAdapter menu, MenuItem item) {
                Context context = AppContext.get();
                // Choosing the first entry shows its text on the menu view and sets mode 0, and
                // the second entry sets mode 1. Any item returns true to mark it handled.
                if (item.getItemId() == R.string.akp) {
                    menuView.setText(context.getString(R.string.akp));
                    if (listener != null) {
                        listener.setMode(0);
                    }
                } else if (item.getItemId() == R.string.ako) {
                    menuView.setText(context.getString(R.string.ako));
                    if (listener != null) {
                        listener.setMode(1);
                    }
                }

                return true;
            }
        });
        adapter.add(0, R.string.akp, 0, AppContext.get().getString(R.string.akp));
        adapter.add(0, R.string.ako, 0, AppContext.get().getString(R.string.ako));
        AnchoredPopup popup = new AnchoredPopup(activity, anchor);
        popup.setMenu(adapter);
        popup.setGravity(Gravity.NO_GRAVITY);
        popup.setForceShowIcon(true);
        // Place the popup at the right edge of the anchor, slightly above its centre.
        int[] screenLoc = new int[2];
        anchor.getLocationOnScreen(screenLoc);
        // If dpToPx gives 2 px per dp and the anchor sits at screen position (100, 500), 200 px
        // wide and 40 px tall, then x = 100 + 200 - 16 = 284 and y = 500 - 20 + 6 = 486.
        popup.show(screenLoc[0] + anchor.getWidth() - ScreenUtils.dpToPx(8), screenLoc[1] - anchor.getHeight() / 2 + ScreenUtils.dpToPx(3));
    }
}
