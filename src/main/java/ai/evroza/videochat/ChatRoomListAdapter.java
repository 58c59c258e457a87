/*
 * Lists chat rooms as ContactEntry rows for an AdapterView and opens a conversation when a row is
 * clicked. Any call to notifyDataSetChanged queues loadItems on a background thread. loadItems
 * fetches the profile, avatar and room entries from UserDataManager's managers, then posts to the
 * main thread to swap in the new array and let the base class notify observers. The items array is
 * only replaced as a whole, on the main thread, so each getter reads one snapshot of the field.
 * Activity results with request code 1000 go to joinRoom.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.conversation.ConversationActivity;

public class ChatRoomListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    final Activity activity;

    ChatRoomManager roomManager = null;
    /**
     * Set in the finally block, so it becomes true after any load attempt, including one that
     * threw or returned early for a missing manager.
     */
    boolean loaded = false;
    ContactEntry selfEntry = null;
    Bitmap selfAvatar = null;
    /**
     * Starts as an empty array rather than null so getCount returns 0 before the first load; it is
     * replaced wholesale, never edited in place.
     */
    ContactEntry[] items = new ContactEntry[0];
    String pendingRoomId;

    ContactManager contactManager;

    public ChatRoomListAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Synchronized so two queued reloads do not interleave their manager reads. When a manager is
     * null, the early return still runs the finally block but skips the post, so the previous
     * items stay shown. When the entries call throws, list stays null and the post installs an
     * empty array.
     */
    synchronized void loadItems() {

        ThreadUtils.ensureNonUiThread();
        ContactEntry[] list = null;

        try {

            final UserProfileManager userManager = UserDataManager.getAccountManager();

            roomManager = UserDataManager.getChattingRoomManager();
            contactManager = UserDataManager.getContactManager();

            if (userManager == null || roomManager == null || contactManager == null) {
                return;
            }

            selfEntry = userManager.getProfile();
            selfAvatar = userManager.getUserFaceThumb();
            list = roomManager.getChatRoomEntries();

        } catch (Exception ex) {
            FileLogger.info("failed to load profile info");
        } finally {
            loaded = true;
        }

        final ContactEntry[] result = list;

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    items = result;
                } else {
                    items = new ContactEntry[0];
                }
                // Calls the base implementation directly, because calling this class's override
                // would queue another loadItems and reload forever.
                ChatRoomListAdapter.super.notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getCount() {
        // Reads the field once so a swap from the main thread cannot change the array between the
        // null check and the length.
        final ContactEntry[] snapshot = items;
        return snapshot == null ? 0 : snapshot.length;
    }

    @Override
    public Object getItem(int position) {
        final ContactEntry[] snapshot = items;
        if (position < 0 || snapshot == null || position >= snapshot.length) {
            return null;
        }
        return snapshot[position];
    }

    /**
     * Uses the entry's number as the row id, or -1 for an out-of-range position or a null entry;
     * hasStableIds tells the AdapterView these ids identify the same row across reloads.
     */
    @Override
    public long getItemId(int position) {
        final ContactEntry[] snapshot = items;
        if (position < 0 || snapshot == null || position >= snapshot.length || snapshot[position] == null) {
            return -1;
        }
        return snapshot[position].number;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ContactBannerView view;

        if (convertView != null && convertView instanceof ContactBannerView) {
            view = (ContactBannerView) convertView;
        } else {
            view = new ContactBannerView(activity);
        }

        view.bind(this, position, roomManager, contactManager, items[position]);
        return view;

    }

    /**
     * Reloads instead of notifying at once: observers are told later, from loadItems, once fresh
     * data is in items.
     */
    @Override
    public void notifyDataSetChanged() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                loadItems();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Goes through the parent's adapter, so a null item from an out-of-range position ends the
        // click with nothing opened.
        Object item = parent.getAdapter().getItem(position);
        if (item == null) {
            return;
        }

        openConversation(((ContactEntry) item).account);

    }

    private void openConversation(String roomId) {

        // A missing or finishing activity cannot start the conversation screen, so the request is
        // dropped and logged.
        if (activity == null || activity.isFinishing()) {
            FileLogger.info("null parent activity, could not show conversation");
            return;
        }

        try {
            ConversationActivity.openConversation(activity, roomId);
        } catch (Throwable err) {
            FileLogger.info("failed to show chatroom: " + roomId);
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {

        FileLogger.info("requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);

        // Only request code 1000 is handled; RESULT_OK leads to joinRoom with pendingRoomId, and
        // any other result code only logs the cancel.
        if (1000 == requestCode) {

            if (resultCode == Activity.RESULT_OK) {
                FileLogger.info("user completed, now perform join");
                joinRoom(pendingRoomId);
            } else {
                FileLogger.info("user cancelled, join stopped");
            }

        }

    }

    void joinRoom(String roomId) {
        FileLogger.info("finally we join: " + pendingRoomId);
    }

}
