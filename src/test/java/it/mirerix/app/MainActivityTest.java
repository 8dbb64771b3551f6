/*
 * Drives the app end to end under Robolectric: each test launches MainActivity, takes the WebView
 * it installs, and calls the "Offline" bridge and the WebView client the way the page would. A
 * local HTTP server plays the tile host, so downloads go over real sockets. Downloads finish on
 * other threads, so waitFor polls the status JSON. Results are checked directly as files under the
 * external offline folder.
 */
package it.mirerix.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job of the app, called on the bridge and client that MainActivity gives its WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;
    private String base;

    /**
     * Serves "tile:<path>" as a PNG for any path but /missing.png, which answers 404; /slow.png
     * comes after 17 s.
     */
    @Before
    public void startTileServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is read back from the bound address
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow tile sleep without holding up the other requests of the same
        // download.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.png")) {
                try {
                    Thread.sleep(17000);
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so the interrupt is wrapped in one.
                    throw new IOException(e);
                }
            }
            if (path.equals("/missing.png")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The body names its own path, so a saved tile file can be matched to the URL it
                // came from.
                byte[] body = ("tile:" + path).getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopTileServer() {
        server.stop(0);
    }

    @Test
    public void startShowsPageAndRemovesStaleDownloads() throws Exception {
        // A leftover .part folder is made before launch, and the test then expects startup to have
        // deleted the whole off_1.part folder, not just tiles.
        File stale = new File(offlineRoot(), "off_1.part/tiles");
        assertTrue(stale.mkdirs());

        MainActivity activity = launch();
        WebView webView = webView(activity);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        // A read that returns a byte shows the asset exists and is not empty.
        try (InputStream page = activity.getAssets().open("index.html")) {
            assertTrue(page.read() >= 0);
        }
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("MireRix", activity.getString(R.string.app_name));
        assertFalse(stale.getParentFile().exists());
    }

    @Test
    public void downloadSavesOnlyFetchedTilesAsPackage() throws Exception {
        OfflineBridge bridge = bridge(launch());
        String id = bridge.begin(info("Gran Sasso"));
        // Three URLs give 2 queued tiles: the repeated /8/1/1.png is counted once, and
        // /missing.png is queued even though it will fail.
        assertEquals(2, bridge.addTiles(id, urls("/8/1/1.png", "/8/1/1.png", "/missing.png")));
        assertEquals(2, bridge.addTiles(id, urls("/8/1/2.png", "/slow.png")));
        assertTrue(bridge.finish(id));
        assertEquals("done", waitFor(bridge, "done").getString("phase"));

        File dir = new File(bridge.getRoot(), id);
        JSONObject meta = new JSONObject(new String(Files.readAllBytes(new File(dir, "meta.json").toPath()), UTF_8));
        // tileCount 4 counts all queued tiles and failed 1 is the 404, so index.tsv holds one line
        // per saved tile, 4 - 1 = 3.
        assertEquals(4, meta.getInt("tileCount"));
        assertEquals(1, meta.getInt("failed"));
        List<String> index = Files.readAllLines(new File(dir, "index.tsv").toPath(), UTF_8);
        assertEquals(3, index.size());
        for (String line : index) {
            // Each line holds the URL, the file name under tiles/ and the MIME type, separated by
            // tabs.
            String[] fields = line.split("\t");
            assertTrue(fields[0].matches(".*/(8/1/1|8/1/2|slow)\\.png"));
            assertTrue(new File(dir, "tiles/" + fields[1]).isFile());
            assertEquals("image/png", fields[2]);
        }
    }

    @Test
    public void statusFollowsDownload() throws Exception {
        OfflineBridge bridge = bridge(launch());
        assertEquals("idle", new JSONObject(bridge.status()).getString("phase"));
        String id = bridge.begin(info("Maiella"));
        bridge.addTiles(id, urls("/9/1/1.png", "/missing.png"));
        JSONObject waiting = new JSONObject(bridge.status());
        // Until finish the phase stays waiting, with total counting the 2 queued tiles.
        assertEquals("waiting", waiting.getString("phase"));
        assertEquals(2, waiting.getInt("total"));

        bridge.finish(id);
        JSONObject done = waitFor(bridge, "done");
        assertEquals("done", done.getString("phase"));
        // done counts both attempted tiles, the failed one included. bytes is 15, the body length
        // of the single saved tile, and error is empty on success.
        assertEquals(2, done.getInt("done"));
        assertEquals(1, done.getInt("failed"));
        assertEquals("tile:/9/1/1.png".length(), done.getLong("bytes"));
        assertEquals("", done.getString("error"));
    }

    @Test
    public void cancelDropsDownload() throws Exception {
        OfflineBridge bridge = bridge(launch());
        String id = bridge.begin(info("Annullata"));
        bridge.addTiles(id, urls("/1/0/0.png", "/1/0/1.png", "/1/1/0.png"));
        bridge.cancel();
        // The phase turns cancelled at once, but the .part folder may disappear later, so its
        // removal is polled for up to 20 s.
        assertEquals("cancelled", new JSONObject(bridge.status()).getString("phase"));

        File part = new File(bridge.getRoot(), id + ".part");
        long deadline = System.currentTimeMillis() + 20000;
        while (part.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(part.exists());
        assertEquals("[]", bridge.list());
        // A new begin succeeds afterwards, so the cancelled download no longer blocks a new one.
        assertNotEquals("", bridge.begin(info("Dopo")));
    }

    @Test
    public void listShowsFinishedPackagesOnly() throws Exception {
        OfflineBridge bridge = bridge(launch());
        String id = download(bridge, "/2/0/0.png");
        // A download that has begun but not finished must not show up in list.
        String running = bridge.begin(info("In corso"));
        assertNotEquals("", running);

        JSONArray list = new JSONArray(bridge.list());
        assertEquals(1, list.length());
        assertEquals(id, list.getJSONObject(0).getString("id"));
        assertEquals("Test", list.getJSONObject(0).getString("name"));
        assertEquals(1, list.getJSONObject(0).getInt("tileCount"));
    }

    @Test
    public void activeChoiceSurvivesRestart() throws Exception {
        OfflineBridge bridge = bridge(launch());
        String id = download(bridge, "/3/0/0.png");
        assertTrue(bridge.setActive(id));
        assertEquals(id, bridge.getActiveId());
        // Launching again builds a new activity and a new OfflineManager, so the choice must
        // outlive the first manager instance.
        OfflineBridge restarted = bridge(launch());
        assertEquals(id, restarted.getActiveId());

        // An empty id clears the choice, and the cleared state also lasts through the next launch.
        assertTrue(restarted.setActive(""));
        assertEquals("", restarted.getActiveId());
        assertEquals("", bridge(launch()).getActiveId());
    }

    @Test
    public void deleteRemovesPackageAndCancelsItsDownload() throws Exception {
        OfflineBridge bridge = bridge(launch());
        String id = download(bridge, "/4/0/0.png");
        bridge.setActive(id);
        assertTrue(bridge.delete(id));
        assertEquals("[]", bridge.list());
        // Deleting the active package also clears the active id.
        assertEquals("", bridge.getActiveId());
        assertFalse(new File(bridge.getRoot(), id).exists());

        String running = bridge.begin(info("In corso"));
        bridge.addTiles(running, urls("/4/0/1.png"));
        // Deleting the id of a running download cancels it: the phase goes back to idle and a new
        // begin is accepted.
        bridge.delete(running);
        assertEquals("idle", new JSONObject(bridge.status()).getString("phase"));
        assertNotEquals("", bridge.begin(info("Dopo")));
    }

    @Test
    public void activePackageServesItsTilesFromDisk() throws Exception {
        MainActivity activity = launch();
        OfflineBridge bridge = bridge(activity);
        WebView webView = webView(activity);
        String id = download(bridge, "/5/0/0.png");
        assertTrue(bridge.setActive(id));

        // Calls the client's shouldInterceptRequest as the WebView would, and the saved tile comes
        // back from disk with its stored MIME type and status 200.
        WebResourceResponse tile = intercept(webView, base + "/5/0/0.png");
        assertEquals("image/png", tile.getMimeType());
        assertEquals(200, tile.getStatusCode());
        try (InputStream data = tile.getData()) {
            assertArrayEquals("tile:/5/0/0.png".getBytes(UTF_8), data.readAllBytes());
        }
        // null sends the request to the network: /5/0/1.png was never saved, and once the active
        // id is cleared even the saved tile is no longer served.
        assertNull(intercept(webView, base + "/5/0/1.png"));
        bridge.setActive("");
        assertNull(intercept(webView, base + "/5/0/0.png"));
    }

    @Test
    public void rootIsTheOfflineFolder() throws Exception {
        OfflineBridge bridge = bridge(launch());
        assertEquals(offlineRoot().getAbsolutePath(), bridge.getRoot());
        assertTrue(new File(bridge.getRoot()).isDirectory());
    }

    @Test
    public void refusedCallsChangeNothing() throws Exception {
        OfflineBridge bridge = bridge(launch());
        // A bbox of three numbers is refused with an empty id.
        assertEquals("", bridge.begin("{\"bbox\":[13.0,42.0,14.0]}"));
        String id = bridge.begin(info("Vuota"));
        // Only one download may be open, so a second begin is refused while the first is pending.
        assertEquals("", bridge.begin(info("Seconda")));
        // finish on a download with no tiles fails and leaves the phase at error.
        assertFalse(bridge.finish(id));
        assertEquals("error", new JSONObject(bridge.status()).getString("phase"));
        assertFalse(bridge.setActive("off_0"));
        // An unknown id and a path-like id are both refused, and the active id stays empty.
        assertFalse(bridge.delete("../x"));
        assertEquals("", bridge.getActiveId());
    }

    // ---------------------------------------------------------------------

    private static MainActivity launch() {
        // setup() runs the lifecycle through onCreate, so the WebView, the bridge and the client
        // all exist when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(Activity activity) {
        // The WebView is the only child of the content frame because onCreate passes it to
        // setContentView.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static OfflineBridge bridge(Activity activity) {
        // Returns the same object registered under "Offline", so the test shares the activity's
        // OfflineManager.
        return (OfflineBridge) shadowOf(webView(activity)).getJavascriptInterface("Offline");
    }

    private static File offlineRoot() {
        // The same folder the bridge reports as its root.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "offline");
    }

    private String info(String name) throws Exception {
        // Package info in the form the page sends it: a name, a bbox of four numbers, a zoom range
        // from 8 to 9, and one layer URL template on the local server.
        return new JSONObject().put("name", name).put("bbox", new JSONArray("[13.0,42.0,14.5,42.9]"))
                .put("zoomMin", 8).put("zoomMax", 9)
                .put("layers", new JSONArray().put(base + "/{z}/{x}/{y}.png")).toString();
    }

    private String urls(String... paths) {
        JSONArray batch = new JSONArray();
        for (String path : paths) {
            // Each path is made absolute against the local server, so download URLs and
            // intercepted URLs match.
            batch.put(base + path);
        }
        return batch.toString();
    }

    private String download(OfflineBridge bridge, String path) throws Exception {
        // Runs one full single-tile download, waits for done and returns the new package id.
        String id = bridge.begin(info("Test"));
        bridge.addTiles(id, urls(path));
        bridge.finish(id);
        assertEquals("done", waitFor(bridge, "done").getString("phase"));
        return id;
    }

    private static JSONObject waitFor(OfflineBridge bridge, String phase) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        JSONObject status = new JSONObject(bridge.status());
        // Polls every 50 ms for up to 20 s and returns the last status even on timeout, so the
        // caller's assertion shows the phase actually reached.
        while (!phase.equals(status.getString("phase")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            status = new JSONObject(bridge.status());
        }
        return status;
    }

    private static WebResourceResponse intercept(WebView webView, String url) {
        Uri uri = Uri.parse(url);
        // A minimal GET request for a subresource, since the client in MainActivity only reads
        // getUrl.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }
}
