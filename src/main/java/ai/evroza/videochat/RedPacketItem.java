/*
 * Plain data for one red packet list row. viewType is fixed at construction, and the holders read
 * coin, amount, packageType, time, message, sender and iconUrl.
 */
package ai.evroza.videochat;

import java.math.BigInteger;

public class RedPacketItem {

    public int index;
    public String message;
    public String coin;
    public BigInteger amount;
    public int count;
    public int status;
    public String packageType;
    public long time;
    public String sender;
    public String packageId;
    public int viewType;
    public String iconUrl;

    public RedPacketItem(int viewType) {
        this.viewType = viewType;
    }
}
