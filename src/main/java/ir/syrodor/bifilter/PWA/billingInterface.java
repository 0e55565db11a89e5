/*
 * Bridge object registered as window.Billing that connects the page to in-app billing through
 * IabHelper. The constructor starts the helper's setup and, once it succeeds, queries the
 * inventory. The inventory listener keeps the result in mInventory and pushes it to the page as
 * update_inventory. Purchase and consume calls from JavaScript launch the helper's flows with
 * request code 1001, whose activity results PWA forwards to mHelper. Each finished purchase is
 * reported by calling the page function stored in perchCallback with the caller's app_callback and
 * the purchase JSON.
 */
package ir.syrodor.bifilter.PWA;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import ir.syrodor.bifilter.MainActivity;
import ir.syrodor.bifilter.subscribtion.billing.IabHelper;
import ir.syrodor.bifilter.subscribtion.billing.IabResult;
import ir.syrodor.bifilter.subscribtion.billing.Inventory;
import ir.syrodor.bifilter.subscribtion.billing.Purchase;
import ir.syrodor.bifilter.subscribtion.billing.myInventory;
import ir.syrodor.bifilter.subscribtion.packages;
import ir.syrodor.bifilter.subscribtion.stores;

import org.json.JSONException;

public class billingInterface {

    private Inventory mInventory;
    private PWA pwa;
    Context mContext;
    public IabHelper mHelper;
    private WebView webview;
    private String base64EncodedPublicKey;

    /**
     * Name of the page function that receives purchase results. The three-argument purchase,
     * consume_and_purchase and regPurchCallback set it, and the two-argument purchase reuses the
     * last value.
     */
    String perchCallback;


    public billingInterface(PWA Parent) {
        pwa = Parent;
        webview = pwa.getWebView();
        mContext = webview.getContext();
        initService();
        if(base64EncodedPublicKey==""){
            return;
        }

        mHelper = new IabHelper(mContext, base64EncodedPublicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On a failed setup only a log line is written, and mInventory stays unset.
                if (!result.isSuccess()) {
                    Log.d("Billing", "Problem setting up In-app Billing: " + result);
                } else {
                    Log.d("Billing", "IAB is fully set up!");
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });

    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
                Log.d("inventory", "not recieved");
            } else {
                mInventory = inventory;
                Log.wtf("product list", inventory.getAllProducts().toString());
                myInventory inv = new myInventory(mInventory);
                // Double quotes are escaped so the JSON fits inside the quoted argument
                // PostToWebView builds. For example, {"a":1} becomes update_inventory("{\"a\":1}"
                // );.
                pwa.PostToWebView("update_inventory", inv.getAllPurchasesJson().toString().replace("\"", "\\\""));


            }

        }
    };

    @JavascriptInterface
    public String getStore() {
        return new stores().toJson();
    }

    @JavascriptInterface
    public String getPackages() {

        return new packages("").toJson();
    }

    @JavascriptInterface
    public String getPackages(String type) {
        return new packages(type).toJson();
    }


    @JavascriptInterface
    public void purchase(String sku, String app_callback, String purchcallback) {
        perchCallback = purchcallback;
        mHelper.launchPurchaseFlow((MainActivity) mContext, sku, 1001, getfinishListener(app_callback));
    }
    /**
     * Relies on mInventory from the inventory query. An owned plan is consumed first and bought
     * again only if consuming succeeds; on failure the page gets no callback.
     */
    @JavascriptInterface
    public void consume_and_purchase(String plan, String app_callback, String purchcallback) {
        perchCallback = purchcallback;

        if (mInventory.hasPurchase(plan)) {
            mHelper.consumeAsync(mInventory.getPurchase(plan), new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.wtf("billing interface", result.getMessage());
                    Log.wtf("has plan", String.valueOf(mInventory.hasPurchase(plan)));
                    if (result.isSuccess()) {
                        mHelper.launchPurchaseFlow((MainActivity) mContext, plan, 1001, getfinishListener(app_callback));
                    } else {
                        Log.wtf("consume failed", plan);
                    }
                }
            });
        } else {
            mHelper.launchPurchaseFlow((MainActivity) mContext, plan, 1001, getfinishListener(app_callback));
        }
    }


 /**
  * Uses whatever perchCallback was registered earlier, because this variant does not set one.
  */
 @JavascriptInterface
    public void purchase(String sku, String app_callback) {


        mHelper.launchPurchaseFlow((MainActivity) mContext, sku, 1001, getfinishListener(app_callback));
    }



    /**
     * Both success and failure go to purchCallback_call, so the page tells them apart from the
     * JSON it receives.
     */
    public IabHelper.OnIabPurchaseFinishedListener getfinishListener(String app_callback) {
        return new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    Log.d("", "Error purchasing: " + result);
                    purchCallback_call(purchase, app_callback);

                    return;
                } else {
                    purchCallback_call(purchase, app_callback);
                }
            }
        };
    }

    @JavascriptInterface
    public void regPurchCallback(String cb) {
        perchCallback = cb;
    }

    @JavascriptInterface
    public void purchCallback_call_test(String app_callback) throws JSONException {

        // Builds a fixed Purchase and runs it through the normal callback path.
        Purchase p = new Purchase("aa", "{mOrderId:'528'}", "123");
        purchCallback_call(p, app_callback);
    }

    @JavascriptInterface
    public void consume(String sku) {
        // Relies on mInventory being loaded. The finish listener takes no action on either result.
        mHelper.consumeAsync(mInventory.getPurchase(sku), mConsumeFinishedListener);
    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
            } else {

            }

        }
    };


    /**
     * For example, perchCallback "onBuy", app_callback "'gold'" and purchase JSON {...} give
     * onBuy('gold',{...}). app_callback is inserted raw as JavaScript. If reading the JSON throws,
     * for example on a null purchase, {} is sent.
     */
    public void purchCallback_call(Purchase p, String app_callback) {
        String json = "{}";
        try {
            json = p.getOriginalJson();
            Log.d("purchase obj", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String purchCallback_body = perchCallback + "(" + app_callback + "," + json + ")";
        Log.d("purchase callback", purchCallback_body);
        pwa.PostToWebView(purchCallback_body);
    }


    @JavascriptInterface
    public String getInventory() {
        // Gson serialises the inventory object's fields; before the inventory arrives this yields
        // "null".
        Gson gson = new Gson();
        return gson.toJson(mInventory);
    }

    private void initService() {

    }

    public void destory() {
        // Clearing mHelper makes PWA.handleActivityResult return false afterwards.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    public void getActivePlan(){

    }
}
