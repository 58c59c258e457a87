/*
 * Shows a section header in the search results and remembers which section it belongs to. A click
 * announces itself and then asks for more results of that section.
 */
package ai.evroza.videochat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SearchHeaderViewHolder extends BaseContactViewHolder implements View.OnClickListener {

    int sectionType;

    public SearchHeaderViewHolder(ViewGroup viewGroup, LayoutInflater layoutInflater, int layoutId) {
        super(null, null, null, null, null, null, null, viewGroup, 0, layoutInflater, layoutId);
        rootView.setOnClickListener(this);
    }

    @Override
    public void bindItem(FtsRecord item, int position) {
        // entry.type is one of the section codes that SearchEntityConverter's to*Items methods
        // set.
        sectionType = item.entry.type;
    }

    @Override
    public void onClick(View v) {
        BroadcastHelper.send("fts.action.CLICK_HEADER");

        // CLICK_HEADER is always sent first. Only codes 1, 2, 3, 4 and 10 add a see-more
        // broadcast, so a header for type 11 sends just CLICK_HEADER.
        switch (sectionType) {
            case 1:
                BroadcastHelper.send("fts.action.SEE_MORE_CONTACT");
                break;

            case 2:
                BroadcastHelper.send("fts.action.SEE_MORE_CONV_NAME");
                break;

            case 3:
                BroadcastHelper.send("fts.action.SEE_MORE_GROUP_MEMBER");
                break;

            case 4:
                BroadcastHelper.send("fts.action.SEE_MORE_IMMSG");
                break;

            case 10:
                BroadcastHelper.send("fts.action.SEE_MORE_CALL_LOG");
                break;
        }
    }

}
