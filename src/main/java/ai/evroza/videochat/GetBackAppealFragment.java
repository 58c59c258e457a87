/*
 * Shows a fixed appeal page in the pager; its one control is the top bar's left view, which goes
 * through finishPager to the account-recovery page rather than simply closing this page.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.cmp.PageTopBar;

public class GetBackAppealFragment extends BaseFragmentPage {

    /**
     * Returns the key that other pages pass to startPager to open this page; getPagerTag returns
     * the same value, so the two cannot drift apart.
     */
    public static String getTipHeight() {
        return "get_back_appeal";
    }

    @Override
    protected String getPagerTag() {
        return getTipHeight();
    }

    @Override
    public String getPagerTitle() {
        return "loginGetBByAppeal";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.get_back_appeal, null);
        ((PageTopBar) contentView.findViewById(R.id.get_back_appeal_bar)).setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPager();
            }
        });
        return contentView;
    }

    @Override
    public void finishPager() {
        startPager(AccountRecoverFragment.getTipHeight(), getPagerTag(), 1);
    }
}
