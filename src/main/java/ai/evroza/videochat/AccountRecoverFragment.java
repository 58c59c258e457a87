/*
 * Offers a choice among three account recovery pages, opened from one screen. Each of three
 * clickable views opens its page through startPager, with this page's tag as the origin and mode
 * 2. The top bar's left button calls finishPager, which goes to the phone login page with mode 1
 * rather than just closing.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.cmp.PageTopBar;

public class AccountRecoverFragment extends AuthBaseFragment implements View.OnClickListener {
    /**
     * The same tag is returned by getPagerTag, so the tag other pages use to open this one matches
     * the origin this page passes when it leaves.
     */
    public static String getTipHeight() {
        return "get_back_account";
    }

    @Override
    public String getPagerTitle() {
        return "loginGetBA";
    }

    @Override
    protected String getPagerTag() {
        return getTipHeight();
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, so root layout params are dropped; the lint
        // suppression covers that.
        View contentView = inflater.inflate(R.layout.jd, null);

        PageTopBar topBar = (PageTopBar) contentView.findViewById(R.id.aw6);
        topBar.setLeftViewOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishPager();
                    }
                }
        );

        contentView.findViewById(R.id.aw4).setOnClickListener(this);
        contentView.findViewById(R.id.aw2).setOnClickListener(this);
        contentView.findViewById(R.id.aw1).setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches none of the ids, so nothing opens.
        int id = v != null ? v.getId() : -1;
        if (id == R.id.aw4) {
            startPager(GetBackPhoneFragment.getTipHeight(),
                    getPagerTag(), 2);
        } else if (id == R.id.aw2) {
            startPager(GetBackEmailFragment.getTipHeight(),
                    getPagerTag(), 2);
        } else if (id == R.id.aw1) {
            startPager(GetBackAppealFragment.getTipHeight(),
                    getPagerTag(), 2);
        }
    }

    @Override
    public void finishPager() {
        startPager(LoginPhoneFragment.getTipHeight(), getPagerTag(), 1);
    }
}
