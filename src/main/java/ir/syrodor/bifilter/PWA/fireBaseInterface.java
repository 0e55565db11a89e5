/*
 * Exposes to the page as window.Firebase the messaging token held in a static field of
 * MyFirebaseMessagingService, plus topic subscription through that service.
 */
package ir.syrodor.bifilter.PWA;

import android.content.Context;
import android.webkit.JavascriptInterface;

import ir.syrodor.bifilter.base.MyFirebaseMessagingService;

public class fireBaseInterface {
    Context mContext;

    public fireBaseInterface(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public String getToken() {
        return MyFirebaseMessagingService.mytoken;
    }

    @JavascriptInterface
    public void subscribe(String topic) {
        MyFirebaseMessagingService.subscribe(topic);
    }

}
