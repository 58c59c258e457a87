package ai.evroza.videochat;

import android.graphics.Bitmap;

/**
 * One row of a transaction's detail list. type picks the row's look (1 the header row with
 * amount and status; other types plain, copyable, contact, avatar or action rows).
 */
public class DetailItem {

    public final int type;
    public int viewType;
    public int rowType;
    public String title;
    public String value;
    public String content;
    public String note;
    public String name;
    public String subtitle;
    public String peerId;
    public String userId;
    public String contactId;
    public String avatarUrl;
    public Bitmap avatarBitmap;
    public Bitmap thumbBitmap;
    public Bitmap icon;
    public String amountText;
    public String statusText;
    public int statusColor;
    public int color = -1;
    public int textColor;
    public String txId;
    public String link;
    public String deepLink;
    public String linkType;
    public String linkCurrency;
    public String style;
    public boolean copyable;
    public boolean copyEnabled;
    public Integer coinLimit;

    public DetailItem(int type) {
        this.type = type;
        this.viewType = type;
    }
}
