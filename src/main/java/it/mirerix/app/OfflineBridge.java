/*
 * Exposes OfflineManager to the page's JavaScript, and only methods marked @JavascriptInterface
 * can be reached from it. Values cross only as strings, numbers or booleans, so package info and
 * tile batches arrive as JSON text, and status and list go back as JSON text.
 */
package it.mirerix.app;

import android.webkit.JavascriptInterface;

/** Ponte JavaScript "Offline": ogni metodo passa la chiamata della pagina a OfflineManager. */
public final class OfflineBridge {
    private final OfflineManager offline;

    /**
     * Package-private, so only code in this package, such as MainActivity, can build the bridge
     * around its manager.
     */
    OfflineBridge(OfflineManager offline) {
        this.offline = offline;
    }

    @JavascriptInterface
    public String begin(String infoJson) {
        return offline.begin(infoJson);
    }

    @JavascriptInterface
    public int addTiles(String id, String batch) {
        return offline.addTiles(id, batch);
    }

    @JavascriptInterface
    public boolean finish(String id) {
        return offline.finish(id);
    }

    @JavascriptInterface
    public void cancel() {
        offline.cancel();
    }

    @JavascriptInterface
    public String status() {
        return offline.statusJson();
    }

    @JavascriptInterface
    public String list() {
        return offline.listJson();
    }

    @JavascriptInterface
    public String getActiveId() {
        return offline.getActiveId();
    }

    @JavascriptInterface
    public boolean setActive(String id) {
        return offline.setActive(id);
    }

    @JavascriptInterface
    public boolean delete(String id) {
        return offline.delete(id);
    }

    @JavascriptInterface
    public String getRoot() {
        // Turned into an absolute path string because a File cannot cross the bridge.
        return offline.getRoot().getAbsolutePath();
    }
}
