package ai.evroza.videochat;

/**
 * The "send to a contact" page as UiAction names it: RedPacketPickContactFragment.
 */
public class WalletTransferFragment extends RedPacketPickContactFragment {
}
