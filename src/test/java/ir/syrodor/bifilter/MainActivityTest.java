/*
 * Runs MainActivity under Robolectric, with the test's store service bound where IabHelper looks
 * for the store, and checks what reaches the page and the system: loaded URLs, view visibility,
 * JavaScript calls read back from a log tag, started intents, permission requests, toasts and
 * notifications. start waits for the billing inventory answer before a test goes on, and
 * startLoaded also plays the page-load callbacks so that queued calls are sent. Page objects are
 * fetched by the names they were registered under as JavaScript interfaces, and after each test
 * the activity is closed unless the test already destroyed it.
 */
package ir.syrodor.bifilter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebView;

import com.android.vending.billing.StoreStandIn;
import com.android.internal.telephony.GsmAlphabet;
import com.google.firebase.messaging.FirebaseMessaging;

import ir.syrodor.bifilter.PWA.WebAppInterface;
import ir.syrodor.bifilter.PWA.billingInterface;
import ir.syrodor.bifilter.PWA.fireBaseInterface;
import ir.syrodor.bifilter.base.MyFirebaseMessagingService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base64 payload the image-sharing tests pass to do_share_base64; the tests look only at the
     * intents and requests it leads to.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Billing service the tests give items to, then query directly to see what the app did.
     */
    private StoreStandIn store;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void bindStandInStore() {
        store = new StoreStandIn(app);
        // Registered before any activity starts, under the first store's package, so the billing
        // bind made during start connects to store.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.farsitel.bazaar", "billing"), store);
    }

    @After
    public void finish() {
        // Every started activity that a test left alive goes through pause, stop and destroy here,
        // so its PWA is released before the next test.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    // starts the activity and waits for the store's inventory answer to reach the main thread
    private void start(Intent intent) {
        // Clearing first means the wait below and later calls() checks see only this start's log
        // entries.
        ShadowLog.clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The first child of the content frame is the WebView that onCreate passed to
        // setContentView.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Stops waiting once a task is queued on the main looper or a "product list" log entry
        // exists, or after about five seconds, then runs the queue.
        await(() -> posted() || !ShadowLog.getLogsForTag("product list").isEmpty());
    }

    private void startLoaded() {
        start(new Intent(app, MainActivity.class));
        // The client callbacks are called by hand because no real page loads;
        // pageFinishedShowsTheViewAndProgress100SendsTheQueue shows that progress 100 is what
        // releases queued calls.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://bifilter.ir");
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        idle();
    }

    private Object page(String name) {
        // Object registered on the WebView as a JavaScript interface under that name.
        return shadowOf(webView).getJavascriptInterface(name);
    }

    private static void idle() {
        // Runs every task due on the main looper, including ones posted from background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean posted() {
        // True while the main looper still holds queued tasks.
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static void await(BooleanSupplier done) {
        // Polls every 10 ms for at most 500 rounds, about five seconds; a timeout does not fail
        // here, and the caller's assertions do the failing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000);
        }
        // Runs whatever the background work posted, so its callbacks have happened before the
        // caller asserts.
        idle();
    }

    private static List<String> calls() {
        // The JavaScript sent to the page, in order, as logged under "webview_call_func".
        return ShadowLog.getLogsForTag("webview_call_func").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private ShadowActivity shadowActivity() {
        return shadowOf(activity);
    }

    // Start and page load

    @Test
    public void startLoadsTheSiteOrTheUrlItWasGiven() {
        // Without an extra the default site loads while the view stays hidden; a second start
        // builds a new activity, and its "url" extra is loaded instead.
        start(new Intent(app, MainActivity.class));
        assertEquals("https://bifilter.ir", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        start(new Intent(app, MainActivity.class).putExtra("url", "https://bifilter.ir/#signals"));
        assertEquals("https://bifilter.ir/#signals", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageFinishedShowsTheViewAndProgress100SendsTheQueue() {
        start(new Intent(app, MainActivity.class));
        // Page finished on its own makes the view visible but sends nothing; progress 100 then
        // flushes the queued onUrlChange call, which is loaded as a javascript: URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://bifilter.ir");
        idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(calls().isEmpty());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        idle();
        assertTrue(calls().contains("window.Android.onUrlChange(window.location.href);"));
        assertEquals("javascript:window.Android.onUrlChange(window.location.href);", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void callsPostedWhilePausedGoOutInOrderOnResume() throws Exception {
        startLoaded();
        ShadowLog.clear();
        // While the activity is paused, callbacks requested from the page are held back; after
        // resume both go out in the order they were made.
        controller.pause();
        billingInterface billing = (billingInterface) page("Billing");
        billing.regPurchCallback("done");
        billing.purchCallback_call_test("1");
        billing.purchCallback_call_test("2");
        idle();
        assertTrue(calls().isEmpty());
        controller.resume();
        idle();
        assertEquals(List.of("done(1,{mOrderId:'528'})", "done(2,{mOrderId:'528'})"), calls());
    }

    // The page's Android interface

    @Test
    public void androidInterfaceAnswersThePage() {
        // Set before start so that getId has a known ANDROID_ID to return.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        startLoaded();
        // Covers the Android interface: active state, SDK and version values, device id, opening a
        // link as ACTION_VIEW, zoom, toasts, and isActive turning false after pause.
        WebAppInterface android = (WebAppInterface) page("Android");
        assertTrue(android.isActive());
        assertEquals(Build.VERSION.SDK_INT, android.getAndroidSDK());
        assertEquals("1.2.22", android.getAppVersionName());
        assertEquals(62, android.getAppVersionCode());
        assertEquals("a1b2", android.getId());
        assertTrue(android.setNotiService(true, "x"));
        android.openLink("https://example.org/a");
        Intent view = shadowActivity().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/a"), view.getData());
        android.enableZoom(true);
        // Zoom is applied on the main looper, so the setting is read only after idling.
        idle();
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        android.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        controller.pause();
        assertFalse(android.isActive());
    }

    // Sharing

    @Test
    public void shareTextOpensAChooserWithTheText() {
        // The chooser wraps a send intent that carries the text as EXTRA_TEXT.
        startLoaded();
        ((WebAppInterface) page("Android")).do_share_txt("look");
        Intent chooser = shadowActivity().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("look", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareImageAsksStorageAndSharesOnceGranted() {
        // The first image share asks for storage permission; granting it through the activity
        // completes the share with an image chooser holding the caption and a stream.
        startLoaded();
        ((WebAppInterface) page("Android")).do_share_base64(PNG, "caption");
        ShadowActivity.PermissionsRequest asked = shadowActivity().getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Intent shared = shadowActivity().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", shared.getType());
        assertEquals("caption", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(shared.getParcelableExtra(Intent.EXTRA_STREAM));
        // With the permission already held, a second share starts the chooser without a new
        // request, so the last request is still the same object.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((WebAppInterface) page("Android")).do_share_base64(PNG, "again");
        assertSame(asked, shadowActivity().getLastRequestedPermission());
        assertEquals(Intent.ACTION_CHOOSER, shadowActivity().getNextStartedActivity().getAction());
    }

    @Test
    public void shareImageRefusedTellsTheUser() {
        // A refusal shows a toast instead of a chooser, and a later share also shows a toast when
        // the system says a rationale should be shown.
        startLoaded();
        ((WebAppInterface) page("Android")).do_share_base64(PNG, "caption");
        ShadowActivity.PermissionsRequest asked = shadowActivity().getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNotEquals(Intent.ACTION_CHOOSER, shadowActivity().getNextStartedActivity().getAction());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ((WebAppInterface) page("Android")).do_share_base64(PNG, "again");
        idle();
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    // Notification

    @Test
    public void notificationTapOpensTheAppOnItsUrl() {
        // Posts a notification, then starts a new activity from the intent saved in its content
        // PendingIntent to check that a tap loads the given URL.
        startLoaded();
        ((WebAppInterface) page("Android")).do_notify("Title", "Text", "https://bifilter.ir/#news");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("BIFNofitication", notification.getChannelId());
        assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());
        start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("https://bifilter.ir/#news", shadowOf(webView).getLastLoadedUrl());
    }

    // Errors

    @Test
    public void loadErrorIsLoggedAndSslErrorCancels() {
        start(new Intent(app, MainActivity.class));
        // The request argument is null; the error object alone supplies the code and the
        // description that end up in the debugTools log.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, null, new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowLog.getLogsForTag("debugTools").get(0).msg);
        boolean[] cancelled = {false};
        // An SSL error must be cancelled rather than proceeded with; the error argument is null.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    // Login code by SMS

    // an SMS-DELIVER PDU from +989120000000 with the text in the GSM 7-bit alphabet
    private void receiveSms(String text) throws Exception {
        byte[] head = {0, 4, 12, (byte) 0x91, (byte) 0x89, 0x19, 0x02, 0, 0, 0, 0, 0, 0x62, 0x21, 0x61, 0x01, 0, 0, 0};
        // The packed text is appended after the header to form one PDU: copyOf sizes the array for
        // both parts, and arraycopy fills the tail.
        byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);
        byte[] pdu = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", SmsMessage.FORMAT_3GPP));
        // Delivery runs through the main looper, so it is idled before callers look at calls().
        idle();
    }

    @Test
    public void smsCodeGoesToThePage() throws Exception {
        // A message without a number sends nothing, and one with a code sends verifyCode with that
        // number. After destroy, the same message leaves no "PWA" log.
        startLoaded();
        ShadowLog.clear();
        receiveSms("Your bifilter code is ready");
        assertTrue(calls().isEmpty());
        receiveSms("Your bifilter code: 48213");
        assertEquals(List.of("verifyCode(48213);"), calls());
        controller.pause().stop().destroy();
        ShadowLog.clear();
        receiveSms("Your bifilter code: 48213");
        assertTrue(ShadowLog.getLogsForTag("PWA").isEmpty());
    }

    @Test
    public void loginPageAsksForSmsPermissionOnlyWhenNotGranted() {
        startLoaded();
        WebAppInterface android = (WebAppInterface) page("Android");
        // Visiting the login page asks for READ_SMS, and the grant is logged under "sms
        // permission"; once the permission is held, another visit makes no new request.
        android.onUrlChange("https://bifilter.ir/#login");
        ShadowActivity.PermissionsRequest asked = shadowActivity().getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("grant", ShadowLog.getLogsForTag("sms permission").get(0).msg);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        android.checkSMSPermission();
        android.onUrlChange("https://bifilter.ir/#login");
        assertSame(asked, shadowActivity().getLastRequestedPermission());
    }

    // Billing

    @Test
    public void setupSendsTheInventoryAndAnUnsignedPurchaseIsNotOwned() throws Exception {
        // Although the store holds bifilter_1m, both the page's inventory update and getInventory
        // come out empty, which matches the rule that only verified purchases enter the inventory.
        store.give("bifilter_1m");
        startLoaded();
        assertTrue(calls().contains("update_inventory(\"[]\" );"));
        assertEquals("{\"mSkuMap\":{},\"mPurchaseMap\":{}}", ((billingInterface) page("Billing")).getInventory());
    }

    @Test
    public void storeAndPlanLists() {
        startLoaded();
        billingInterface billing = (billingInterface) page("Billing");
        assertTrue(billing.getStore().contains("\"packageName\":\"com.farsitel.bazaar\""));
        // Counting "sku" occurrences: four plans split the text into five pieces, so the number of
        // pieces minus one gives the plan count.
        assertEquals(4, billing.getPackages().split("\"sku\"").length - 1);
        assertEquals("[{\"sku\":\"signal_1m\",\"type\":\"signal\",\"title\":\"Signals, 1 month\"}]", billing.getPackages("signal"));
    }

    @Test
    public void purchaseStartsTheBuyScreenAndItsAnswerReachesThePage() {
        startLoaded();
        ShadowLog.clear();
        billingInterface billing = (billingInterface) page("Billing");
        // 1001 is the request code the purchase flow uses here; a cancelled buy screen and an OK
        // result with purchase data but no signature both reach the page's callback with an empty
        // object.
        billing.purchase("bifilter_1m", "7", "bought");
        assertEquals(1001, shadowActivity().getLastIntentSenderRequest().requestCode);
        shadowActivity().callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        idle();
        // The two-argument call reuses the callback name from the earlier purchase, as the second
        // "bought" entry shows.
        billing.purchase("bifilter_3m", "8");
        Intent unsigned = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"bifilter_3m\",\"purchaseToken\":\"t\"}");
        shadowActivity().callOnActivityResult(1001, Activity.RESULT_OK, unsigned);
        idle();
        assertEquals(List.of("bought(7,{})", "bought(8,{})"), calls());
    }

    @Test
    public void consumeGoesNoFurtherThanThePurchaseCheck() throws Exception {
        store.give("bifilter_1m");
        startLoaded();
        billingInterface billing = (billingInterface) page("Billing");
        // After consume and consume_and_purchase the buy screen has started, and querying the
        // store directly still shows one owned purchase.
        billing.consume("bifilter_1m");
        billing.consume_and_purchase("bifilter_1m", "9", "bought");
        assertEquals(1001, shadowActivity().getLastIntentSenderRequest().requestCode);
        // Waits for the background consume answer to be posted and run before the store is
        // checked.
        await(MainActivityTest::posted);
        assertEquals(1, store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void destroyUnbindsTheStore() {
        startLoaded();
        // Destroy leaves exactly one unbound service connection recorded.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    // Push messaging

    @Test
    public void firebaseTokenAndTopicReachThePage() {
        startLoaded();
        // onNewToken stores the token in a static field, so a separately built service instance
        // can pass it to the page's getToken.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("tok-1");
        fireBaseInterface firebase = (fireBaseInterface) page("Firebase");
        assertEquals("tok-1", firebase.getToken());
        // A topic subscribed from the page is recorded by FirebaseMessaging.
        firebase.subscribe("news");
        assertTrue(FirebaseMessaging.getInstance().topics.contains("news"));
    }
}
