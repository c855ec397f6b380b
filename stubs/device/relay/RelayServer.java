// Stand-in for the relay server that CallSignalingService and CallActionReceiver talk to. JDK only;
// runs alone with `java stubs/device/relay/RelayServer.java PORT TOKEN` on 127.0.0.1, or in-process.
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RelayServer {
    // How long GET /v1/calls?wait=1 holds a request with nothing to report, well under the app's 32 s.
    static final long HOLD_MILLIS = 5_000;

    public final String token;
    public final HttpServer server;
    final List<String[]> notifications = new ArrayList<>(); // id, title, body, source; oldest first
    final List<String> receipts = new ArrayList<>();
    final Map<String, String[]> calls = new LinkedHashMap<>(); // id -> status, expiresAt, caller, channel

    public RelayServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        RelayServer relay = new RelayServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("relay listening on http://127.0.0.1:" + relay.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The sending side.
    public synchronized String queueNotification(String title, String body, String source) {
        String id = UUID.randomUUID().toString();
        notifications.add(new String[]{id, title, body, source});
        return id;
    }

    public synchronized String startCall(String caller, String channel, long lifetimeSeconds) {
        String id = UUID.randomUUID().toString();
        calls.put(id, new String[]{"ringing", Instant.now().plusSeconds(lifetimeSeconds).toString(), caller, channel});
        notifyAll();
        return id;
    }

    public synchronized List<String> receipts() {
        return new ArrayList<>(receipts);
    }

    public synchronized String callStatus(String callId) {
        String[] call = calls.get(callId);
        return call == null ? null : call[0];
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = exchange.getRequestMethod().equals("POST");
            Matcher matcher;
            if (!post && path.equals("/v1/notifications")) {
                send(exchange, 200, listNotifications());
            } else if (post && (matcher = Pattern.compile("/v1/notifications/([^/]+)/events").matcher(path)).matches()) {
                if (!"app_received".equals(field(body, "event"))) {
                    send(exchange, 400, "{\"error\":\"event\"}");
                    return;
                }
                synchronized (this) {
                    receipts.add(matcher.group(1));
                }
                send(exchange, 200, "{}");
            } else if (!post && path.equals("/v1/calls")) {
                send(exchange, 200, pollCalls(query == null ? "" : query));
            } else if (post && (matcher = Pattern.compile("/v1/calls/([^/]+)/actions").matcher(path)).matches()) {
                send(exchange, setCallStatus(matcher.group(1), "reject".equals(field(body, "action")) ? "rejected" : null));
            } else if (post && path.equals("/relay/notifications")) {
                send(exchange, 200, "{\"notificationId\":" + quote(queueNotification(field(body, "title"), field(body, "body"), field(body, "source"))) + "}");
            } else if (post && path.equals("/relay/calls")) {
                String lifetime = field(body, "lifetimeSeconds");
                String id = startCall(field(body, "callerDisplayName"), field(body, "channelDisplayName"),
                        lifetime == null ? 60 : Long.parseLong(lifetime));
                send(exchange, 200, "{\"callId\":" + quote(id) + "}");
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    synchronized String listNotifications() {
        StringBuilder out = new StringBuilder("[");
        for (int i = notifications.size() - 1; i >= 0; i--) {
            String[] n = notifications.get(i);
            out.append(out.length() > 1 ? "," : "").append("{\"notificationId\":").append(quote(n[0]))
                    .append(",\"title\":").append(quote(n[1])).append(",\"body\":").append(quote(n[2]))
                    .append(",\"source\":").append(quote(n[3])).append('}');
        }
        return out.append(']').toString();
    }

    // Calls that ring and are not yet seen, or are seen and no longer ring. Held while there are none.
    synchronized String pollCalls(String query) throws InterruptedException {
        Set<String> seen = new HashSet<>();
        boolean wait = false;
        for (String part : query.split("&")) {
            if (part.startsWith("seen=") && part.length() > 5) {
                seen.addAll(Arrays.asList(part.substring(5).split(",")));
            }
            wait |= part.equals("wait=1");
        }
        long deadline = System.currentTimeMillis() + HOLD_MILLIS;
        while (true) {
            StringBuilder items = new StringBuilder();
            for (Map.Entry<String, String[]> entry : calls.entrySet()) {
                String[] c = entry.getValue();
                boolean ringing = c[0].equals("ringing");
                if (ringing != seen.contains(entry.getKey())) {
                    items.append(items.length() > 0 ? "," : "").append("{\"callId\":").append(quote(entry.getKey()))
                            .append(",\"status\":").append(quote(c[0])).append(",\"expiresAt\":").append(quote(c[1]))
                            .append(",\"callerDisplayName\":").append(quote(c[2]))
                            .append(",\"channelDisplayName\":").append(quote(c[3])).append('}');
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (items.length() > 0 || !wait || left <= 0) {
                return "{\"items\":[" + items + "]}";
            }
            wait(left);
        }
    }

    synchronized int setCallStatus(String callId, String status) {
        String[] call = calls.get(callId);
        if (call == null || status == null) {
            return call == null ? 404 : 400;
        }
        call[0] = status;
        notifyAll();
        return 200;
    }

    static void send(HttpExchange exchange, int status) throws IOException {
        send(exchange, status, status == 200 ? "{}" : "{\"error\":" + status + "}");
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Reads a string or number field of a flat JSON object, as the clients send.
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2);
    }

    static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }
}
