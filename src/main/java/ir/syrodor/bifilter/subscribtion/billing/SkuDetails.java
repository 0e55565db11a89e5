/*
 * Reads product id, price and title from one details JSON and keeps the raw text; missing fields
 * become empty strings, and getSku gives the key Inventory files it under.
 */
package ir.syrodor.bifilter.subscribtion.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String mItemType, mSku, mPrice, mTitle, mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
    }

    public String getSku() {
        return mSku;
    }
}
