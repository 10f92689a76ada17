/*
 * Unlike the real ntfy server, this stub serves only plain-body publishing and the
 * newline-delimited JSON subscribe stream; ntfy also offers SSE, raw and WebSocket streams and
 * reads publish headers such as Title, Priority and Tags, all of which this stub ignores, so a
 * stored message holds only its topic and body.
 */
package ntfy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the ntfy-style publish/subscribe server the app talks to (the public server cannot
 * be reached here). It keeps messages per topic in memory and serves what the app uses:
 * POST or PUT /topic stores the raw body as the message (an optional TTL header such as 1m, 5m,
 * 12h or 24h sets its expiry, else 12 hours) and answers with the message as JSON;
 * GET /topic/json?poll=1[&since=id|duration|all] returns the cached messages as one JSON object
 * per line and closes; GET /topic/json[?since=...] returns them and then streams new ones, with a
 * keepalive line at least every 45 seconds.
 * Run alone: java stubs/ntfy/NtfyServer.java PORT
 */
public final class NtfyServer {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final long DEFAULT_TTL_MS = 12 * 3600_000L;
    private static final Object END = new Object();

    /** One stored message. */
    public static final class Message {
        public final String id;
        public final long time;
        public final long expires;
        public final String topic;
        public final String message;

        Message(String id, long time, long expires, String topic, String message) {
            this.id = id;
            this.time = time;
            this.expires = expires;
            this.topic = topic;
            this.message = message;
        }

        String toJson() {
            return "{\"id\":\"" + id + "\",\"time\":" + time + ",\"expires\":" + expires + ",\"event\":\"message\",\"topic\":\""
                    + escape(topic) + "\",\"message\":\"" + escape(message) + "\"}";
        }
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, List<Message>> topics = new HashMap<>();
    private final Map<String, List<LinkedBlockingQueue<Object>>> subscribers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final long keepaliveMs;

    public NtfyServer(int port, long keepaliveMs) throws IOException {
        this.keepaliveMs = keepaliveMs;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one). */
    public static NtfyServer start(int port) throws IOException {
        NtfyServer s = new NtfyServer(port, 45_000L);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL the app is pointed at, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        synchronized (this) {
            for (List<LinkedBlockingQueue<Object>> list : subscribers.values()) {
                for (LinkedBlockingQueue<Object> q : list) q.add(END);
            }
        }
        server.stop(0);
        pool.shutdownNow();
    }

    /** The unexpired messages of a topic, oldest first. */
    public synchronized List<Message> messages(String topic) {
        List<Message> out = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000L;
        for (Message m : topics.getOrDefault(topic, new ArrayList<>())) {
            if (m.expires > now) out.add(m);
        }
        return out;
    }

    /** Stores a message as a POST would, and hands it to the topic's subscribers. */
    public synchronized Message publish(String topic, String body, String ttl) {
        long now = System.currentTimeMillis();
        long ttlMs = ttl != null ? parseDuration(ttl.trim()) : -1L;
        if (ttlMs <= 0) ttlMs = DEFAULT_TTL_MS;
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 12; i++) id.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        Message m = new Message(id.toString(), now / 1000L, (now + ttlMs) / 1000L, topic, body);
        topics.computeIfAbsent(topic, k -> new ArrayList<>()).add(m);
        for (LinkedBlockingQueue<Object> q : subscribers.getOrDefault(topic, new ArrayList<>())) q.add(m);
        return m;
    }

    /** "30s", "5m", "12h", "1d" in milliseconds; -1 when unreadable. */
    static long parseDuration(String text) {
        if (text == null || text.isEmpty()) return -1L;
        char unit = text.charAt(text.length() - 1);
        long mult = unit == 's' ? 1000L : unit == 'm' ? 60_000L : unit == 'h' ? 3600_000L : unit == 'd' ? 86_400_000L : -1L;
        try {
            return mult < 0 ? Long.parseLong(text) * 1000L : Long.parseLong(text.substring(0, text.length() - 1)) * mult;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            q.put(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1));
        }
        return q;
    }

    private synchronized List<Message> cachedSince(String topic, String since, boolean poll) {
        List<Message> all = messages(topic);
        if (since == null) return poll ? all : new ArrayList<>();
        if (since.equals("all")) return all;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(since)) return new ArrayList<>(all.subList(i + 1, all.size()));
        }
        // ntfy also accepts since as a Unix timestamp or as latest; this stub reads a bare number
        // as a duration in seconds, and latest, like any other unreadable value, returns every
        // cached message rather than only the newest.
        long ms = parseDuration(since);
        if (ms < 0) return all;
        long from = (System.currentTimeMillis() - ms) / 1000L;
        List<Message> out = new ArrayList<>();
        for (Message m : all) if (m.time >= from) out.add(m);
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String[] parts = path.substring(1).split("/");
            // ntfy limits topic names to letters, digits, dash and underscore, at most 64
            // characters, and lets one subscribe path name several comma-separated topics; in this
            // stub, any non-empty single path segment is a single topic name, commas included.
            if ((method.equals("POST") || method.equals("PUT")) && parts.length == 1 && !parts[0].isEmpty()) {
                byte[] body;
                try (InputStream in = ex.getRequestBody()) {
                    // The whole body becomes the message whatever its size, whereas ntfy caps a
                    // message body at 4096 bytes and treats a larger one as an attachment or
                    // refuses it.
                    body = in.readAllBytes();
                }
                Message m = publish(parts[0], new String(body, StandardCharsets.UTF_8), ex.getRequestHeaders().getFirst("TTL"));
                send(ex, 200, m.toJson() + "\n");
            } else if (method.equals("GET") && parts.length == 2 && parts[1].equals("json")) {
                Map<String, String> q = query(ex.getRequestURI());
                boolean poll = q.containsKey("poll") && !q.get("poll").equals("0");
                subscribe(ex, parts[0], q.get("since"), poll);
            } else {
                send(ex, 404, "{\"error\":\"not found\"}\n");
            }
        } finally {
            ex.close();
        }
    }

    private void subscribe(HttpExchange ex, String topic, String since, boolean poll) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        List<Message> cached;
        synchronized (this) {
            cached = cachedSince(topic, since, poll);
            if (!poll) subscribers.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(queue);
        }
        try {
            for (Message m : cached) line(out, m.toJson());
            if (poll) return;
            line(out, "{\"event\":\"open\",\"topic\":\"" + escape(topic) + "\",\"time\":" + System.currentTimeMillis() / 1000L + "}");
            while (true) {
                Object next = queue.poll(keepaliveMs, TimeUnit.MILLISECONDS);
                if (next == END) return;
                if (next == null) {
                    line(out, "{\"event\":\"keepalive\",\"topic\":\"" + escape(topic) + "\",\"time\":" + System.currentTimeMillis() / 1000L + "}");
                } else {
                    line(out, ((Message) next).toJson());
                }
            }
        } catch (InterruptedException | IOException e) {
            // The subscriber went away or the server stops.
        } finally {
            synchronized (this) {
                List<LinkedBlockingQueue<Object>> list = subscribers.get(topic);
                if (list != null) list.remove(queue);
            }
        }
    }

    private static void line(OutputStream out, String json) throws IOException {
        out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        NtfyServer s = start(port);
        System.out.println("ntfy stand-in listening on " + s.baseUrl());
        Thread.currentThread().join();
    }
}
