package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the meeting server's web side, which can't be had here: a small HTTP server on
 * 127.0.0.1 (a free port) started by StandInServer. It keeps uploaded files and serves them back,
 * answers the forgotten-password form and lists the user's recordings. The addresses handed out
 * at sign-in point here.
 */
final class StandInHttp {
    private final StandInServer owner;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger inFlight = new AtomicInteger();

    StandInHttp(StandInServer owner) {
        this.owner = owner;
        try {
            server = HttpServer.create(new InetSocketAddress(StandInServer.HOST, 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    int inFlight() {
        return inFlight.get();
    }

    void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    byte[] file(String id) {
        return id == null ? null : files.get(id);
    }

    void remove(String id) {
        files.remove(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String page = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            switch (page) {
                case "uploadfile.php":
                case "newuploadfile.php":
                case "uploadpresentation.php":
                    upload(exchange, body);
                    break;
                case "downloadfile.php":
                    download(exchange, query.get("filename"));
                    break;
                case "forgotpassword.php": {
                    Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                    boolean ok = !isEmpty(form.get("username")) && !isEmpty(form.get("email"));
                    reply(exchange, 200, "<r><status>" + (ok ? "success" : "failure") + "</status></r>");
                    break;
                }
                case "recordings.php":
                    reply(exchange, 200, recordings(query.get("username")));
                    break;
                default:
                    reply(exchange, 404, "");
                    break;
            }
        } finally {
            inFlight.decrementAndGet();
        }
    }

    /** Keeps the multipart part "uploadedfile" under its file name (a document's extension dropped). */
    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type == null || !type.contains("boundary=") ? "" : type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"uploadedfile\"");
        int data = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = data < 0 || boundary.isEmpty() ? -1 : text.indexOf("\r\n--" + boundary, data);
        if (end < 0) {
            reply(exchange, 200, "<r><status>failure</status><message>no_file</message></r>");
            return;
        }
        String header = text.substring(part, data);
        String name = header.contains("filename=") ? header.substring(header.indexOf("filename=") + 9).split("[\r\n;]")[0].replace("\"", "").trim() : "";
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        byte[] content = new byte[end - data - 4];
        System.arraycopy(body, data + 4, content, 0, content.length);
        files.put(name, content);
        reply(exchange, 200, "<r><status>success</status><message>file_upload_success</message></r>");
    }

    private void download(HttpExchange exchange, String id) throws IOException {
        byte[] content = file(id);
        if (content == null) {
            reply(exchange, 404, "");
            return;
        }
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    /** The recordings of meetings the user (named in the address the server handed out) owned or was invited to. */
    private String recordings(String user) {
        StringBuilder sb = new StringBuilder("<recordings>");
        synchronized (owner.recordings) {
            for (Map<String, String> r : owner.recordings) {
                List<String> people = com.pelvino.tritonsdk.TritonUtil.splitCommaList(r.get("participants"));
                if (user != null && people.contains(user)) {
                    sb.append("<recording>");
                    for (Map.Entry<String, String> field : r.entrySet()) {
                        if (!field.getKey().equals("participants")) {
                            sb.append(StandInServer.el(field.getKey(), field.getValue()));
                        }
                    }
                    sb.append("</recording>");
                }
            }
        }
        return sb.append("</recordings>").toString();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) {
            return values;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
