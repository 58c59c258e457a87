/*
 * Maps sticker product ids to SKU names and answers ownership and title questions from the
 * Inventory passed to setInventory; without an inventory, nothing is owned and titles use a
 * default string.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.ArrayList;

public class StickerCatalog {
    private Inventory inventory;
    private ArrayList<String> stickerIds = null;

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Unknown ids give an empty name. Debug builds also accept the first pair of ids, and the
     * second pair is checked in every build.
     */
    public String resolveStickerName(String productId) {
        String productName = "";
        if (DebugFlags.DEBUG) {
            if ("MTAwMGk3".equals(productId)) {
                productName = "sticker_funnycats";
            } else if ("MTAwMGk0".equals(productId)) {
                productName = "sticker_cutedogs";
            } 
        } if ("MjAwMGxm".equals(productId)) {
            productName = "sticker_funnycats";
        } else if ("MjAwMGxW".equals(productId)) {
            productName = "sticker_cutedogs";
        }
        return productName;
    }

    public String getStickerTitle(String productId) {
        String stickerName = resolveStickerName(productId);
        // The default title is used both when there is no inventory and when no details exist for
        // the resolved name.
        if (inventory == null) {
            return AppContext.get().getString(R.string.a_f);
        }
        SkuDetails purchaseDetail = inventory.getSkuDetails(stickerName);
        if (purchaseDetail == null) {
            return AppContext.get().getString(R.string.a_f);
        } else {
            return purchaseDetail.getTitle();
        }
    }

    public boolean ownsSticker(String productId) {
        if (inventory == null) {
            return false;
        }
        String stickerName = resolveStickerName(productId);
        if (TextUtils.isEmpty(stickerName)) {
            return false;
        } else {
            return inventory.getPurchase(stickerName) != null;
        }
    }

    /**
     * Built on the first call, and the same list is returned every time, so a caller's changes
     * persist for later calls.
     */
    public ArrayList<String> getStickerIds() {
        if (stickerIds == null) {
            stickerIds = new ArrayList<String>();
            stickerIds.add("sticker_funnycats");
            stickerIds.add("sticker_cutedogs");
        }
        return stickerIds;
    }
}
