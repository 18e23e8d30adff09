/*
 * Runs the web app in a WebView that has JavaScript and DOM storage on. It exposes a Bridge named
 * Bayikou through which the page pushes widget state, reports sign-out, opens the pinning guide
 * and asks for an update check. The UpdateInstaller and WidgetPinning objects follow the
 * activity's lifecycle: resume and pause reach the updater, and onDestroy releases both before the
 * WebView.
 */
package cn.zennomex.jieyan;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Hosts the web app; the page reaches the widget, the pinning guide and the updater through Bayikou. */
public class MainActivity extends Activity {
    WebView web;
    UpdateInstaller updates;
    WidgetPinning pinning;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // A client keeps every navigation inside the WebView.
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(), "Bayikou");
        setContentView(web);
        web.loadUrl(WidgetSync.origin());
        updates = new UpdateInstaller(this);
        pinning = new WidgetPinning(this);
        // false marks the automatic start-up check, while the bridge's checkUpdate passes true.
        // MainActivityTest shows the automatic check ends IDLE with no dialog or toast when
        // nothing is newer, while the manual one shows a toast.
        updates.check(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.resume();
    }

    @Override
    protected void onPause() {
        updates.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updates.dispose();
        pinning.close();
        web.destroy();
        super.onDestroy();
    }

    /** Called by the page on a WebView thread; each call moves to the main thread. */
    final class Bridge {
        @JavascriptInterface
        public void widget(String userId, int today, String date) {
            runOnUiThread(() -> WidgetSync.fromPage(MainActivity.this, userId, today, date));
        }

        @JavascriptInterface
        public void signedOut() {
            runOnUiThread(() -> WidgetSync.pageSignedOut(MainActivity.this));
        }

        @JavascriptInterface
        public void pinWidget() {
            runOnUiThread(pinning::show);
        }

        @JavascriptInterface
        public void checkUpdate() {
            runOnUiThread(() -> updates.check(true));
        }
    }
}
