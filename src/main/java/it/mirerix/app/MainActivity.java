/*
 * Shows the bundled index.html in a full-screen WebView with JavaScript and DOM storage turned on.
 * One OfflineManager serves both the "Offline" JavaScript bridge that the page calls and the
 * WebView client, which may answer each resource request from disk before it goes to the network.
 */
package it.mirerix.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Avvio: una WebView a tutto schermo con la pagina degli asset e il ponte "Offline". */
public class MainActivity extends Activity {
    private OfflineManager offline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the WebView so that the bridge and the interceptor share this single
        // instance.
        offline = new OfflineManager(this);

        WebView webView = new WebView(this);
        setContentView(webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new OfflineBridge(offline), "Offline");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // null lascia la richiesta alla rete.
                return offline.intercept(request.getUrl().toString());
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
    }
}
