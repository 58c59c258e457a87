/*
 * Pairs one red packet slice with its list position.
 */
package ai.evroza.videochat;

public class TransferItem {

    public YeeWalletApi.RedPacketSlice info;
    public int position;

    public TransferItem(int position) {
        this.position = position;
    }
}
