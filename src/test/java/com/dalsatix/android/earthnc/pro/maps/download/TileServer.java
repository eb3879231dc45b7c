/*
 * Serves fixed PNG tiles over HTTP on the loopback address, so the download tests run
 * MapDownloadService without a real map host. The constructor binds a free port and writes that
 * address into the map source setting, so each new instance redirects later downloads to itself.
 * answer() handles every path, and close() stops the server.
 */
package com.dalsatix.android.earthnc.pro.maps.download;

import android.preference.PreferenceManager;

import com.dalsatix.android.earthnc.pro.maps.source.MapSourceFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

/**
 * A tile server on this machine that the map source setting points at. It counts the requests
 * for each path and answers PNG bytes, or the code set for a path or for all, after mDelayMillis.
 */
class TileServer implements AutoCloseable {
    /**
     * Loaded from the project's drawable folder, using a path relative to the working directory
     * the tests run in.
     */
    static final byte[] PNG = read();
    final Map<String, AtomicInteger> mRequests = new ConcurrentHashMap<>();
    final Map<String, Integer> mCodes = new ConcurrentHashMap<>();
    volatile int mCode = 200;
    volatile long mDelayMillis;
    private final HttpServer mServer;

    TileServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the delayed answers to the four download threads overlap instead of
        // queuing.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::answer);
        mServer.start();
        // commit() writes synchronously, so the setting holds the new port before the constructor
        // returns.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MapSourceFactory.PREF_MAP_SOURCE_URL, "http://127.0.0.1:" + mServer.getAddress().getPort() + "/").commit();
    }

    private static byte[] read() {
        try {
            return Files.readAllBytes(Paths.get("src/main/res/drawable/map_background.png"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Counted on arrival, before the delay, so a request counts even if the client drops it.
        mRequests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        try {
            Thread.sleep(mDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A code set for the exact path takes precedence over mCode.
        int code = mCodes.getOrDefault(path, mCode);
        byte[] body = code == 200 ? PNG : new byte[0];
        // Non-200 answers send no body; a length of -1 tells HttpExchange there is none.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    int requests(String path) {
        AtomicInteger count = mRequests.get(path);
        // Returns 0 for a path that was never requested.
        return count == null ? 0 : count.get();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        mServer.stop(0);
    }
}
