/*
 * Shows a web app in a single WebView and hands the work to a PWA object: onCreate builds the view
 * hidden, wraps it in PWA and loads either the "url" extra or the default page. Lifecycle
 * callbacks, activity results and permission answers then go to that same PWA instance, with
 * setActive(false) and destroy called before the framework's own pause and teardown.
 */
package ir.syrodor.bifilter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import ir.syrodor.bifilter.PWA.PWA;

public class MainActivity extends Activity {
    private PWA pwa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setVisibility(View.INVISIBLE);
        setContentView(webView);
        pwa = new PWA(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            pwa.reload(url);
        } else {
            pwa.loadwebview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pwa.onResume();
    }

    @Override
    protected void onPause() {
        pwa.setActive(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        pwa.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results the PWA does not claim fall through to the framework.
        if (!pwa.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        pwa.handlePermission(requestCode, permissions, grantResults);
    }
}
