/*
 * Connects to an app store's in-app billing service through its AIDL interface and turns each call
 * into an IabResult for a listener. startSetup must run first: it binds to the store that
 * stores.current() picks and, once connected, checks API 3 support; until then every service call
 * fails as IABHELPER_REMOTE_EXCEPTION. Inventory queries and consumes run on their own threads,
 * while a purchase opens the store's buy screen and finishes when the activity passes its result
 * to handleActivityResult. Purchase data is accepted only if its RSA signature verifies against
 * the public key given to the constructor.
 */
package ir.syrodor.bifilter.subscribtion.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import ir.syrodor.bifilter.subscribtion.stores;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

// client of the app store's in-app billing service (API 3); listeners are called back on the main thread
public class IabHelper {
    /**
     * Codes the billing service itself returns; IabResult treats only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /**
     * Negative codes are raised inside this class for failures that produced no usable answer from
     * the service.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    /**
     * Keys of the extras in the service's Bundles and in the buy screen's result Intent.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    /**
     * Every query, purchase and consume here uses this one item type.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Base64 X.509 public key that verifyPurchase checks store signatures against; when it is
     * empty, every purchase fails verification.
     */
    private final String mSignatureBase64;
    /**
     * Bound to the main looper whatever thread builds the helper, so results from background
     * threads are posted there.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before onServiceConnected and after a disconnect or dispose; service() turns that state
     * into a RemoteException.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the single purchase in flight; a second launchPurchaseFlow
     * overwrites both, so only the latest purchase is answered.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Holding the application context keeps no reference to a passed Activity, and binding and
        // unbinding then happen on the same context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // onServiceConnected passes the isBillingSupported code straight into the result, so setup
        // succeeds only when the service answers 0 for API 3 inapp items.
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A failed remote call becomes a setup result instead of an exception escaping
                    // the callback.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls fail through service() until the system reconnects; that
                // reconnection runs onServiceConnected, and with it the setup listener, again.
                mService = null;
            }
        };
        stores.store store = new stores().current();
        // setPackage makes the intent explicit, which bindService requires on Android 5.0 and
        // later.
        Intent intent = new Intent(store.billingAction).setPackage(store.packageName);
        // mServiceConn is kept only after a successful bind, so dispose never unbinds a connection
        // that was never bound; a failed bind answers the listener at once on the calling thread.
        if (mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = conn;
        } else {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void dispose() {
        // A repeated dispose finds mServiceConn null and does not unbind twice.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * All service calls go through here, so a missing connection surfaces as a RemoteException
     * that each caller maps to IABHELPER_REMOTE_EXCEPTION.
     */
    private IInAppBillingService service() throws RemoteException {
        if (mService == null) throw new RemoteException("Billing service not connected");
        return mService;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // getPurchases and getSkuDetails block on the remote service, so they run off the calling
        // thread; inv reaches the listener even on failure, possibly partly filled.
        new Thread(() -> {
            Inventory inv = new Inventory();
            IabResult result;
            try {
                result = queryInventory(inv);
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            IabResult finalResult = result;
            mHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inv));
        }).start();
    }

    /**
     * Pages through owned items: each getPurchases call returns one batch and a continuation
     * token, and the loop repeats until the token is null or empty. It then asks for details of
     * the owned SKUs only and skips that call when nothing is owned, so an empty inventory still
     * reports success.
     */
    private IabResult queryInventory(Inventory inv) throws RemoteException, JSONException {
        String token = null;
        do {
            Bundle owned = service().getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying owned items");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are parallel, with entry i of one belonging to entry i
            // of the other.
            for (int i = 0; i < data.size(); i++) {
                // A purchase that fails verification is only logged, so it is missing from the
                // inventory as if it had never been bought.
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed: " + data.get(i));
                }
            }
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(token));

        ArrayList<String> skus = new ArrayList<>();
        // Purchases are keyed by SKU, so each SKU appears once in the details query.
        for (Purchase p : inv.getAllPurchases()) skus.add(p.getSku());
        if (!skus.isEmpty()) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = service().getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = details.getInt(RESPONSE_CODE);
            // On this failure the purchases stay in inv, but no SKU details are added.
            if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying prices of items");
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
    }

    /**
     * Returns once the buy screen is started, and the outcome comes later through
     * handleActivityResult with the same requestCode. A failure before that point is posted to the
     * listener with a null purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IabResult result;
        try {
            Bundle buy = service().getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buy.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // Stored before the buy screen starts, so the activity result can be matched to
                // this listener.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent");
        }
        IabResult finalResult = result;
        mHandler.post(() -> listener.onIabPurchaseFinished(finalResult, null));
    }

    /**
     * Returns true only for the result of the pending purchase, and clears the listener so a
     * repeated result is passed on instead. This listener is called directly on the calling
     * thread, not through mHandler. For example, RESULT_CANCELED gives code 1 whatever the data
     * holds; RESULT_OK with data lacking RESPONSE_CODE reads 0, and if the purchase JSON is also
     * missing, that 0 becomes IABHELPER_BAD_RESPONSE.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // mRequestCode starts at 0, so without the listener check an unrelated result with request
        // code 0 would be claimed.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        String json = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        int response = resultCode != Activity.RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED
                : data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
        Purchase purchase = null;
        IabResult result;
        // A non-OK code is passed on unchanged; an OK code with no purchase JSON is turned into
        // IABHELPER_BAD_RESPONSE so it never reads as success.
        if (response != BILLING_RESPONSE_RESULT_OK || json == null) {
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Purchase not completed");
        } else if (!verifyPurchase(json, signature)) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
        } else {
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * A null purchase gets ITEM_NOT_OWNED without a service call. Otherwise the service's code is
     * passed through unchanged, so the result is success only when consumePurchase returned 0.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(() -> {
            IabResult result;
            if (purchase == null) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
            } else {
                try {
                    int response = service().consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consume of " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming");
                }
            }
            IabResult finalResult = result;
            mHandler.post(() -> listener.onConsumeFinished(purchase, finalResult));
        }).start();
    }

    // a purchase counts only when the store signed it with the key the app was given
    private boolean verifyPurchase(String signedData, String signature) {
        // Checked first, so a missing key or signature yields false without any crypto work.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is decoded and parsed again on each call, and a malformed key throws into
            // the catch below.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed", e);
            return false;
        }
    }
}
