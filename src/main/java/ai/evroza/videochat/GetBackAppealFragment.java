package ai.evroza.videochat;

/**
 * Back always leads to AccountRecoverFragment, whatever the tracker source.
 */
public class GetBackAppealFragment extends BaseFragmentPage {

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
    public void finishPager() {
        startPager(AccountRecoverFragment.getTipHeight(), getPagerTag(), 1);
    }
}
