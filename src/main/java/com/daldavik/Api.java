/*
 * Sends JSON HTTP requests to the configured base URL on a shared daemon thread pool and hands
 * each outcome back through ClientQueue.post. The get, post, put and delete calls use
 * Session.token and the admin variants use Session.adminToken. All of them go through requestWith,
 * which retries a GET once, turns an exception into a failed Result, and on a 401 for the current
 * user token clears the session at most once every 15 seconds. send makes one HttpURLConnection
 * round trip with optional gzip, and Result wraps the status and the parsed JSON object. download
 * fetches raw bytes with its own shorter timeouts.
 */
package com.daldavik;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

public final class Api {
    private Api() {
    }

    private static final Gson GSON = new Gson();
    /**
     * Daemon threads do not keep the JVM alive while requests are pending. The cached pool starts
     * a thread for each concurrent task and reuses idle ones, and runAsync, download and
     * requestWith all share it.
     */
    private static final ExecutorService EXEC = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "daldavik-http");
        t.setDaemon(true);
        return t;
    });

    /**
     * Holds the time of the last session clear caused by a 401. It is only read and written inside
     * callbacks given to ClientQueue.post, and it throttles that clear to once per 15 seconds.
     */
    private static long lastAuthWarn;

    public static void runAsync(String name, Runnable task) {
        // Any Throwable from the task is swallowed, so the pool thread survives and the caller
        // gets no sign that the task failed.
        EXEC.submit(() -> {
            try {
                task.run();
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Holds either a real HTTP response or a local failure built by fail, which has status -1, a
     * null json and a non-null error.
     */
    public static final class Result {
        public final boolean ok;
        public final int status;
        public final JsonObject json;
        public final String error;

        private Result(boolean ok, int status, JsonObject json, String error) {
            this.ok = ok;
            this.status = status;
            this.json = json;
            this.error = error;
        }

        /**
         * Any body that does not parse to a JSON object, such as an array or plain text, leaves
         * json null instead of throwing.
         */
        static Result of(int status, String body) {
            JsonObject j = null;
            try {
                JsonElement el = JsonParser.parseString(body);
                if (el != null && el.isJsonObject()) {
                    j = el.getAsJsonObject();
                }
            } catch (Exception ignored) {
            }
            // A 2xx status is required. If there is no object or it has no "ok" key, the status
            // alone decides; otherwise Json.b on "ok" also has to pass. For example, 200 with
            // {"ok":false} fails, 204 with an empty body succeeds, and 404 always fails.
            boolean ok = status >= 200 && status < 300 && (j == null || !j.has("ok") || Json.b(j, "ok", true));
            return new Result(ok, status, j, null);
        }

        static Result fail(String message) {
            return new Result(false, -1, null, message);
        }

        /**
         * The message is chosen in this order: a non-empty server "error" field, then the local
         * error, then a fixed text for 401, then a generic text carrying the status code.
         */
        public String message() {
            if (json != null) {
                String msg = Json.str(json, "error", "");
                if (!msg.isEmpty()) {
                    return msg;
                }
            }
            if (error != null) {
                return error;
            }
            if (status == 401) {
                return "登录已过期，请重新登录";
            }
            return "请求失败（HTTP " + status + "）";
        }

        /**
         * Returns a fresh empty array when the field is missing or is not an array, so callers can
         * iterate without null checks.
         */
        public JsonArray array(String field) {
            if (json != null && json.has(field)) {
                JsonElement el = json.get(field);
                if (el.isJsonArray()) {
                    return el.getAsJsonArray();
                }
            }
            return new JsonArray();
        }

        public JsonObject object(String field) {
            return Json.obj(json, field);
        }
    }

    public static void get(String path, Consumer<Result> callback) {
        request("GET", path, null, callback);
    }

    public static void post(String path, JsonObject body, Consumer<Result> callback) {
        // A null body becomes {}, so POST and PUT always write a body and a Content-Type. GET and
        // DELETE pass null, so send writes no body for them.
        request("POST", path, body == null ? new JsonObject() : body, callback);
    }

    public static void put(String path, JsonObject body, Consumer<Result> callback) {
        request("PUT", path, body == null ? new JsonObject() : body, callback);
    }

    public static void download(String url, String bearer, Consumer<byte[]> callback) {
        // The path is appended to the base URL as given. Any non-200 status or exception delivers
        // null to the callback, with no retry, and the callback still runs through
        // ClientQueue.post.
        String fullUrl = GuildConfig.get().baseUrl + url;
        CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) URI.create(fullUrl).toURL().openConnection();
                c.setRequestMethod("GET");
                c.setConnectTimeout(8000);
                c.setReadTimeout(15000);
                if (bearer != null && !bearer.isEmpty()) {
                    c.setRequestProperty("Authorization", "Bearer " + bearer);
                }
                if (c.getResponseCode() != 200) return null;
                try (InputStream in = c.getInputStream()) {
                    byte[] data = in.readAllBytes();
                    // Anything above 8 MiB is discarded
                    if (data.length > 8 * 1024 * 1024) return null;
                    return data;
                }
            } catch (Exception e) {
                return null;
            }
        }, EXEC).thenAccept(data -> ClientQueue.post(() -> callback.accept(data)));
    }

    public static void delete(String path, Consumer<Result> callback) {
        request("DELETE", path, null, callback);
    }

    public static void adminGet(String path, Consumer<Result> callback) {
        // Because the 401 handling compares the bearer with Session.token, a 401 on an admin call
        // does not clear the session unless both tokens are equal.
        requestWith("GET", path, null, Session.adminToken, callback);
    }

    public static void adminPost(String path, JsonObject body, Consumer<Result> callback) {
        requestWith("POST", path, body == null ? new JsonObject() : body, Session.adminToken, callback);
    }

    public static void adminPut(String path, JsonObject body, Consumer<Result> callback) {
        requestWith("PUT", path, body == null ? new JsonObject() : body, Session.adminToken, callback);
    }

    public static void adminDelete(String path, Consumer<Result> callback) {
        requestWith("DELETE", path, null, Session.adminToken, callback);
    }

    public static void request(String method, String path, JsonObject body, Consumer<Result> callback) {
        requestWith(method, path, body, Session.token, callback);
    }

    private static void requestWith(String method, String path, JsonObject body, String bearer, Consumer<Result> callback) {
        String url = GuildConfig.get().baseUrl + path;
        // The URL and body are built on the calling thread before the async hop. The serialized
        // body is reused unchanged if the GET is retried.
        String sent = body == null ? null : GSON.toJson(body);
        CompletableFuture.supplyAsync(() -> {
            Exception last = null;
            // GET requests are retried once; other methods are sent a single time
            int attempts = "GET".equals(method) ? 2 : 1;
            // Only exceptions from send cause a retry. HTTP error statuses come back as a Result,
            // so a 500 is not resent. If both GET attempts throw, last holds the second exception.
            for (int i = 0; i < attempts; i++) {
                try {
                    return send(method, url, bearer, sent);
                } catch (Exception e) {
                    last = e;
                }
            }
            DaldaVikClient.LOGGER.warn("[DaldaVik] {} {} 请求失败: {}", method, url, String.valueOf(last));
            return Result.fail(describe(last));
        }, EXEC).thenAccept(result -> ClientQueue.post(() -> {
            // The 401 must come from the current user token while logged in and more than 15
            // seconds after the last clear. This way a burst of parallel 401s produces only one
            // toast. The callback still receives the 401 result afterwards.
            if (result.status == 401 && bearer != null && !bearer.isEmpty()
                    && bearer.equals(Session.token)
                    && Session.isLoggedIn()
                    && System.currentTimeMillis() - lastAuthWarn > 15000) {
                lastAuthWarn = System.currentTimeMillis();
                Session.clear();
                Toasts.push("登录已过期，请重新登录");
            }
            callback.accept(result);
        }));
    }

    /**
     * Throws on connect or I/O failures. Any status the server returns, including 4xx and 5xx,
     * becomes a Result.
     */
    private static Result send(String method, String url, String bearer, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setInstanceFollowRedirects(true);
        if (bearer != null && !bearer.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        connection.setRequestProperty("Accept-Encoding", "gzip");
        if (body != null) {
            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length mode sends a Content-Length and streams the payload without buffering.
            // It has to be set before getOutputStream is called.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
        }
        int status = connection.getResponseCode();
        // Error statuses are read from getErrorStream, which can be null when there is no body. In
        // that case the text is "".
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            // If the gzip wrapper cannot be built, the response is read from the undecoded stream
            // instead.
            try {
                in = new GZIPInputStream(in, 8192);
            } catch (Throwable ignored) {
            }
        }
        String text = in == null ? "" : readAll(in);
        return Result.of(status, text);
    }

    /**
     * The try-with-resources closes the connection stream. Decoding the whole buffer at the end
     * keeps UTF-8 characters that are split across 4096-byte chunks intact.
     */
    private static String readAll(InputStream in) throws Exception {
        try (InputStream stream = in;
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Common network exceptions map to fixed user-facing texts. Any other exception yields its
     * message, or its class simple name when the message is null or blank.
     */
    private static String describe(Exception e) {
        if (e == null) {
            return "未知错误";
        }
        if (e instanceof ConnectException) {
            return "无法连接服务器（检查后台是否运行、地址是否正确）";
        }
        if (e instanceof SocketTimeoutException) {
            return "请求超时，请稍后重试";
        }
        if (e instanceof UnknownHostException) {
            return "服务器地址无法解析：" + GuildConfig.get().baseUrl;
        }
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }
}
