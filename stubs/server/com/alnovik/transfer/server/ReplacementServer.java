/*
 * Stands in for the app's backend and its file hosts: a JDK HttpServer on 127.0.0.1. Api serves the
 * endpoints of data/ApiService.kt over in-memory state; ContentRoutes serves novel pages, covers,
 * voice samples, model archives and TTS. Tests start it in-process and point the JVM property
 * gx.api.base at base(). Run on its own: main(port), which prints the base URL.
 */
package com.alnovik.transfer.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplacementServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Newest build the version check announces; above the caller's versionCode means an update. */
    public volatile int latestVersionCode = 204;
    public volatile String latestVersionName = "2.0.2";
    public volatile boolean forceUpdate = false;
    /** Bytes served at the announced apkUrl; null serves 404. */
    public volatile byte[] updateApk;
    /** Rewarded-ad credits per user and day before the ad gate closes. */
    public volatile int dailyAdCap = 200;
    /** Game seconds per day before game ads open. */
    public volatile int gameAdsAfterSeconds = 0;
    /** Time source for days (check-in, red packets) and timestamps. */
    public volatile Clock clock = Clock.systemDefaultZone();

    public final HttpServer http;
    public final Api api;
    private final ExecutorService pool;

    private ReplacementServer(HttpServer http) {
        this.http = http;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        api = new Api(this);
        api.install(http);
        ContentRoutes.install(http, this);
    }

    /** Binds 127.0.0.1 on port (0 = any free port) and starts serving. */
    public static ReplacementServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ReplacementServer s = new ReplacementServer(http);
        http.start();
        return s;
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.base());
        Thread.currentThread().join();
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
        ex.close();
    }

    /** Answers {code:0, data}: a success carries no message, so the app shows its own text. */
    static void json(HttpExchange ex, Object data) throws IOException {
        envelope(ex, 0, null, data);
    }

    /** A refusal is HTTP 200 with a non-zero code and its message. */
    static void envelope(HttpExchange ex, int code, String message, Object data) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("data", data);
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
