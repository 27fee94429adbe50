// Stand-in for the FamilyMusic server that runs on the user's PC. It serves the endpoints the app
// calls, built from a library file at each request: java stubs/MediaServer.java <port> <library file>
// Each line of the library file: list, video_id, title, artist, thumbnail, file (relative to the
// library file), tab-separated; list is favorites, top_hits, podcasts/<section>,
// audiobooks/<section> or playlists/<name>. Lines starting with # are comments.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaServer {

    public static void main(String[] args) throws IOException {
        Path library = Path.of(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/", exchange -> {
            try (exchange) {
                answer(exchange, library);
            }
        });
        server.start();
        System.out.println("FamilyMusic stand-in on http://127.0.0.1:" + args[0] + ", library " + library);
    }

    private static void answer(HttpExchange exchange, Path library) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<String[]> songs = new ArrayList<>();
        for (String line : Files.readAllLines(library)) {
            if (!line.isBlank() && !line.startsWith("#")) songs.add(line.split("\t"));
        }
        String json = null;
        if (path.startsWith("/api/stream/")) {
            for (String[] song : songs) {
                if (song[1].equals(path.substring("/api/stream/".length()))) {
                    byte[] audio = Files.readAllBytes(library.resolveSibling(song[5]));
                    exchange.sendResponseHeaders(200, audio.length);
                    exchange.getResponseBody().write(audio);
                    return;
                }
            }
        } else if (path.equals("/api/favorites")) {
            json = tracks(songs, "favorites");
        } else if (path.equals("/api/home")) {
            json = "{\"top_hits\":" + tracks(songs, "top_hits") + "}";
        } else if (path.matches("/api/(podcasts|audiobooks|playlists)")) {
            // One section per name after the slash, in the order the library first names it.
            Map<String, String> sections = new LinkedHashMap<>();
            String prefix = path.substring("/api/".length()) + "/";
            for (String[] song : songs) {
                if (song[0].startsWith(prefix)) {
                    sections.computeIfAbsent(song[0].substring(prefix.length()), title ->
                            "{\"title\":" + quote(title) + ",\"tracks\":" + tracks(songs, prefix + title) + "}");
                }
            }
            json = "{\"sections\":[" + String.join(",", sections.values()) + "]}";
        }
        if (json == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The songs of one list as a JSON array of {"video_id", "title", "artist", "thumbnail"}. */
    private static String tracks(List<String[]> songs, String list) {
        List<String> tracks = new ArrayList<>();
        for (String[] song : songs) {
            if (song[0].equals(list)) {
                tracks.add("{\"video_id\":" + quote(song[1]) + ",\"title\":" + quote(song[2])
                        + ",\"artist\":" + quote(song[3]) + ",\"thumbnail\":" + quote(song[4]) + "}");
            }
        }
        return "[" + String.join(",", tracks) + "]";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
