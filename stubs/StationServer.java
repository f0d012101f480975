/*
 * Stand-in for the station's API server, which can't be had here. On the JDK alone it serves, on
 * localhost:
 *   /api/NowPlaying    {"current_track": track}
 *   /api/History       {"tracks": [track, ...]}: the tracks played before the current one, newest first
 *   /art/<n>.png, /art/<n>-large.png, /art/logo.png: small generated PNGs, one colour each
 * where a track is {"title", "artwork_url", "artwork_url_large"}. The tracks are the lines of a
 * playlist file ("Artist - Title"), each TRACK_MILLIS long, played in turn by the clock.
 * Start: java stubs/StationServer.java   (port 8089, as res/values/settings.xml names)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class StationServer {
    public static final int PORT = 8089;
    public static final String PLAYLIST = "stubs/playlist.txt";
    public static final long TRACK_MILLIS = 180000;
    public static final int LOGO_COLOR = 0xFF1E88E5;

    public static void main(String[] args) throws IOException {
        start(PORT, PLAYLIST);
        System.out.println("Station server on http://localhost:" + PORT + "/api/");
    }

    public static HttpServer start(int port, String playlist) throws IOException {
        List<String> tracks = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(playlist), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                tracks.add(line.trim());
            }
        }
        String base = "http://localhost:" + port + "/art/";

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/NowPlaying", exchange ->
                send(exchange, "application/json", "{\"current_track\":" + track(base, tracks, current(tracks)) + "}"));
        server.createContext("/api/History", exchange -> {
            int current = current(tracks);
            StringBuilder json = new StringBuilder("{\"tracks\":[");
            for (int i = 1; i < tracks.size(); i++) {
                json.append(i > 1 ? "," : "").append(track(base, tracks, Math.floorMod(current - i, tracks.size())));
            }
            send(exchange, "application/json", json.append("]}").toString());
        });
        server.createContext("/art/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/art/".length());
            boolean logo = name.equals("logo.png");
            int color = logo ? LOGO_COLOR : Color.HSBtoRGB(Integer.parseInt(name.split("[-.]")[0]) * 0.15f, 0.8f, 0.9f);
            int size = name.contains("large") ? 128 : 64;
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, color);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, "image/png", png.toByteArray());
        });
        server.start();
        return server;
    }

    static int current(List<String> tracks) {
        return (int) (System.currentTimeMillis() / TRACK_MILLIS % tracks.size());
    }

    static String track(String base, List<String> tracks, int index) {
        String title = tracks.get(index).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"title\":\"" + title + "\",\"artwork_url\":\"" + base + index + ".png\",\"artwork_url_large\":\""
                + base + index + "-large.png\"}";
    }

    static void send(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
