/*
 * Binds a list of GroupDiscoveryEntry rows to list item views. getView reuses row views through a
 * ViewHolder kept in the tag, fills in name, notice, member count and certification icon, and
 * loads the avatar in the background. An entry with a portrait URL gets its avatar from the
 * contact image cache on the WorkerPool; otherwise the group's portrait is fetched through
 * ProfileApi on ThreadDispatcher. Each result is posted to the main thread and applied only if the
 * avatar view still belongs to the same entry. The join button logs an analytics event and opens
 * the invite guide through the TaskRunner.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.GroupDiscoveryEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;

public class GroupDiscoveryListAdapter extends BaseAdapter {
    /**
     * May be null until items are set; getCount then reports 0.
     */
    private ArrayList<GroupDiscoveryEntry> items;

    private Activity activity;
    private WorkerPool executor;
    private TaskRunner clickHandler;

    public GroupDiscoveryListAdapter(Activity activity, ArrayList<GroupDiscoveryEntry> list,
                                     WorkerPool executor, TaskRunner clickHandler) {
        this.items = list;
        this.activity = activity;
        this.executor = executor;
        this.clickHandler = clickHandler;
    }

    /**
     * Replaces the reference only; the caller must call notifyDataSetChanged, as the fragment
     * does.
     */
    public void setItems(ArrayList<GroupDiscoveryEntry> list) {
        this.items = list;
    }

    public void appendItems(ArrayList<GroupDiscoveryEntry> list){
        // If no list exists yet, one is created so a page can be appended before any first page
        // was set. The new rows are added in place to the current list.
        if(this.items==null) this.items = new ArrayList<GroupDiscoveryEntry>();
        this.items.addAll(list);
    }

    @Override public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override public Object getItem(int position) {
        return position;
    }

    @Override public long getItemId(int position) {
        return position;
    }


    @Override public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when there is no recycled view; a recycled row carries its
        // ViewHolder in the tag.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.eb, null);
            holder = new ViewHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.cn);
            holder.levelIcon = (ImageView) convertView.findViewById(R.id.a0m);
            holder.nameView = (TextView) convertView.findViewById(R.id.aag);
            holder.descView = (TextView) convertView.findViewById(R.id.a4v);
            holder.joinButton = (ImageView) convertView.findViewById(R.id.a4j);
            holder.memberCountView = (TextView) convertView.findViewById(R.id.a9p);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GroupDiscoveryEntry item = items.get(position);
        final ViewHolder captured = holder;

        // Tagging the avatar with this entry and clearing the old image stops a recycled row from
        // showing the previous group's picture. Both async loaders check this tag before setting a
        // bitmap.
        holder.avatarView.setTag(item);
        holder.avatarView.setImageDrawable(null);
        /* loading group portrait */
        if(!TextUtils.isEmpty(item.portraitUrl)) {
            executor.execute(new Runnable() { public void run() {
                // Takes the image from the contact cache by URL and scales it to avatar size;
                // nothing is posted when the result is null.
                final Bitmap bitmap = scaleToAvatar(UserDataManager.getContactCacheHolder().getImage(item.portraitUrl));
                if (bitmap != null) {
                    ThreadDispatcher.postToMain(new Runnable() { public void run() {
                        if (captured.avatarView.getTag() == item) {
                            captured.avatarView.setImageBitmap(bitmap);
                        }
                    }});
                }
            }});
        } else {
            // Without a portrait URL the picture is fetched by group id, which needs a logged-in
            // account. A missing account or login leaves the avatar blank.
            ThreadDispatcher.execute(new Runnable() { public void run() {
                UserProfileManager accountManager = UserDataManager.getAccountManager();
                if (accountManager == null) { return; }

                LoginEntry loginEntry = accountManager.getLoginEntry();
                if (loginEntry == null || !loginEntry.isLoggedIn()) { return; }
                byte[] groupAvatar = null;
                try {
                    try {
                        groupAvatar = ProfileApi.getUserPortrait(loginEntry, item.groupId);
                    }catch(Throwable exp){
                        if (DebugFlags.ENABLED) {
                            FileLogger.debugWithThrowable("failed get face image for: " + item.groupId, exp);
                        }
                        return;
                    }
                    if(groupAvatar==null) return;
                } catch (Throwable exp) {
                    return;
                }
                // process group avatar
                Bitmap bitmap = decodeBitmap(groupAvatar);
                bitmap = scaleToAvatar(bitmap);
                Bitmap bitmapCopy = bitmap;

                // The bitmap is posted only when the fetched bytes pass ImageUtils.isImage.
                if(ImageUtils.isImage(groupAvatar)){
                    ThreadDispatcher.postToMain(new Runnable() { public void run() {
                        if (captured.avatarView.getTag() == item) {
                            captured.avatarView.setImageBitmap(bitmapCopy);
                        }
                    }});
                }
            }});
        }

        holder.levelIcon.setImageResource(ContactHelper.getOnlineIcon(item.certifiedType));
        // The level icon shows only when certifiedType is above 0.
        holder.levelIcon.setVisibility(item.certifiedType > 0 ? View.VISIBLE : View.GONE);

        holder.nameView.setText(item.name);

        if (!TextUtils.isEmpty(item.noticeTitle)) {
            holder.descView.setText(item.noticeTitle);
        } else {
            // Cleared explicitly so a recycled row doesn't keep another group's notice.
            holder.descView.setText("");
        }

        // The member count is formatted into a resource string, e.g. a count of 12 is passed in as
        // "12".
        String countText = activity.getString(R.string.b4p, String.valueOf(item.memberCount));
        holder.memberCountView.setText(countText);

        // The listener is bound again on every bind so each click uses this row's entry. It logs
        // the group id and opens the invite guide with the entry's invite URL.
        holder.joinButton.setEnabled(true);
        holder.joinButton.setOnClickListener(new View.OnClickListener() { @Override
                public void onClick(View view) {
                    ThreadDispatcher.execute(new Runnable() {
                        public void run() {
                            Analytics.logAlternateEventWithParam(AppContext.getContext(), "DiscoverGroup", "List", item.groupId);
                        }
                    });
                    InviteShareHelper.openInviteGuide(activity, clickHandler,
                            item.inviteUrl, true);
               }});

        return convertView;
    }

    static class ViewHolder {
        ImageView avatarView;
        ImageView levelIcon;
        TextView nameView;
        TextView descView;
        ImageView joinButton;
        TextView memberCountView;
    }

    /**
     * An empty array gives null without calling the decoder.
     */
    Bitmap decodeBitmap(byte[] data){
        return data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * A copy at the 45dp avatar size; the input may be a cached bitmap, so it is not recycled.
     */
    private static Bitmap scaleToAvatar(Bitmap bitmap) {
        int size = (int) ScreenUtils.dpToPxFloat(45);
        return ImageUtils.scale(bitmap, size, size, false);
    }

}
