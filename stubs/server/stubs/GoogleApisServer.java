/*
 * Working replacement for Google's Directions and Place Autocomplete web APIs, which can't be
 * reached here. Own code: directions run from the origin to the destination through computed
 * points, in encoded polylines; autocomplete predictions come from stubs/server/lugares.txt. It
 * listens on 127.0.0.1; point the app at it with the system property conexiom.maps.url.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers two Google web API paths from local data: directions as two straight encoded-polyline
 * steps forming an L, not along roads as Google's routes are, and autocomplete as case-insensitive
 * substring matches against lines of lugares.txt.
 */
public class GoogleApisServer extends LocalServer {
    private static final int POINTS_PER_STEP = 5;
    private final List<String> places;

    public GoogleApisServer(File dataDir) throws IOException {
        places = Files.readAllLines(new File(dataDir, "lugares.txt").toPath(), StandardCharsets.UTF_8);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String json;
        int status = 200;
        if (path.endsWith("/directions/json")) {
            json = directions(query.get("origin"), query.get("destination"));
        } else if (path.endsWith("/place/queryautocomplete/json")) {
            json = autocomplete(query.get("input"));
        } else {
            status = 404;
            json = "{\"status\":\"NOT_FOUND\"}";
        }
        reply(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Two steps: north or south along the origin's meridian, then east or west to the destination. */
    static String directions(String origin, String destination) {
        double[] from = point(origin);
        double[] to = point(destination);
        // Only "lat,lng" text is accepted here, while Google's Directions API also takes addresses
        // and place names; anything else gives INVALID_REQUEST with no routes.
        if (from == null || to == null) {
            return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        }
        double[] corner = {to[0], from[1]};
        return "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"steps\":[" + step(from, corner) + "," + step(corner, to) + "]}]}]}";
    }

    private static double[] point(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String step(double[] from, double[] to) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (int i = 0; i <= POINTS_PER_STEP; i++) {
            long lat = Math.round((from[0] + (to[0] - from[0]) * i / POINTS_PER_STEP) * 1e5);
            long lng = Math.round((from[1] + (to[1] - from[1]) * i / POINTS_PER_STEP) * 1e5);
            encode(lat - lastLat, encoded);
            encode(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        String points = encoded.toString().replace("\\", "\\\\");
        return String.format(Locale.US, "{\"start_location\":{\"lat\":%.5f,\"lng\":%.5f},"
                + "\"end_location\":{\"lat\":%.5f,\"lng\":%.5f},\"polyline\":{\"points\":\"%s\"}}",
                from[0], from[1], to[0], to[1], points);
    }

    /** The encoded-polyline format: zigzag, then 5-bit chunks offset by 63. */
    static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private String autocomplete(String input) {
        StringBuilder predictions = new StringBuilder();
        String wanted = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        for (String place : places) {
            if (!wanted.isEmpty() && !place.trim().isEmpty() && place.toLowerCase(Locale.ROOT).contains(wanted)) {
                // Each prediction carries only a description, whereas Google's predictions also
                // include fields such as place_id.
                predictions.append(predictions.length() == 0 ? "" : ",")
                        .append("{\"description\":\"").append(place.replace("\"", "\\\"")).append("\"}");
            }
        }
        return "{\"status\":\"" + (predictions.length() == 0 ? "ZERO_RESULTS" : "OK") + "\",\"predictions\":["
                + predictions + "]}";
    }
}
