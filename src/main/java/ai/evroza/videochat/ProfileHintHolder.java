/*
 * Card that sends the user to a friend-search screen and, when the signed-in profile has a
 * non-empty ycid, shows that ycid in a hint line. bindItem reads the profile on a worker thread
 * and posts the hint's visibility and text to the main thread. A tap on the card or on its button
 * opens SearchFriendsFragment.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class ProfileHintHolder extends BaseCardHolder<CardModelType2,ChatHost> implements View.OnClickListener {

    private CardView cardView;
    private TextView hintText;
    private Button actionButton;

    public ProfileHintHolder(Context context,
                             ChatHost host,
                             ViewGroup parent,
                             LayoutInflater inflater,
                             int layoutId) {
        super(context, host, parent, inflater, layoutId);
        cardView = (CardView) itemView.findViewById(R.id.ahk);
        // The card and the button share one listener, and onClick does not check which view was
        // tapped, so either one opens the search screen.
        cardView.setOnClickListener(this);
        hintText = (TextView) itemView.findViewById(R.id.b51);
        actionButton = (Button) itemView.findViewById(R.id.kh);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void bindItem(CardModelType2 item, int position) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserProfileManager manager = UserDataManager.getAccountManager();
                // show ends true only when the account manager exists and the ycid is non-empty.
                // For example, a null profile leaves ycid as "", so the hint is hidden.
                boolean show = true;
                String ycid = "";
                if (null == manager) {
                    show = false;
                } else {
                    ContactEntry profile = manager.getProfile();
                    if (null != profile) {
                        ycid = profile.ycid;
                    }
                }
                show = (!TextUtils.isEmpty(ycid)) && show;
                final boolean showHint = show;
                final String ycidText = ycid;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The hint text is formatted from the app context string with the ycid;
                        // otherwise the hint is GONE and takes no space.
                        if (showHint) {
                            hintText.setVisibility(View.VISIBLE);
                            hintText.setText(AppContext.getContext().getString(R.string.sa, ycidText));
                        } else {
                            hintText.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        DalvenoContainerActivity.presentFragmentWithAnim(data.getActivity(), SearchFriendsFragment.class,
                null, 1);
    }
}
