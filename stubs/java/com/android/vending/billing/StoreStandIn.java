/*
 * Serves billing calls from an in-memory map, keyed by purchase token, that only give() fills and
 * consumePurchase empties.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app store's in-app billing service (Bazar, Myket), which is not to be had here.
 * It answers unpaid: billing is supported, nothing is owned, and its buy screen brings no purchase.
 * Only a test's own call to give() makes it own a purchase, which it cannot sign.
 */
public class StoreStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> owned = new LinkedHashMap<>();

    public StoreStandIn(Context context) {
        this.context = context;
    }

    public void give(String sku) throws JSONException {
        owned.put("token-" + sku, new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku)
                .put("purchaseTime", System.currentTimeMillis()).toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\"}");
        }
        Bundle answer = new Bundle();
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buyScreen = new Intent("com.android.vending.billing.BUY").putExtra("sku", sku);
        Bundle answer = new Bundle();
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        // The type argument is ignored here, so every owned item is listed for any type, unlike
        // the real service.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        ArrayList<String> signatures = new ArrayList<>();
        // Signatures are empty, whereas the real service signs each purchase.
        for (String ignored : owned.values()) signatures.add("");
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) == null ? 8 : 0;
    }
}
