/*
 * Parses one purchase's JSON into order id, SKU (the productId field), purchase time and token,
 * and keeps the raw JSON and signature. The opt getters give an empty string or 0 for missing
 * fields, so JSONException comes from text that is not a JSON object rather than from absent
 * fields.
 */
package ir.syrodor.bifilter.subscribtion.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String mItemType, mOrderId, mSku, mToken, mOriginalJson, mSignature;
    long mPurchaseTime;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
