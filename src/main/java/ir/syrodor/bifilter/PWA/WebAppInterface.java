/*
 * Bridge object registered as window.Android. Its @JavascriptInterface methods let the page read
 * device and app details, open links, share text or images, post notifications and trigger the SMS
 * permission check. PWA owns it, writes isActive_ through setActive and calls share_img again when
 * a storage permission request finishes. Sharing an image takes two steps: do_share_shot or
 * do_share_base64 stores the bitmap and caption in fields, then share_img sends them either at
 * once or after the permission result. Bridge calls arrive off the UI thread, so enableZoom and
 * share_img move their work onto it with runOnUiThread.
 */
package ir.syrodor.bifilter.PWA;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import ir.syrodor.bifilter.MainActivity;
import ir.syrodor.bifilter.R;

import java.io.ByteArrayOutputStream;

public class WebAppInterface {
    String TAG="WebAppInterface";
    Context mContext;
    /**
     * Shared active flag. PWA.setActive writes it, isActive returns it to JavaScript, and
     * PWA.getActive reads it to gate the call queue.
     */
    boolean isActive_ = true;
    private PWA pwa;
    private WebView webview;
    /**
     * Holds the pending image between a do_share_* call and share_img, which may run later from
     * PWA.handlePermission. A new share request overwrites it.
     */
    Bitmap img;
    /**
     * Request codes handed to requestPermissions; PWA.handlePermission switches on them to resume
     * the share.
     */
    static final int WRITE_PERMISSION_Shot = 110;
    static final int WRITE_PERMISSION_Base64 = 120;

    public WebAppInterface(PWA parent) {
        pwa = parent;
        webview = pwa.getWebView();
        mContext = webview.getContext();
    }
    /**
     * Inserts the bitmap into the MediaStore images collection titled "bifilter" and turns the
     * returned content string into a Uri for the share intent.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "bifilter", null);
        return Uri.parse(path);
    }

    @JavascriptInterface
    public Boolean setNotiService(Boolean enable, String set) {
        return true;
    }


    @JavascriptInterface
    public boolean isActive() {
        return isActive_;
    }

    @JavascriptInterface
    public void openLink(String link) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));
        mContext.startActivity(i);
    }

    @JavascriptInterface
    public int getAndroidSDK(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * Both version getters return fixed values rather than reading the package info.
     */
    @JavascriptInterface
    public String getAppVersionName() {
        return "1.2.22";
    }

    @JavascriptInterface
    public int getAppVersionCode() {
        return 62;
    }

    @JavascriptInterface
    public String getId() {

        // Returns the device's ANDROID_ID from secure settings.
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @JavascriptInterface
    public void enableZoom(boolean status) {
        Activity activity = ((Activity) mContext);
        // WebView settings are changed on the UI thread, because this bridge method is called on
        // another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.getSettings().setBuiltInZoomControls(status);
            }
        });
    }

    @JavascriptInterface
    public void do_share_txt(String txt) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
        Intent shareIntent = Intent.createChooser(sendIntent, "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc");
        mContext.startActivity(shareIntent);
    }

    public Bitmap shot() {
        webview.setDrawingCacheEnabled(true);
        // createBitmap copies the drawing cache, so the returned bitmap stays valid after the
        // cache is disabled.
        Bitmap bitmap = Bitmap.createBitmap(webview.getDrawingCache());
        webview.setDrawingCacheEnabled(false);
        return bitmap;
    }
    String caption="";
    @JavascriptInterface
    public void do_share_shot(String cap) {
        caption=cap;
        // The screenshot is taken before the permission check, so it is ready if sharing resumes
        // from the permission result.
        img = shot();

        // Three outcomes: permission granted shares at once; no rationale needed requests the
        // permission with code 110; otherwise only a toast is shown and nothing is shared.
        if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (!((Activity) mContext).shouldShowRequestPermissionRationale( Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION_Shot);
            } else {
                ((Activity) mContext).runOnUiThread(() -> Toast.makeText(mContext, "\u062f\u0633\u062a\u0631\u0633\u06cc \u0644\u0627\u0632\u0645 \u0628\u0631\u0627\u06cc \u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_SHORT).show());
            }
        } else {
            share_img();
        }

    }

    @JavascriptInterface
    public void do_share_base64(String b64,String cap) {
        caption = cap;
        // Decodes standard Base64 image data into the pending bitmap. It then follows the same
        // permission steps as do_share_shot, using request code 120.
        byte[] decodedString = Base64.decode(b64, Base64.DEFAULT);
        img = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (!((Activity) mContext).shouldShowRequestPermissionRationale( Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION_Base64);
            } else {
                ((Activity) mContext).runOnUiThread(() -> Toast.makeText(mContext, "\u062f\u0633\u062a\u0631\u0633\u06cc \u0644\u0627\u0632\u0645 \u0628\u0631\u0627\u06cc \u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_SHORT).show());
            }
        } else {
            share_img();
        }

    }

    /**
     * Sends the stored img and caption through a chooser. It runs on the UI thread because it may
     * be reached from a bridge call.
     */
    public void share_img() {
        Activity activity = ((Activity) mContext);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                Intent shareIntent = new Intent();

                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, getImageUri(mContext, img));
                shareIntent.putExtra(Intent.EXTRA_TEXT, caption);
                Intent chooser = Intent.createChooser(shareIntent, "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc");
                mContext.startActivity(chooser);

            }
        });
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void do_notify(String title, String text, String url) {
        // Builds a notification whose tap reopens MainActivity through its launcher action,
        // carrying the given url as the "url" extra.
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.putExtra("url", url);
        int flag=PendingIntent.FLAG_UPDATE_CURRENT;
        // Above API 30, a PendingIntent must state its mutability, so FLAG_MUTABLE is added to
        // FLAG_UPDATE_CURRENT.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.R) {
            flag=PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        // Using the current time, cast to int, as the request code gives each notification its own
        // PendingIntent, so a later url does not overwrite an earlier one.
        PendingIntent intent = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), notificationIntent,flag);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder builder = new Notification.Builder(mContext)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.logo)
                .setContentIntent(intent)
                .setSound(sound)
                .setAutoCancel(true);


        // From API 26, a notification needs a channel. The same channel id is created again on
        // each call and then set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("BIFNofitication", "\u067e\u06cc\u0627\u0645 \u0647\u0627\u06cc \u0641\u06cc\u0644\u062a\u0631 \u0647\u0648\u0634\u0645\u0646\u062f \u0628\u0648\u0631\u0633", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("BIFNofitication");
        }


        // A fixed id of 0 means each new notification replaces the one shown before.
        notificationManager.notify(0, builder.build());

    }


    @JavascriptInterface
    public void onUrlChange(String url) {
        if(url.contains("#login")) {
            pwa.checkSMSPermision();
        }
    }

    @JavascriptInterface
    public void checkSMSPermission(){
        pwa.checkSMSPermision();
    }
    public void gotoTabIntent(String intent){

    }
}
