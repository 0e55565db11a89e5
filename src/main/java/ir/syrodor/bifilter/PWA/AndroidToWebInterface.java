/*
 * Queues JavaScript snippets for PWA's WebView and runs them later. addTask only stores a string.
 * postFromQueue posts a runnable to the WebView's thread, which polls entries until the queue is
 * empty and loads each one as a javascript: URL. PWA decides when draining may start.
 */
package ir.syrodor.bifilter.PWA;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import ir.syrodor.bifilter.MainActivity;

import java.util.Queue;

public class AndroidToWebInterface {

    private Context mContext;
    private android.webkit.WebView wv;
    private PWA pwa;
    private Queue<String> queue = new wvPostQueue();
    private MainActivity mainActivity;
    public AndroidToWebInterface(PWA pwa_) {
        pwa = pwa_;
        wv = pwa.getWebView();
    }

    public boolean addTask(String txt){
        return  queue.add(txt);
    }


    public void postFromQueue(){
        wv.post(new Runnable() {
            @Override
            public void run() {
                if (queue == null) return;
                while (queue.size() > 0) {
                    String func = queue.poll();
                    Log.wtf("webview_call_func",func);
                    wv.loadUrl("javascript:" + func);
                }
            }
        });
    }


}
