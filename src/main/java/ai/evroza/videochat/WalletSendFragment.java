package ai.evroza.videochat;

/**
 * The "send to an address" page as UiAction names it: WalletWithdrawFragment.
 */
public class WalletSendFragment extends WalletWithdrawFragment {
}
