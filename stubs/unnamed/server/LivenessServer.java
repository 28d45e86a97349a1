/*
 * Stands in for the liveness service that the SDK reaches at "serviceUrl" (LivenessService,
 * ApiUploader); the service itself can't be had here. JDK only. Start it with
 *     java stubs/unnamed/server/LivenessServer.java <port>
 * It listens on 127.0.0.1 only. Every request needs an X-Api-Key header (401 without one).
 *   POST /sessions {tag, rotation, deviceId, livenessType, attempts, uploadMode} -> {id, tag, videoDisabled}
 *   POST /liveness {sessionId, tag, image (base64 JPEG), publicKey, video (base64, optional)}
 *        -> {sessionId, tag, liveness: PASSED | FAILED, final, reasons: [codes]}
 *   POST /videos?key=&sessionId=&attempt=&width=&height= (body: the video) -> {stored, videos}
 * Judging rule (judging a real face is the product's engine, not this stand-in's): the image's
 * luma (0.299 R + 0.587 G + 0.114 B) must have a standard deviation of at least 20. A flatter
 * image FAILS with LOW_CONTRAST, an unreadable or missing one with BAD_IMAGE. Each request uses
 * one of the session's attempts (0 or less: any number); a failure is final once they are used
 * up, a pass is always final.
 */
package unnamed.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** The liveness service stand-in: sessions, judged liveness requests and stored videos. */
public final class LivenessServer {
    static final double MIN_CONTRAST = 20;

    /** A started session and the API key it was started with. */
    public static final class Session {
        public final String id;
        public final String tag;
        public final String apiKey;
        public final int attempts;
        public int used;

        Session(String id, String tag, String apiKey, int attempts) {
            this.id = id;
            this.tag = tag;
            this.apiKey = apiKey;
            this.attempts = attempts;
        }
    }

    /** An uploaded video. */
    public record Video(String key, String sessionId, int attempt, int width, int height, byte[] data) {
    }

    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final List<Video> videos = new CopyOnWriteArrayList<>();
    public final HttpServer http;

    public LivenessServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Liveness service stand-in at " + new LivenessServer(Integer.parseInt(args[0])).url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("X-Api-Key");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String json = new String(body, StandardCharsets.UTF_8);
        String answer = key == null || key.isEmpty() ? null : switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
            case "POST /sessions" -> startSession(parse(json), key);
            case "POST /liveness" -> judge(parse(json));
            case "POST /videos" -> store(query(exchange.getRequestURI().getRawQuery()), body);
            default -> null;
        };
        byte[] out = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(key == null || key.isEmpty() ? HttpURLConnection.HTTP_UNAUTHORIZED : answer == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private String startSession(Map<String, String> config, String key) {
        String id = UUID.randomUUID().toString();
        String tag = config.getOrDefault("tag", "tag-" + id.substring(0, 8));
        sessions.put(id, new Session(id, tag, key, Integer.parseInt(config.getOrDefault("attempts", "1"))));
        return "{\"id\":" + quote(id) + ",\"tag\":" + quote(tag) + ",\"videoDisabled\":" + "NOT_UPLOAD".equals(config.get("uploadMode")) + "}";
    }

    private String judge(Map<String, String> request) {
        Session session = sessions.get(request.get("sessionId"));
        if (session == null) {
            return null;
        }
        session.used++;
        if (request.containsKey("video")) {
            videos.add(new Video(session.id, session.id, session.used, 0, 0, Base64.getDecoder().decode(request.get("video"))));
        }
        String reason;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(request.getOrDefault("image", ""))));
            reason = image == null ? "BAD_IMAGE" : contrast(image) < MIN_CONTRAST ? "LOW_CONTRAST" : null;
        } catch (IOException | IllegalArgumentException e) {
            reason = "BAD_IMAGE";
        }
        boolean isFinal = reason == null || session.attempts > 0 && session.used >= session.attempts;
        return "{\"sessionId\":" + quote(session.id) + ",\"tag\":" + quote(session.tag) + ",\"liveness\":\"" + (reason == null ? "PASSED" : "FAILED")
                + "\",\"final\":" + isFinal + ",\"reasons\":[" + (reason == null ? "" : quote(reason)) + "]}";
    }

    private String store(Map<String, String> params, byte[] data) {
        videos.add(new Video(params.get("key"), params.get("sessionId"), Integer.parseInt(params.getOrDefault("attempt", "0")),
                Integer.parseInt(params.getOrDefault("width", "0")), Integer.parseInt(params.getOrDefault("height", "0")), data));
        return "{\"stored\":" + data.length + ",\"videos\":" + videos.size() + "}";
    }

    /** The standard deviation of the image's luma. */
    static double contrast(BufferedImage image) {
        double sum = 0;
        double squares = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                double luma = 0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255);
                sum += luma;
                squares += luma * luma;
            }
        }
        double n = (double) image.getWidth() * image.getHeight();
        double mean = sum / n;
        return Math.sqrt(Math.max(0, squares / n - mean * mean));
    }

    /** The members of a flat JSON object, strings unescaped, other values as written. */
    static Map<String, String> parse(String s) {
        Map<String, String> members = new HashMap<>();
        int i = 0;
        while ((i = s.indexOf('"', i)) >= 0) {
            int end = s.indexOf('"', i + 1);
            String name = s.substring(i + 1, end);
            i = s.indexOf(':', end) + 1;
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            StringBuilder value = new StringBuilder();
            if (s.charAt(i) == '"') {
                for (i++; s.charAt(i) != '"'; i++) {
                    char c = s.charAt(i) == '\\' ? s.charAt(++i) : 0;
                    value.append(switch (c) {
                        case 0 -> s.charAt(i);
                        case 'n' -> '\n';
                        case 't' -> '\t';
                        case 'r' -> '\r';
                        case 'b' -> '\b';
                        case 'f' -> '\f';
                        case 'u' -> (char) Integer.parseInt(s.substring(i + 1, (i += 4) + 1), 16);
                        default -> c;
                    });
                }
                i++;
            } else {
                while (",}".indexOf(s.charAt(i)) < 0) {
                    value.append(s.charAt(i++));
                }
            }
            members.put(name, value.toString().trim());
        }
        return members;
    }

    static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** A JSON string. */
    static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }
}
