/*
 * Shows a single search row: a resource string, two spaces, then the query text fully highlighted.
 * Tapping the row sends a click broadcast.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SearchEntryViewHolder extends BaseContactViewHolder implements View.OnClickListener {

    TextView titleView;

    public SearchEntryViewHolder(Activity activity, ViewGroup viewGroup, LayoutInflater layoutInflater, int layoutId) {
        // The null activity and stores passed to the superclass are never used here; only the
        // inflated rootView is needed.
        super(activity, null, null, null, null, null, null, viewGroup, 0, layoutInflater, layoutId);
        titleView = (TextView) rootView.findViewById(R.id.ayi);

        rootView.setOnClickListener(this);
    }

    @Override
    public void bindItem(FtsRecord item, int position) {
        String prefix = this.activity.getResources().getString(R.string.a1s) + "  ";
        // The text and keyword are the same string, so the whole query is highlighted before the
        // prefix is inserted at index 0.
        SpannableStringBuilder title = SearchTextUtils.highlightKeyword(item.msgId, item.msgId);
        title.insert(0, prefix);
        titleView.setText(title);
    }

    @Override
    public void onClick(View view) {
        BroadcastHelper.send("fts.action.CLICK_SEARCH");
    }
}
