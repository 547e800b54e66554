/*
 * Runs VoiceDataManager's download against an HttpServer on the loopback address. The server
 * answers each path with the bytes stored under that key in served, or with 404, and counts every
 * request. entry() builds table rows of directory, key, file name, length and the MD5 of the
 * content in hex. The tests check that files land under external storage, that a complete set is
 * not fetched again, that content failing its check is deleted and fetched again until cancelled,
 * and that checkIfAllFilesReady returns from a background thread without leaving its dialog thread
 * running.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.app.Activity;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.telbemex.w4b.businessforwhatsapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Voice data download from a server on this machine that serves the files by key. */
@RunWith(RobolectricTestRunner.class)
public class VoiceDataManagerTest {

    /**
     * A concurrent map, because the server handler reads it on its own thread.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Atomic, because the handler thread increments it while the test thread reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, which download() reads back; a backlog of 0 leaves the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Cutting the leading slash maps "/k1" to key "k1". getPath excludes the query, so
            // "?raw=1" plays no part in the lookup.
            byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
            // For a 404, the length -1 means no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String[] entry(String directory, String key, String name, byte[] content) throws Exception {
        // MD5 as 32 lowercase hex digits; %032x restores the leading zeros that BigInteger drops.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        return new String[]{directory, key, name, String.valueOf(content.length), md5};
    }

    private VoiceDataManager download(String[]... entries) {
        VoiceDataManager manager = new VoiceDataManager("iw_IL");
        manager.fileList = entries;
        // The test expects <KEY> to be replaced by each row's key, giving paths the server maps to
        // served entries.
        manager.dropboxUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/<KEY>?raw=1";
        // The download runs on a background task; callers wait on downloadTask.
        manager.startDownload(activity, new TroubleshootingChecker(activity, activity.getWindow().getDecorView()));
        return manager;
    }

    @Test
    public void downloadsCheckedFilesWithProgress() throws Exception {
        byte[] one = "first voice file".getBytes(StandardCharsets.UTF_8);
        byte[] two = "second, longer voice file".getBytes(StandardCharsets.UTF_8);
        served.put("k1", one);
        served.put("k2", two);
        String[][] table = {entry("VocalizerEX", "k1", "one.dat", one), entry("VocalizerEX/hei", "k2", "two.dat", two)};
        VoiceDataManager manager = download(table);
        manager.downloadTask.get(10, TimeUnit.SECONDS);
        // After the background work, the looper is idled so the final progress and the toast are
        // applied on the main thread.
        ShadowLooper.idleMainLooper();

        File root = new File(Environment.getExternalStorageDirectory(), "VocalizerEX");
        assertArrayEquals(one, Files.readAllBytes(new File(root, "one.dat").toPath()));
        // A row directory below VocalizerEX becomes a subfolder, here hei.
        assertArrayEquals(two, Files.readAllBytes(new File(root, "hei/two.dat").toPath()));
        assertEquals(100, manager.downloadTask.progressDialog.getProgress());
        assertEquals(activity.getString(R.string.file_downloaded), ShadowToast.getTextOfLatestToast());

        // Downloading the complete set again counts the valid files and fetches none.
        requests.set(0);
        manager = download(table);
        manager.downloadTask.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // Zero requests shows that the files already present were accepted against the table
        // without being fetched.
        assertEquals(0, requests.get());
        assertEquals(100, manager.downloadTask.progressDialog.getProgress());
    }

    @Test
    public void fileServedWrongIsDeletedAndFetchedAgainUntilCancelled() throws Exception {
        byte[] one = "first voice file".getBytes(StandardCharsets.UTF_8);
        served.put("k1", one);
        // k2 serves content whose MD5 differs from the table's, so every fetch of two.dat fails
        // the check.
        served.put("k2", "not what the table says".getBytes(StandardCharsets.UTF_8));
        VoiceDataManager manager = download(entry("VocalizerEX", "k1", "one.dat", one),
                entry("VocalizerEX", "k2", "two.dat", "the right content".getBytes(StandardCharsets.UTF_8)));
        // Waits up to about two seconds for at least four requests: one for k1 and repeated ones
        // for k2.
        for (int i = 0; i < 100 && requests.get() < 4; i++) {
            Thread.sleep(20);
        }
        manager.downloadTask.cancel(true);
        // After cancelling, the looper is idled until the task reports FINISHED, so its callbacks
        // run before the checks.
        for (int i = 0; i < 100 && manager.downloadTask.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Three or more requests shows that k2 was fetched more than once.
        assertTrue(requests.get() >= 3);
        File root = new File(Environment.getExternalStorageDirectory(), "VocalizerEX");
        assertTrue(new File(root, "one.dat").exists());
        // The file that failed its check is not kept, while the good file stays.
        assertFalse(new File(root, "two.dat").exists());
    }

    /**
     * True while any thread is running code of a VoiceDataManager nested or anonymous class, which
     * is how the dialog thread is detected.
     */
    private static boolean dialogThreadLives() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(VoiceDataManager.class.getName() + "$")) return true;
            }
        }
        return false;
    }

    @Test
    public void checkWithDialogReturnsAndEndsItsDialogThread() throws Exception {
        // Repeats the check for both values of MainActivity.isStarted.
        for (boolean started : new boolean[]{false, true}) {
            com.telbemex.w4b.businessforwhatsapp.reader.Activitys.MainActivity.isStarted = started;
            final boolean[] ready = {true};
            // The call is made off the test thread so the join can bound the wait to five seconds.
            Thread check = new Thread(() -> ready[0] = VoiceDataManager.checkIfAllFilesReady("iw_IL", activity, 1));
            check.start();
            check.join(5000);
            assertFalse(check.isAlive());
            // ready starts true, so false shows that the call returned and reported the files as
            // not ready.
            assertFalse(ready[0]);
            // Waits for the dialog thread to end, so that the next round starts without one.
            ReaderTestBase.waitUntil(() -> !dialogThreadLives());
        }
        // Resets the static flag so later tests start with MainActivity not started.
        com.telbemex.w4b.businessforwhatsapp.reader.Activitys.MainActivity.isStarted = false;
    }
}
