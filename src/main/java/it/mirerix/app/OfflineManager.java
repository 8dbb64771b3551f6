/*
 * Downloads map tiles into per-package folders and later serves them to a WebView from disk. begin
 * creates a ".part" folder and starts worker threads, addTiles feeds URLs into a shared queue, and
 * finish starts a thread that waits for the workers, writes meta.json and renames the folder to
 * its final id; cancel stops the workers and deletes the partial folder instead. One finished
 * package can be made active: its index.tsv is loaded into an in-memory map that intercept reads
 * under indexLock, and the choice is kept in SharedPreferences so the constructor reloads it.
 * Caller threads and workers share session state through atomic and volatile fields.
 */
package it.mirerix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestore delle mappe offline.
 *
 * Struttura su disco:
 *
 *   offline/<id>/
 *   ├── meta.json
 *   ├── index.tsv      url-tile <TAB> file <TAB> mime
 *   └── tiles/<sha1>.<ext>
 *
 * Download parallelo all'interno di ogni pacchetto tramite un gruppo di
 * worker thread. La cancellazione e tutta cooperativa: i worker controllano
 * il flag a ogni tile.
 */
final class OfflineManager {
    private static final String TAG = "AbruzzoOffline";
    private static final String PREFS = "offline_prefs";
    private static final String KEY_ACTIVE = "active_id";
    /**
     * Upper bound on URLs accepted per session by addTiles; URLs past it are dropped, not queued.
     */
    private static final int MAX_TILES = 30000;
    /**
     * Number of worker threads started per session, all polling the same queue.
     */
    private static final int WORKERS = 5;

    private final Context context;
    private final File root;
    private final SharedPreferences prefs;

    /**
     * Taken only in begin around the assignment of current; other reads and writes of current
     * happen under the instance monitor of the synchronized methods, or with no lock in cancel.
     */
    private final Object lock = new Object();
    /** Sessione di download in corso, null quando inattivi. */
    private Session current;
    /**
     * Empty string means no active package; written under indexLock but read by getActiveId
     * without it.
     */
    private String activeId = "";

    /**
     * Set together with activeIndex under indexLock, so intercept always gets a folder and a map
     * from the same package.
     */
    private File activeDir;
    /** Mappa url-tile -> (nome file, mime) del pacchetto attivo. */
    private HashMap<String, TileEntry> activeIndex;
    /**
     * intercept does not take the instance monitor, so lookups wait only on this lock and never
     * behind begin, listJson or the other synchronized methods.
     */
    private final Object indexLock = new Object();

    /**
     * Prefers the app's external files folder and falls back to internal storage when that returns
     * null.
     */
    OfflineManager(Context context) {
        this.context = context.getApplicationContext();
        File external = this.context.getExternalFilesDir(null);
        File base = external != null ? external : this.context.getFilesDir();
        this.root = new File(base, "offline");
        if (!root.exists()) {
            root.mkdirs();
        }
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Partial folders left by a process that ended mid-download are removed here; no Session
        // object exists anymore to finish them.
        cleanupStale();
        String saved = prefs.getString(KEY_ACTIVE, "");
        // If the saved package fails to load, the preference is left as it is and no package is
        // active.
        if (saved != null && !saved.isEmpty()) {
            loadActive(saved);
        }
    }

    File getRoot() {
        return root;
    }

    // ---------------------------------------------------------------------
    // Download
    // ---------------------------------------------------------------------

    private static final class Session {
        final String id;
        final String name;
        final JSONObject meta;
        /**
         * Workers write here; on success finalizeSession renames it to finalDir, otherwise it is
         * deleted.
         */
        final File partDir;
        final File finalDir;
        final File tilesDir;

        /**
         * Unbounded queue filled by addTiles and drained by the workers with a timed poll.
         */
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
        /**
         * Deduplicates across batches, so a URL sent in several batches is queued once.
         */
        final Set<String> seen = Collections.synchronizedSet(new HashSet<String>());
        final AtomicInteger total = new AtomicInteger(0);
        /**
         * Incremented once per download attempt, successful or not, so done equals total when
         * every queued URL was tried.
         */
        final AtomicInteger done = new AtomicInteger(0);
        final AtomicInteger failed = new AtomicInteger(0);
        final AtomicLong bytes = new AtomicLong(0);
        /**
         * Set by finish; afterwards addTiles and finish reject the session, and workers stop once
         * the queue is empty.
         */
        final AtomicBoolean finishing = new AtomicBoolean(false);
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        /** Evita la doppia finalizzazione. */
        final AtomicBoolean finished = new AtomicBoolean(false);

        /**
         * Shared by all workers; every write is done inside a block synchronized on this writer.
         */
        BufferedWriter indexWriter;
        final List<Thread> workers = new ArrayList<Thread>();
        Thread finisher;

        volatile String phase = "waiting"; // waiting | downloading | finalizing | done | cancelled | error
        volatile String error = "";

        Session(String id, String name, JSONObject meta, File partDir, File finalDir) {
            this.id = id;
            this.name = name;
            this.meta = meta;
            this.partDir = partDir;
            this.finalDir = finalDir;
            this.tilesDir = new File(partDir, "tiles");
        }
    }

    /**
     * One index.tsv row: the tile file name under tiles/ and the MIME type to serve it with.
     */
    private static final class TileEntry {
        final String file;
        final String mime;

        TileEntry(String file, String mime) {
            this.file = file;
            this.mime = mime;
        }
    }

    /**
     * Returns the new package id, or "" when a session is still running, bbox is not a
     * four-element array, the tiles folder cannot be created, or anything throws. zoomMin, zoomMax
     * and layers are only stored in meta; the tile URLs themselves come through addTiles.
     */
    synchronized String begin(String infoJson) {
        // A session in phase done, cancelled or error does not block a new one and is simply
        // replaced.
        if (current != null && isRunning(current)) {
            return "";
        }
        try {
            JSONObject info = new JSONObject(infoJson);
            String name = info.optString("name", "Mappa offline").trim();
            if (name.isEmpty()) name = "Mappa offline";
            JSONArray bbox = info.optJSONArray("bbox");
            int zoomMin = info.optInt("zoomMin", 2);
            int zoomMax = info.optInt("zoomMax", 16);
            JSONArray layers = info.optJSONArray("layers");
            if (bbox == null || bbox.length() != 4) {
                return "";
            }

            // The id is "off_" followed by the current time in milliseconds, which also names both
            // folders.
            String id = "off_" + System.currentTimeMillis();
            File partDir = new File(root, id + ".part");
            File finalDir = new File(root, id);
            File tilesDir = new File(partDir, "tiles");
            if (!tilesDir.exists() && !tilesDir.mkdirs()) {
                Log.e(TAG, "Impossibile creare " + tilesDir);
                return "";
            }

            JSONObject meta = new JSONObject();
            meta.put("id", id);
            meta.put("name", name);
            meta.put("created", System.currentTimeMillis());
            meta.put("bbox", bbox);
            meta.put("zoomMin", zoomMin);
            meta.put("zoomMax", zoomMax);
            meta.put("layers", layers != null ? layers : new JSONArray());

            Session session = new Session(id, name, meta, partDir, finalDir);
            // Opened before the workers start because each worker appends a line as soon as it
            // saves a tile.
            session.indexWriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(partDir, "index.tsv")), "UTF-8"));

            synchronized (lock) {
                current = session;
            }
            // Cancella il vecchio pacchetto definitivo solo una volta avviato.
            if (finalDir.exists()) {
                deleteRecursive(finalDir);
            }
            // Workers start at once and keep polling the empty queue until addTiles supplies URLs
            // or finish or cancel ends the session.
            for (int i = 0; i < WORKERS; i++) {
                Thread worker = new Thread(new Worker(session), "offline-dl-" + i);
                worker.setDaemon(true);
                session.workers.add(worker);
                worker.start();
            }
            return id;
        } catch (Exception e) {
            Log.e(TAG, "begin fallito", e);
            return "";
        }
    }

    /**
     * Returns how many new URLs were queued: 0 when id is not the current session, finish was
     * already called, or batchJson does not parse as an array; null, empty and duplicate entries
     * are skipped.
     */
    synchronized int addTiles(String id, String batchJson) {
        Session session = current;
        if (session == null || !session.id.equals(id) || session.finishing.get()) {
            return 0;
        }
        int added = 0;
        try {
            JSONArray batch = new JSONArray(batchJson);
            for (int i = 0; i < batch.length(); i++) {
                String url = batch.optString(i, null);
                if (url == null || url.isEmpty()) continue;
                // The cap is checked before dedup: with total at 29998 and five new URLs, the
                // first two are added, then the loop breaks and returns 2.
                if (session.total.get() >= MAX_TILES) break;
                if (session.seen.add(url)) {
                    session.queue.add(url);
                    session.total.incrementAndGet();
                    added++;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "addTiles: JSON non valido", e);
        }
        return added;
    }

    /** Chiude la scrittura del pacchetto e avvia il salvataggio su disco in background. */
    synchronized boolean finish(String id) {
        Session session = current;
        if (session == null || !session.id.equals(id) || session.finishing.get()) {
            return false;
        }
        // With nothing queued the session ends in error and its folder is deleted; the workers see
        // finishing set with an empty queue and exit at their next poll timeout.
        if (session.total.get() == 0) {
            session.finishing.set(true);
            session.phase = "error";
            session.error = "Nessun tile da scaricare";
            session.finished.set(true);
            cleanup(session, true);
            return false;
        }
        session.finishing.set(true);
        session.phase = "downloading";
        // Finalization runs off the caller's thread because joining the workers lasts until every
        // queued tile has been tried.
        session.finisher = new Thread(new Runnable() {
            @Override
            public void run() {
                // Attende che i worker svuotino la coda, poi finalizza.
                joinWorkers(session);
                finalizeSession(session);
            }
        }, "offline-dl-finisher");
        session.finisher.setDaemon(true);
        session.finisher.start();
        return true;
    }

    /**
     * Returns at once without taking the instance monitor; waiting for workers and deleting the
     * partial folder happen on a background thread.
     */
    void cancel() {
        Session session = current;
        if (session == null) {
            return;
        }
        session.cancelled.set(true);
        session.phase = "cancelled";
        // The interrupt makes a worker blocked in poll throw and leave its loop; a worker inside a
        // download notices cancelled between buffer reads instead.
        for (Thread worker : session.workers) {
            worker.interrupt();
        }
        Thread cleanup = new Thread(new Runnable() {
            @Override
            public void run() {
                joinWorkers(session);
                cleanup(session, true);
                // Setting finished makes a later finalizeSession return at its compareAndSet
                // without touching the folder.
                session.phase = "cancelled";
                session.finished.set(true);
            }
        }, "offline-dl-cleanup");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    /**
     * A session stays in "waiting" from begin until finish moves it to "downloading"; done,
     * cancelled and error all count as stopped.
     */
    private static boolean isRunning(Session session) {
        String phase = session.phase;
        return "waiting".equals(phase) || "downloading".equals(phase) || "finalizing".equals(phase);
    }

    private static void joinWorkers(Session session) {
        for (Thread worker : session.workers) {
            try {
                // Waits for each worker to end, so no tile is still downloading when the session
                // is finalized or its files are deleted.
                worker.join();
            } catch (InterruptedException e) {
                // With the interrupt flag restored, the join on each remaining worker throws
                // immediately, so those workers are not waited for.
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---------------------------------------------------------------------
    // Worker di download
    // ---------------------------------------------------------------------

    private final class Worker implements Runnable {
        private final Session session;

        Worker(Session session) {
            this.session = session;
        }

        /**
         * The loop ends when cancelled is set, or when a poll times out while finishing is set and
         * the queue is empty.
         */
        @Override
        public void run() {
            try {
                while (!session.cancelled.get()) {
                    // The 300 ms timeout lets the loop recheck cancelled and finishing even when
                    // no URLs arrive.
                    String url = session.queue.poll(300, TimeUnit.MILLISECONDS);
                    if (url == null) {
                        if (session.finishing.get() && session.queue.isEmpty()) {
                            break;
                        }
                        continue;
                    }
                    download(url);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                Log.w(TAG, "worker: " + e.getMessage());
            }
        }

        /**
         * Each attempt increments done exactly once, in the finally block, even on the early
         * returns.
         */
        private void download(String url) {
            HttpURLConnection conn = null;
            InputStream in = null;
            File tileFile = null;
            try {
                if (session.cancelled.get()) return;
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "MireRix-Android/1.0 (offline)");
                conn.setRequestProperty("Accept", "image/*,*/*;q=0.8");
                int status = conn.getResponseCode();
                // Non-2xx responses count as failures and write no file.
                if (status < 200 || status >= 300) {
                    session.failed.incrementAndGet();
                    return;
                }
                String mime = normalizeMime(conn.getContentType(), url);
                // The file name is the SHA-1 hex of the URL plus an extension, so the same URL
                // always maps to the same file.
                String fileName = sha1(url) + extensionFor(mime, url);
                tileFile = new File(session.tilesDir, fileName);

                in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(tileFile);
                long size = 0;
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        // Stopping mid-tile leaves a partial file, which the size and cancelled
                        // check below deletes.
                        if (session.cancelled.get()) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        size += n;
                        session.bytes.addAndGet(n);
                    }
                } finally {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                // A cancelled download deletes its file without counting as failed; an empty body
                // counts as failed.
                if (session.cancelled.get() || size == 0) {
                    if (tileFile != null) {
                        tileFile.delete();
                    }
                    if (size == 0) {
                        session.failed.incrementAndGet();
                    }
                    return;
                }
                // Indicizza solo i tile salvati davvero.
                synchronized (session.indexWriter) {
                    session.indexWriter.write(url);
                    session.indexWriter.write('\t');
                    session.indexWriter.write(fileName);
                    session.indexWriter.write('\t');
                    session.indexWriter.write(mime);
                    session.indexWriter.write('\n');
                    session.indexWriter.flush();
                }
            } catch (Exception e) {
                session.failed.incrementAndGet();
                if (tileFile != null) {
                    tileFile.delete();
                }
            } finally {
                session.done.incrementAndGet();
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Finalizzazione
    // ---------------------------------------------------------------------

    private void finalizeSession(Session session) {
        if (!session.finished.compareAndSet(false, true)) {
            return; // gia finalizzata o cancellata
        }
        session.phase = "finalizing";
        if (session.cancelled.get()) {
            cleanup(session, true);
            session.phase = "cancelled";
            return;
        }
        try {
            session.indexWriter.flush();
            session.indexWriter.close();

            // tileCount is every queued URL, failures included: 100 queued with 3 failed stores
            // tileCount 100 and failed 3.
            session.meta.put("tileCount", session.total.get());
            session.meta.put("failed", session.failed.get());
            session.meta.put("bytes", session.bytes.get());
            writeText(new File(session.partDir, "meta.json"), session.meta.toString(2));

            if (session.finalDir.exists()) {
                deleteRecursive(session.finalDir);
            }
            // The package becomes visible to listJson only after this rename; if it fails, the
            // catch deletes the partial folder.
            if (!session.partDir.renameTo(session.finalDir)) {
                throw new IOException("rename fallito: " + session.partDir);
            }
            session.phase = "done";
            Log.i(TAG, "Pacchetto completato: " + session.id
                    + " (" + session.total.get() + " tile, " + session.bytes.get()
                    + " byte, " + session.failed.get() + " errori)");
        } catch (Exception e) {
            Log.e(TAG, "finalize fallito", e);
            session.phase = "error";
            // Exceptions without a message still give statusJson a non-empty error text.
            session.error = e.getMessage() == null ? "errore sconosciuto" : e.getMessage();
            cleanup(session, true);
        }
    }

    /**
     * Closes the index writer if one exists and, when asked, removes the whole partial folder with
     * its tiles.
     */
    private void cleanup(Session session, boolean deleteFiles) {
        try {
            if (session.indexWriter != null) session.indexWriter.close();
        } catch (IOException ignored) {
        }
        if (deleteFiles) {
            deleteRecursive(session.partDir);
        }
    }

    // ---------------------------------------------------------------------
    // Stato, elenco, attivazione
    // ---------------------------------------------------------------------

    synchronized String statusJson() {
        Session session = current;
        JSONObject out = new JSONObject();
        try {
            if (session == null) {
                out.put("running", false);
                out.put("phase", "idle");
                return out.toString();
            }
            out.put("running", isRunning(session));
            out.put("phase", session.phase);
            out.put("id", session.id);
            out.put("name", session.name);
            out.put("total", session.total.get());
            out.put("done", session.done.get());
            out.put("failed", session.failed.get());
            out.put("bytes", session.bytes.get());
            out.put("error", session.error);
        } catch (JSONException ignored) {
        }
        return out.toString();
    }

    /**
     * Content type is tried first, then the URL. For example, content type "text/html" with a URL
     * containing ".png" gives "image/png", and "image/svg+xml" is kept as given since it starts
     * with "image/".
     */
    private static String normalizeMime(String contentType, String url) {
        String value = contentType == null ? "" : contentType.toLowerCase(Locale.US);
        if (value.contains("png")) return "image/png";
        if (value.contains("jpeg") || value.contains("jpg")) return "image/jpeg";
        if (value.contains("webp")) return "image/webp";
        if (value.contains("gif")) return "image/gif";
        if (value.startsWith("image/")) return value;
        // The URL check matches anywhere, including a query string, not only the final extension.
        String lower = url.toLowerCase(Locale.US);
        if (lower.contains(".png")) return "image/png";
        if (lower.contains(".jpg") || lower.contains(".jpeg")) return "image/jpeg";
        if (lower.contains(".webp")) return "image/webp";
        if (lower.contains(".gif")) return "image/gif";
        return "application/octet-stream";
    }

    /**
     * Known image types map to fixed extensions; otherwise a short alphanumeric suffix of the URL
     * is reused, so "image/svg+xml" with a URL ending "12.svg" gives ".svg", while a URL whose
     * last dot is followed by "/" or "?" gives ".tile".
     */
    private static String extensionFor(String mime, String url) {
        if (mime.contains("png")) return ".png";
        if (mime.contains("jpeg")) return ".jpg";
        if (mime.contains("webp")) return ".webp";
        if (mime.contains("gif")) return ".gif";
        int dot = url.lastIndexOf('.');
        if (dot > 0) {
            String ext = url.substring(dot);
            if (ext.length() <= 6 && ext.matches("\\.[A-Za-z0-9]+")) {
                return ext;
            }
        }
        return ".tile";
    }

    /**
     * Produces 40 lowercase hex characters from the 20-byte digest; if the digest cannot be
     * computed, falls back to 8 hex digits of String.hashCode.
     */
    private static String sha1(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            char[] hex = new char[bytes.length * 2];
            final char[] symbols = "0123456789abcdef".toCharArray();
            for (int i = 0; i < bytes.length; i++) {
                // Masking turns the signed byte into 0..255 before it is split into two hex
                // digits.
                int v = bytes[i] & 0xff;
                hex[i * 2] = symbols[v >>> 4];
                hex[i * 2 + 1] = symbols[v & 0x0f];
            }
            return new String(hex);
        } catch (Exception e) {
            return String.format(Locale.US, "%08x", value.hashCode());
        }
    }

    /**
     * Returns a JSON array of the meta.json objects of finished packages; partial folders, plain
     * files and folders without meta are skipped, and unreadable meta is logged and skipped.
     */
    synchronized String listJson() {
        JSONArray items = new JSONArray();
        File[] dirs = root.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (!dir.isDirectory() || dir.getName().endsWith(".part")) continue;
                File meta = new File(dir, "meta.json");
                if (!meta.isFile()) continue;
                try {
                    JSONObject obj = new JSONObject(readText(meta));
                    if (obj.optString("id", "").isEmpty()) {
                        obj.put("id", dir.getName());
                    }
                    items.put(obj);
                } catch (Exception ignored) {
                    Log.w(TAG, "meta.json non valido in " + dir);
                }
            }
        }
        return items.toString();
    }

    String getActiveId() {
        return activeId;
    }

    /**
     * Null or empty id deactivates and returns true; otherwise the preference is saved only if
     * loadActive succeeds, so a bad id leaves the previous package active.
     */
    synchronized boolean setActive(String id) {
        if (id == null || id.isEmpty()) {
            deactivate();
            return true;
        }
        if (!loadActive(id)) {
            return false;
        }
        prefs.edit().putString(KEY_ACTIVE, id).apply();
        return true;
    }

    /**
     * Builds the whole map without holding indexLock and swaps it in at the end, so intercept sees
     * either the old index or the complete new one.
     */
    private boolean loadActive(String id) {
        File dir = packageDir(id);
        if (dir == null) {
            return false;
        }
        File meta = new File(dir, "meta.json");
        File index = new File(dir, "index.tsv");
        if (!meta.isFile() || !index.isFile()) {
            return false;
        }
        HashMap<String, TileEntry> map = new HashMap<String, TileEntry>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(index), "UTF-8"), 65536);
            String line;
            while ((line = reader.readLine()) != null) {
                int firstTab = line.indexOf('\t');
                // Skips lines with no tab or an empty URL before the first tab.
                if (firstTab <= 0) continue;
                int secondTab = line.indexOf('\t', firstTab + 1);
                // Since the search starts after the first tab, this skips only lines without a
                // second tab.
                if (secondTab <= 0) continue;
                String url = line.substring(0, firstTab);
                String fileName = line.substring(firstTab + 1, secondTab);
                String mime = line.substring(secondTab + 1);
                if (mime.isEmpty()) mime = "image/png";
                // If a URL appears on several lines, the last line wins.
                map.put(url, new TileEntry(fileName, mime));
            }
        } catch (Exception e) {
            Log.e(TAG, "lettura index fallita per " + id, e);
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        synchronized (indexLock) {
            activeId = id;
            activeDir = dir;
            activeIndex = map;
        }
        Log.i(TAG, "Mappa offline attiva: " + id + " (" + map.size() + " tile)");
        return true;
    }

    /**
     * Clears both the in-memory index and the saved preference, so the next start loads no
     * package.
     */
    private void deactivate() {
        synchronized (indexLock) {
            activeId = "";
            activeDir = null;
            activeIndex = null;
        }
        prefs.edit().remove(KEY_ACTIVE).apply();
    }

    /**
     * Returns false for empty ids and ids outside root; a running session with this id is
     * cancelled first. Deleting a session still downloading returns false when its final folder
     * does not exist yet, while cancel removes the partial folder.
     */
    synchronized boolean delete(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        File dir = packageDir(id);
        if (dir == null) {
            return false;
        }
        Session session = current;
        if (session != null && session.id.equals(id) && isRunning(session)) {
            cancel();
        }
        // Disattiva il pacchetto se e quello da eliminare.
        if (id.equals(activeId)) {
            deactivate();
        }
        boolean removed = deleteRecursive(dir);
        if (session != null && session.id.equals(id)) {
            // Clearing current makes statusJson report idle for this package.
            current = null;
        }
        return removed;
    }

    // ---------------------------------------------------------------------
    // Intercettazione delle richieste tile
    // ---------------------------------------------------------------------

    /**
     * Cerca un URL tile nell'indice del pacchetto attivo. Restituisce null se
     * il tile non e disponibile offline.
     */
    WebResourceResponse intercept(String url) {
        TileEntry entry;
        File dir;
        synchronized (indexLock) {
            if (activeIndex == null) {
                return null;
            }
            entry = activeIndex.get(url);
            dir = activeDir;
        }
        if (entry == null || dir == null) {
            return null;
        }
        File file = new File(new File(dir, "tiles"), entry.file);
        // An index entry whose file is missing on disk is treated as not available offline.
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream stream = new BufferedInputStream(new FileInputStream(file), 16384);
            Map<String, String> headers = new HashMap<String, String>();
            // Lets pages from any origin read the tile, as the Access-Control-Allow-Origin header
            // allows.
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "no-cache");
            // Encoding is null because tiles are binary images, not text.
            return new WebResourceResponse(entry.mime, null, 200, "OK", headers, stream);
        } catch (IOException e) {
            Log.w(TAG, "tile offline non leggibile: " + file);
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // Utility
    // ---------------------------------------------------------------------

    /** Cartella del pacchetto, o null se l'id non indica una cartella diretta di root. */
    private File packageDir(String id) {
        File dir = new File(root, id);
        try {
            File parent = dir.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(root.getCanonicalFile())) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return dir;
    }

    /**
     * Only ".part" folders are removed; finished packages are left in place.
     */
    private void cleanupStale() {
        File[] dirs = root.listFiles();
        if (dirs == null) return;
        for (File dir : dirs) {
            if (dir.isDirectory() && dir.getName().endsWith(".part")) {
                deleteRecursive(dir);
            }
        }
    }

    /**
     * Returns only whether the top path itself was deleted; a child that cannot be removed leaves
     * its folder non-empty, so the final delete fails.
     */
    private static boolean deleteRecursive(File path) {
        if (path == null || !path.exists()) {
            return false;
        }
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        return path.delete();
    }

    /**
     * Replaces any existing content of the file.
     */
    private static void writeText(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Decodes the whole file as UTF-8 and closes the reader even when a read fails.
     */
    private static String readText(File file) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) > 0) {
                builder.append(buffer, 0, n);
            }
            return builder.toString();
        } finally {
            reader.close();
        }
    }
}
