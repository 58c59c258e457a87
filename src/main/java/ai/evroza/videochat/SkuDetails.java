package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the store, from its details JSON.
 */
public class SkuDetails {
    private final String itemType;
    private final String sku;
    private final String title;
    private final String price;

    public SkuDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        title = o.optString("title");
        price = o.optString("price");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
