/*
 * Wraps the app's main WebView: it sets the view up, exposes Java bridge objects to the page's
 * JavaScript and sends JavaScript calls back to the page through a queue. Construction runs init,
 * which stores the start URL, subscribes to incoming SMS, installs the WebView and Chrome clients,
 * applies settings and registers the bridge objects under names such as Android and Billing.
 * Java-side calls go through PostToWebView into AndroidToWebInterface's queue. They run only once
 * the bridge is active and the page has reported full progress, so anything posted earlier waits.
 * The host activity must be a MainActivity, and it forwards activity results, permission results,
 * resume and destroy here.
 */
package ir.syrodor.bifilter.PWA;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ir.syrodor.bifilter.MainActivity;
import ir.syrodor.bifilter.base.SMSReceiver;
import ir.syrodor.bifilter.base.SMSSubscriber;
import ir.syrodor.bifilter.debugTools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PWA {
    String TAG = "PWA";
    private WebView mainFrame;
    private String biUrl;
    private WebAppInterface webInterface = null;
    private billingInterface billing = null;
    public AndroidToWebInterface toWeb = null;
    private Context mContext;
    private bazarInterface bazar;
    private myketInterface myket;
    private tseInterface tse;
    private trackerInterface tracker;
    private MainActivity parentActivity;
    private onLoadCompleted callback;
    private String SMS_PERM_TAG = "sms permission";
    /**
     * Request code passed to requestPermissions for READ_SMS; handlePermission matches it in its
     * switch.
     */
    static final int READ_SMS = 150;
    // five-digit verification code inside an incoming SMS
    public Pattern p = Pattern.compile("(|^)\\d{5}");
    /**
     * Set when Chrome progress first reaches 100 and never reset. Together with the active flag it
     * gates draining of the JavaScript queue.
     */
    private boolean pageLoaded = false;

    /**
     * Both constructors cast the WebView's context to MainActivity, so the WebView must be created
     * with that activity as its context.
     */
    public PWA(WebView wb, onLoadCompleted cb) {
        mainFrame = wb;
        mContext = mainFrame.getContext();
        parentActivity = (MainActivity) mContext;
        callback = cb;
        init();
    }

    /**
     * Same setup as the other constructor, but with a load callback that does nothing.
     */
    public PWA(WebView wb) {
        mainFrame = wb;
        mContext = mainFrame.getContext();
        parentActivity = (MainActivity) mContext;
        callback = new onLoadCompleted() {
            @Override
            public void run() {

            }
        };
        init();
    }


    private void initURL() {
        biUrl = "https://bifilter.ir";

    }


    private void regSmsVerification() {
        SMSReceiver.subscribe(smsReciever);
    }

    private void unregSmsVerification() {
        SMSReceiver.unsubscribe(smsReciever);
    }



    private void init() {


        initURL();
        // The SMS subscription made here stays in place until destroy unsubscribes it.
        regSmsVerification();

        // setWebViewClient and setWebChromeClient come before regInterfaces, and regInterfaces
        // comes after the settings. The bridge objects read mainFrame through getWebView, so it
        // must already be assigned.
        mainFrame.setWebViewClient(getClient());
        mainFrame.setWebChromeClient(getChromClient());
        webViewSetting();
        regInterfaces();


    }

    private void webViewSetting() {
        mainFrame.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript must be enabled both for the bridge objects and for the javascript: URLs that
        // AndroidToWebInterface loads.
        mainFrame.getSettings().setJavaScriptEnabled(true);
        mainFrame.getSettings().setDomStorageEnabled(true);
        mainFrame.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mainFrame.getSettings().setUseWideViewPort(true);
        mainFrame.getSettings().setSavePassword(true);
        mainFrame.getSettings().setSaveFormData(true);
        mainFrame.getSettings().setEnableSmoothTransition(true);
        mainFrame.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mainFrame.getSettings().setSupportZoom(true);
        mainFrame.getSettings().setBuiltInZoomControls(false);
        mainFrame.getSettings().setDisplayZoomControls(false);
        mainFrame.setVerticalScrollBarEnabled(false);
        mainFrame.setHorizontalScrollBarEnabled(false);

    }


    /**
     * Asks the page to pass its current address back to WebAppInterface.onUrlChange, which checks
     * it for #login. Like any other call, this one goes through the queue.
     */
    private void registerUrlChangeListener() {
        PostToWebView("window.Android.onUrlChange(window.location.href);");
    }



    private WebChromeClient getChromClient() {
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // 100 marks a full load. This is the first point at which postFromQueue can drain
                // anything queued during loading.
                if (newProgress == 100) {
                    pageLoaded = true;
                    Log.wtf(TAG, "load completed");
                    postFromQueue();
                }
                Log.d("chrome client", String.valueOf(newProgress));
            }
        };
    }

    private void testInterfaces() {

    }

    private WebViewClient getClient() {
        return new WebViewClient(){
           // Shows the frame, runs the caller's load callback, then queues the URL report. The
           // report is executed only once the queue gate is open.
           public void onPageFinished(WebView v,String s){
               mainFrame.setVisibility(View.VISIBLE);
               callback.run();
               registerUrlChangeListener();
               testInterfaces();
           }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // Every SSL error cancels the request, so a page with a rejected certificate is
                // not loaded.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d("webview error",error.getDescription().toString());
                debugTools.consoleLog(error.getDescription().toString());
            }

        };
    }


    /**
     * Each object becomes window.<name> in the page's JavaScript. The Firebase bridge is created
     * inline and is not kept in a field.
     */
    private void regInterfaces() {
        webInterface = new WebAppInterface(this);
        billing = new billingInterface(this);
        bazar = new bazarInterface(mContext);
        myket = new myketInterface(mContext);
        toWeb =new AndroidToWebInterface(this);
        tse = new tseInterface(this);
        tracker = new trackerInterface(this);


        mainFrame.addJavascriptInterface(webInterface, "Android");
        mainFrame.addJavascriptInterface(bazar, "Bazar");
        mainFrame.addJavascriptInterface(myket, "Myket");
        mainFrame.addJavascriptInterface(billing, "Billing");
        mainFrame.addJavascriptInterface(tse, "Tsetmc");
        mainFrame.addJavascriptInterface(tracker, "Tracker");
        mainFrame.addJavascriptInterface(new fireBaseInterface(mContext), "Firebase");

    }


    public void loadwebview() {
        mainFrame.loadUrl(biUrl);
    }

    public void reload(String url) {
        mainFrame.loadUrl(url);
    }

    /**
     * Returns early when called before regInterfaces has created webInterface. Turning the flag on
     * also flushes any calls queued while inactive.
     */
    public void setActive(boolean status) {

        if (webInterface == null) {
            return;
        }
        webInterface.isActive_ = status;
        if (status) {
            postFromQueue();
        }
    }

    public boolean getActive(){
        return webInterface.isActive_;
    }
    /**
     * Deactivates first, so no further queued calls are drained. Then it stops SMS handling and
     * disposes the billing helper.
     */
    public void destroy() {
        setActive(false);
        unregSmsVerification();
        billing.destory();
    }

    /**
     * Returns true only when the billing helper exists and reports that it consumed the result,
     * for example for its purchase request code. Any other case returns false, leaving the
     * activity to handle the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        if (billing.mHelper != null) {
            if (billing.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true for the three request codes this class knows and false otherwise. Both storage
     * codes resume the pending share through share_img, which uses the image and caption saved in
     * WebAppInterface before the request.
     */
    public boolean handlePermission(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case WebAppInterface.WRITE_PERMISSION_Shot:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    webInterface.share_img();
                } else {
                    Toast.makeText(mContext, "\u062f\u0633\u062a\u0631\u0633\u06cc \u0644\u0627\u0632\u0645 \u0628\u0631\u0627\u06cc \u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_SHORT).show();
                }
                return true;

            case WebAppInterface.WRITE_PERMISSION_Base64:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    webInterface.share_img();
                } else {
                    Toast.makeText(mContext, "\u062f\u0633\u062a\u0631\u0633\u06cc \u0644\u0627\u0632\u0645 \u0628\u0631\u0627\u06cc \u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_SHORT).show();
                }
                return true;
            case READ_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(SMS_PERM_TAG, "grant");
                } else {
                    Log.d(SMS_PERM_TAG, "not permitted");
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * setActive(true) already drains the queue when the page is loaded, so the second
     * postFromQueue only repeats the same gated check.
     */
    public void onResume() {
        setActive(true);
        postFromQueue();
    }

    public WebView getWebView() {
        return mainFrame;
    }

    /**
     * The code is inserted without quotes, so "48213" becomes the call verifyCode(48213); in the
     * page.
     */
    public void verifyCode(String code) {
        PostToWebView("verifyCode(" + code + ");");
    }

    public void PostToWebView(String func) {
        // Draining is attempted only when the queue accepts the task.
        if (toWeb.addTask(func)) {
            postFromQueue();
        }
    }

    private void postFromQueue() {
        // Both conditions must hold; otherwise tasks stay queued until onProgressChanged,
        // setActive(true) or onResume tries again.
        if(getActive() & pageLoaded) {
            toWeb.postFromQueue();
        }
    }

    /**
     * Wraps each argument in double quotes. For example, name "f" with args "a","b" gives f("a" ,
     * "b" );. Quotes inside an argument are not escaped here, so callers escape them first, as the
     * inventory update does.
     */
    public void PostToWebView(String name, String... args) {
        PostToWebView(name + "(\"" + TextUtils.join("\" , \"", args) + "\" );");
    }


    /**
     * Requests READ_SMS only when it is not granted and no rationale should be shown. When a
     * rationale is due, nothing is requested or shown.
     */
    public void checkSMSPermision() {

        int permissionCheck = mContext.checkSelfPermission(Manifest.permission.READ_SMS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!parentActivity.shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {

                parentActivity.requestPermissions(new String[]{Manifest.permission.READ_SMS}, READ_SMS);
            }
        } else {
            Log.d(SMS_PERM_TAG, "PERMISSION_GRANTED");

        }
    }

/**
 * Receives each SMS delivered to SMSReceiver subscribers while this PWA is alive.
 */
private SMSSubscriber smsReciever = new SMSSubscriber() {
    @Override
    public void onRecieve(String sms) {
        Matcher regexMatcher = p.matcher(sms);
        // find() takes the first run of five digits anywhere in the text. For example, "Your code:
        // 48213" yields 48213, which is then posted to the page. Text without such a run is only
        // logged.
        if (regexMatcher.find()) {
            String code = regexMatcher.group(0);
            Log.wtf(TAG, "code: " + code);
            verifyCode(code);
        } else {
            Log.wtf(TAG, "code: " + "not found");
        }
    }
};




}
