/*
 * Holds billing query results in two maps keyed by SKU, one for product details and one for owned
 * purchases, so a second entry for the same SKU replaces the first. Lookups are public, while
 * filling the maps and listing purchases stay package-private for IabHelper and myInventory; both
 * list getters return fresh copies.
 */
package ir.syrodor.bifilter.subscribtion.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public List<String> getAllProducts() {
        return new ArrayList<>(mSkuMap.keySet());
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
