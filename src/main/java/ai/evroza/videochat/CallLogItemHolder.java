/*
 * Binds one call row. The item's type picks the icon, the label and whether the duration shows,
 * and the label is followed by the call's formatted date and time. Binding also remembers the
 * row's message and hid, so a long press acts on whichever entry the recycled row shows now. A
 * long press opens a menu holding only the delete action; choosing it deletes the entry from the
 * store on a background thread and asks the adapter to reload the list.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.MessageEntry;

import java.util.ArrayList;
import java.util.List;

public class CallLogItemHolder extends CallLogBaseHolder implements View.OnLongClickListener {
    private ImageView iconView;
    public TextView descriptionView;
    public TextView durationView;
    private MessageEntry message;
    private String hid;
    public CallLogItemHolder(final Activity activity, final ProfileCallLogFragment host, final CallLogAdapter adapter,
                            MessageStore messageManager, final ViewGroup parent, final int type,
                             LayoutInflater inflater, final int layout) {
        super(activity, host, adapter, messageManager, parent, type, inflater, layout);
        this.iconView = (ImageView) this.itemView.findViewById(R.id.mh);
        this.descriptionView = (TextView) this.itemView.findViewById(R.id.mi);
        this.durationView = (TextView) this.itemView.findViewById(R.id.mf);
    }

    @Override
    public void bind(final CallLogItem item, final int index) {
        if (item == null) {
            return;
        }
        bindItem(item);
    }

    private void bindItem(CallLogItem item) {
        if (item == null) {
            return;
        }
        // message and hid are overwritten on every bind because deleteRecord reads them later and
        // they must match the row currently on screen.
        this.message = item.message;
        this.hid = item.hid;
        if (DebugFlags.enabled) {
            final String description = item.toString();
            FileLogger.info("profile call log cell bind item = " + description);
        }
        // The default color is set on every bind because type 4 switches to another color, and a
        // recycled view would otherwise keep it.
        descriptionView.setTextColor(activity.getResources().getColor(R.color.eu));
        // Types 1 and 3 show a duration while 2 and 4 hide it; any other value leaves the icon,
        // texts and duration from the row's previous bind.
        switch (item.type) {
            case 1:
                bindCallLog(R.drawable.au_, R.string.b6, item, true);
                break;
            case 2:
                bindCallLog(R.drawable.au9, R.string.b8, item, false);
                break;
            case 3:
                bindCallLog(R.drawable.atw, R.string.b7, item, true);
                break;
            case 4:
                descriptionView.setTextColor(activity.getResources().getColor(R.color.gh));
                bindCallLog(R.drawable.aui, R.string.b5, item, false);
                break;
            default:
                break;
        }
        itemView.setOnLongClickListener(this);
    }

    private void bindCallLog(int icon, int string, final CallLogItem item, final boolean showTime) {
        Drawable iconDrawable = AppContext.getContext().getResources().getDrawable(icon);
        this.iconView.setImageDrawable(iconDrawable);
        String description = AppContext.getContext().getString(string) +
                ", " + FormatUtils.formatTimeWithDate(activity, item.time, true);
        this.descriptionView.setText(description);

        // The duration is hidden with INVISIBLE rather than GONE, so the row keeps the same layout
        // space for every call type.
        if (showTime) {
            this.durationView.setVisibility(View.VISIBLE);
            String duration = FormatUtils.formatDuration(AppContext.getContext(), item.duration);
            this.durationView.setText(duration);
        } else {
            this.durationView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        showActionMenu(activity, ChatCellView.MessageAction.DELETE_ONLY);
        return true;
    }

    private Dialog showActionMenu(Context context, ChatCellView.MessageAction... actions) {
        // The actions become menu labels in the given order, so a clicked position maps back to
        // its action through actionList.
        final List<ChatCellView.MessageAction> actionList = new ArrayList<ChatCellView.MessageAction>();
        for (ChatCellView.MessageAction action : actions) {
            actionList.add(action);
        }
        final ListDialog alarmMenu = new ListDialog(context);
        final List<String> items = new ArrayList<String>();
        for (ChatCellView.MessageAction action : actionList) {
            items.add(AppContext.getContext().getString(action.getTextRes()));
        }
        alarmMenu.setItems(items);
        alarmMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The delete runs off the main thread; the reload in deleteRecord starts its own
                // background read and posts the new list back to the main thread.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Action id 12 removes the call log entry
                        if (actionList.get(position).getActionId() == 12) {
                            deleteRecord();
                        }
                    }
                });
            }
        });
        alarmMenu.show();
        return alarmMenu;
    }

    /**
     * Does nothing when this holder got no store or has not bound a message. Otherwise it deletes
     * by the bound hid and message uuid, then reloads the entire list.
     */
    public void deleteRecord() {
        if (messageManager != null && message != null) {
            messageManager.deleteCallLogEntry(hid, message.uuid);
            adapter.loadCallLogs();
        }
    }
}
