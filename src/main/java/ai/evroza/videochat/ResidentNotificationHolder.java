/*
 * A row with a tappable tip. A tap stops the resident tips from showing, clears the missed-call
 * flag and raises the missed-call count by one. It then opens notification settings marked as
 * coming from this tip and sends a broadcast action.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;

public class ResidentNotificationHolder extends BaseContactHolder implements View.OnClickListener {

    private TextView residentTipText;
    /**
     * Holds the same activity that was passed to the base constructor.
     */
    private Activity activity;

    public ResidentNotificationHolder(Activity activity, CallListFragment listFragment, LastSeenFeed lastSeenFeed, ContactManager contactManager, MessageStore messageStore, AppSettings appSettings, ViewGroup parent, int itemType, LayoutInflater inflater, int tabIndex) {
        super(activity, listFragment, lastSeenFeed, contactManager, messageStore, appSettings, parent, itemType, inflater, tabIndex);
        this.activity = activity;
        residentTipText = (TextView) itemView.findViewById(R.id.amr);
    }

    @Override
    public void bind(RecommendItem item, int position) {
        // The text is set only for viewType 6, and the listener is attached for every item.
        if (item.viewType == 6) {
            residentTipText.setText(activity.getString(R.string.alo));
        }
        residentTipText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == residentTipText) {
            // while user clicked, don't show resident tips
            NotificationSettingsFragment.showResidentTips = false;

            // The missed-call state changes only when a call manager exists; a count of 2 becomes
            // 3 and the exist flag becomes false.
            CallManager callManager = UserDataManager.getCallManager();
            if (callManager != null) {
                int last = callManager.getMissedCallCount();
                callManager.setExistMissedCall(false);
                callManager.setMissedCallCount(last + 1);
            }

            Bundle args = new Bundle();
            args.putBoolean("from_click_resident_notification_tips", true);
            // Settings opens with "from_click_resident_notification_tips" set to true, and the
            // broadcast goes out right after.
            DalvenoContainerActivity.presentFragmentWithAnim(activity, NotificationSettingsFragment.class, args, 1);
            BroadcastHelper.send("action.dalveno_call_list_resident_notification_tips_bar");

        }
    }
}
