/*
 * Footer row for the notice list that reports loading state instead of showing a notice. Binding,
 * taps and long presses are all no-ops, so the base class's tap logging is skipped.
 */
package ai.evroza.videochat;

import android.view.View;
import android.widget.TextView;

import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.ui.CircularProgressView;

public class GroupNoticeLoadingHolder extends GroupNoticeHolder {

    TextView statusText;
    CircularProgressView progressView;

    public GroupNoticeLoadingHolder(View itemView) {
        super(itemView);
        statusText = (TextView) itemView.findViewById(R.id.a_0);
        progressView = (CircularProgressView) itemView.findViewById(R.id.amd);
    }

    /**
     * Status 1 shows the spinner with its text, 2 hides it with another text, and 3 hides it and
     * shows text only when itemCount exceeds GroupNoticeManager.pageSize. If pageSize were 20, 20
     * items would leave the text empty and 21 would show it. Other values change nothing.
     */
    public void updateStatus(int status, int itemCount) {
        switch (status) {
            case 1:
                progressView.setVisibility(View.VISIBLE);
                statusText.setText(R.string.ap8);
                break;
            case 2:
                progressView.setVisibility(View.GONE);
                statusText.setText(R.string.a2v);
                break;
            case 3:
                progressView.setVisibility(View.GONE);
                if (itemCount > GroupNoticeManager.pageSize) {
                    statusText.setText(R.string.a3l);
                } else {
                    statusText.setText("");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void bind(GroupNoticeEntry entry) {

    }

    @Override
    void onItemClick2(View view) {

    }

    @Override
    void onItemLongClick(View view) {

    }
}
