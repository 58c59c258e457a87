/*
 * Backs a checkbox list of recommended contacts and keeps the shared invite button in step with
 * the selection. The constructor fetches recommendations on a worker thread, preselects the first
 * ten and posts the list back to the main thread. Row clicks then add or remove ids in selectedIds
 * and refresh the button's look and its selected/total label. Avatars are loaded per row on a
 * worker thread and cached. Pressing the invite button passes the selected ids to the share
 * helper, and the activity finishes once sharing succeeds.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerView;
import com.dalveno.data.entry.RecommendEntry;
import com.dalveno.data.entry.SimpleContactEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class RecommendInviteAdapter extends RecyclerView.Adapter<RecommendInviteAdapter.ContactViewHolder>
        implements View.OnClickListener {

    Activity activity;
    LayoutInflater inflater;
    private Button inviteButton;

    public RecommendInviteAdapter(Activity act, Button button) {

        this.activity = act;
        this.inviteButton = button;
        // The adapter becomes the button's click handler, so onClick below is the only path that
        // starts the invite.
        this.inviteButton.setOnClickListener(this);
        inflater = act.getLayoutInflater();
        loadRecommendations();
    }

    private ContactManager friendManager;
    /**
     * Weak keys let the garbage collector drop an avatar once its id string is no longer
     * referenced elsewhere; a miss simply triggers another load in onBindViewHolder.
     */
    private WeakHashMap<String, Bitmap> avatarCache = new WeakHashMap<>();
    private List<RecommendEntry> recommendations = new ArrayList<>();
    /**
     * Ids of checked rows, changed only on the main thread; its size drives the button state and
     * the first number of the label.
     */
    private List<String> selectedIds = new ArrayList<>();

    private void loadRecommendations() {

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                friendManager = UserDataManager.getContactManager();
                RecommendManager recommendManager = UserDataManager.getRecommendManager();
                final List<RecommendEntry> recommends = recommendManager.getVisibleRecommends();
                // With nothing to show, the list stays empty and the button keeps its initial look
                // and text.
                if (recommends.isEmpty()) {
                    return;
                }
                // the first ten recommendations are selected by default
                int add = 0;
                final List<String> defaultIds = new ArrayList<>();
                for (RecommendEntry ri : recommends) {
                    defaultIds.add(ri.hid);
                    // The pre-increment stops after exactly ten ids; with three recommendations,
                    // all three are selected.
                    if (++add == 10) {
                        break;
                    }
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Activity act = activity;
                        // The load may finish after the screen has closed, so the results are
                        // dropped for a missing or finishing activity.
                        if (act == null || act.isFinishing()) {
                            return;
                        }
                        selectedIds.addAll(defaultIds);
                        recommendations = recommends;
                        notifyDataSetChanged();
                        int selectCount = selectedIds.size();
                        updateInviteButton(selectCount > 0);
                        // The label argument is built as selected/total; for example, ten
                        // preselected out of 25 gives "10/25".
                        String text = activity.getString(R.string.ake, selectedIds.size() + "/" + recommendations.size());
                        inviteButton.setText(text);
                    }
                });
            }
        });
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = inflater.inflate(R.layout.i_, viewGroup, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {

        // RecyclerView reuses holders that still show an earlier entry, so name, subtitle and
        // checkbox are rewritten on every bind.
        final RecommendEntry entry = recommendations.get(position);
        final SimpleContactEntry simpleEntry = entry.contact;
        Bitmap avatar = avatarCache.get(entry.hid);
        // Recording the bound id lets the asynchronous avatar callback tell whether this holder
        // still shows the same entry.
        holder.boundUserId = entry.hid;

        if (entry.hid.equals(holder.boundUserId)) {

            if (simpleEntry != null) {
                holder.nameText.setText(simpleEntry.nickname);
                holder.subtitleText.setText(simpleEntry.signature);
                // On a cache miss the photo is read through the content resolver off the main
                // thread; the cache and the view are updated only on the main thread.
                if (avatar == null) {
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap avatar = SystemContactManager.loadContactPhoto(activity.getContentResolver(), simpleEntry.contactId, simpleEntry.lastSeen);
                            if (avatar != null) {
                                final Bitmap ava = avatar;
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        avatarCache.put(entry.hid, ava);
                                        // the holder may have been rebound to another entry meanwhile
                                        if (!TextUtils.isEmpty(holder.boundUserId) && holder.boundUserId.equals(entry.hid)) {
                                            holder.avatarView.setBitmap(ava);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            } else {
                // Without contact details, the name falls back to the call log name, or else to an
                // international number formatted from the hid, and the subtitle is cleared.
                if (entry.callLog != null) {
                    holder.nameText.setText(entry.callLog.name);
                } else {
                    holder.nameText.setText(IdUtils.hidToInternationalNumber(entry.hid));
                }
                holder.subtitleText.setText("");
            }

            holder.selectCheckBox.setChecked(selectedIds.contains(entry.hid));
        }

        // Each bind replaces the previous listener, so a click always acts on the entry currently
        // bound to this holder.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is flipped first, and its new state decides whether the id is added
                // or removed, which keeps selectedIds and the box in agreement.
                holder.selectCheckBox.setChecked(!holder.selectCheckBox.isChecked());
                if (holder.selectCheckBox.isChecked()) {
                    selectedIds.add(entry.hid);
                } else {
                    selectedIds.remove(entry.hid);
                }
                int selectCount = selectedIds.size();
                updateInviteButton(selectCount > 0);
                String text = activity.getString(R.string.ake, selectedIds.size() + "/" + recommendations.size());
                inviteButton.setText(text);
            }
        });
    }

    /**
     * Only changes the background and text colour; the button stays clickable, and the
     * empty-selection check in onClick is what stops an empty invite.
     */
    private void updateInviteButton(boolean enable) {
        if (enable) {
            inviteButton.setBackgroundResource(R.drawable.hz);
            inviteButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.hs));

        } else {
            inviteButton.setBackgroundResource(R.drawable.gt);
            inviteButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.h9));
        }
    }

    @Override
    public int getItemCount() {
        return recommendations.size();
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        public RoundCornerView avatarView;
        public TextView nameText;
        public TextView subtitleText;
        public AppCompatCheckBox selectCheckBox;

        public View rootView;
        /**
         * Hid of the entry this holder last displayed, which the avatar callback compares against.
         */
        public String boundUserId;

        public ContactViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            avatarView = (RoundCornerView) itemView.findViewById(R.id.ta);
            nameText = (TextView) itemView.findViewById(R.id.tf);
            subtitleText = (TextView) itemView.findViewById(R.id.t_);
            selectCheckBox = (AppCompatCheckBox) itemView.findViewById(R.id.t9);
        }
    }

    @Override
    public void onClick(View v) {
        // With nothing selected there is nothing to send, so the click is ignored.
        if (selectedIds.size() == 0) {
            return;
        }
        Bundle bundle = new Bundle();
        // The ids are copied into a fresh array, so later changes to selectedIds do not touch the
        // bundle handed to the share helper.
        String[] selectIds = new String[selectedIds.size()];
        selectedIds.toArray(selectIds);
        bundle.putStringArray("invite_to_hid", selectIds);
        InviteShareHelper.shareInviteWithCallback(activity, "position_new_user_invite", v, "sms_direct", bundle, new InviteShareHelper.ShareCallback() {
            @Override
            public void onShareFinished(String channel, boolean success) {
                Activity act;
                // Only a successful share on a still-running activity closes the screen; after a
                // failure the selection stays in place for another try.
                if (!success) {
                    return;
                }
                act = activity;
                if (act == null || act.isFinishing()) {
                    return;
                }
                activity.finish();
            }
        });
    }
}
