package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the map servers the OpenStreetMap control calls (a tile server and an osm2po
 * routing server), on 127.0.0.1 only.
 * - GET /Z/X/Y.png: a plain 256x256 PNG tile, in one of two colours by the parity of X+Y so that
 *   neighbouring tiles tell apart; a tile outside the zoom level's grid is 404.
 * - GET /?cmd=fv&amp;lat=..&amp;lon=..: "vertex,lat,lon", the closest vertex of a road grid with a
 *   crossing every 0.01 degrees.
 * - GET /?cmd=fr&amp;source=..&amp;target=..&amp;format=geojson: the shortest route between two
 *   vertices along that grid (north-south first, then east-west) as a GeoJSON FeatureCollection of
 *   LineString segments with their length (km) and time (hours at 50 km/h).
 * - GET .../directions/json?origin=LAT,LNG&amp;destination=LAT,LNG[&amp;waypoints=via:LAT%2CLNG%7C...]:
 *   a route as Google's Directions web service answers it, along the same grid from the vertex
 *   closest to each point to the next: one leg between two points in a row, one step a leg, the
 *   points as encoded polylines (the whole route in overview_polyline).
 * - GET or POST .../geocode/json?address=..: the position of an address it knows, as Google's
 *   Geocoding web service answers it; ZERO_RESULTS for others. It knows the addresses of the data
 *   file named when it starts: one a line, "address;latitude;longitude" (addresses.csv beside
 *   this file holds the shipped app's shops).
 * Run alone: java -cp target/classes mapserver.LocalMapServer [port [addresses file]] (default
 * 8189 and stubs/mapserver/addresses.csv).
 */
public class LocalMapServer {

    private static final double STEP = 0.01;
    private static final int COLUMNS = 36001;
    private static final double SPEED_KMH = 50;
    /** The addresses the geocoder knows, lower case, with their latitude and longitude. */
    private final Map<String, double[]> addresses = new HashMap<>();

    private final HttpServer server;
    /** Requests answered, by command ("tile", "fv", "fr", "directions", "geocode"). */
    public final Map<String, AtomicInteger> requests = new HashMap<>();

    public LocalMapServer(int nPort, Path addressesFile) throws IOException {
        for (String sLine : Files.readAllLines(addressesFile, StandardCharsets.UTF_8)) {
            String[] fields = sLine.split(";");
            if (fields.length == 3)
                addresses.put(fields[0].trim().toLowerCase(Locale.ROOT), new double[] { Double.parseDouble(fields[1].trim()), Double.parseDouble(fields[2].trim()) });
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
        server.createContext("/", this::handle);
        for (String s : new String[] { "tile", "fv", "fr", "directions", "geocode" })
            requests.put(s, new AtomicInteger());
    }

    public LocalMapServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int nPort = args.length > 0 ? Integer.parseInt(args[0]) : 8189;
        new LocalMapServer(nPort, Paths.get(args.length > 1 ? args[1] : "stubs/mapserver/addresses.csv")).start();
        System.out.println("Map server on http://127.0.0.1:" + nPort + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String sPath = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (sPath.endsWith(".png")) {
                String[] parts = sPath.substring(1, sPath.length() - 4).split("/");
                int z = Integer.parseInt(parts[0]), x = Integer.parseInt(parts[1]), y = Integer.parseInt(parts[2]);
                if (z < 0 || z > 30 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) {
                    reply(exchange, 404, "text/plain", "No such tile".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                requests.get("tile").incrementAndGet();
                reply(exchange, 200, "image/png", plainPng(256, (x + y) % 2 == 0 ? 0xE8E4D8 : 0xD4E6C8));
            } else if ("fv".equals(query.get("cmd"))) {
                requests.get("fv").incrementAndGet();
                int i = (int) Math.round(Double.parseDouble(query.get("lat")) / STEP) + 9000;
                int j = (int) Math.round(Double.parseDouble(query.get("lon")) / STEP) + 18000;
                reply(exchange, 200, "text/plain", String.format(Locale.US, "%d,%.6f,%.6f",
                        i * COLUMNS + j, lat(i), lon(j)).getBytes(StandardCharsets.UTF_8));
            } else if ("fr".equals(query.get("cmd"))) {
                requests.get("fr").incrementAndGet();
                reply(exchange, 200, "application/json",
                        route(Integer.parseInt(query.get("source")), Integer.parseInt(query.get("target")))
                                .getBytes(StandardCharsets.UTF_8));
            } else if (sPath.endsWith("/directions/json")) {
                requests.get("directions").incrementAndGet();
                List<double[]> stops = new ArrayList<>();
                stops.add(point(query.get("origin")));
                if (query.containsKey("waypoints"))
                    for (String sVia : query.get("waypoints").split("\\|"))
                        stops.add(point(sVia.replace("via:", "")));
                stops.add(point(query.get("destination")));
                reply(exchange, 200, "application/json", directions(stops).getBytes(StandardCharsets.UTF_8));
            } else if (sPath.endsWith("/geocode/json")) {
                requests.get("geocode").incrementAndGet();
                double[] position = addresses.get(String.valueOf(query.get("address")).trim().toLowerCase(Locale.ROOT));
                reply(exchange, 200, "application/json", (position == null ? "{\"status\":\"ZERO_RESULTS\",\"results\":[]}"
                        : String.format(Locale.US, "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"%s\","
                        + "\"geometry\":{\"location\":{\"lat\":%.6f,\"lng\":%.6f}}}]}", query.get("address"), position[0], position[1]))
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 400, "text/plain", "Unknown request".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static double lat(int i) {
        return (i - 9000) * STEP;
    }

    private static double lon(int j) {
        return (j - 18000) * STEP;
    }

    /** One segment a grid step, first along the meridian of the source, then along the target's parallel. */
    private static String route(int nSource, int nTarget) {
        int i = nSource / COLUMNS, j = nSource % COLUMNS;
        int ti = nTarget / COLUMNS, tj = nTarget % COLUMNS;
        StringBuilder sb = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        int nPos = 0;
        while (i != ti || j != tj) {
            int ni = i != ti ? i + Integer.signum(ti - i) : i;
            int nj = i != ti ? j : j + Integer.signum(tj - j);
            double dKm = distanceKm(lat(i), lon(j), lat(ni), lon(nj));
            if (nPos > 0)
                sb.append(',');
            sb.append(String.format(Locale.US, "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\","
                            + "\"coordinates\":[[%.6f,%.6f],[%.6f,%.6f]]},\"properties\":{\"id\":%d,\"pos\":%d,"
                            + "\"source\":%d,\"target\":%d,\"length\":%.6f,\"time\":%.6f}}",
                    lon(j), lat(i), lon(nj), lat(ni), nPos + 1, nPos, i * COLUMNS + j, ni * COLUMNS + nj,
                    dKm, dKm / SPEED_KMH));
            i = ni;
            j = nj;
            nPos++;
        }
        return sb.append("]}").toString();
    }

    private static double[] point(String sLatLng) {
        String[] parts = sLatLng.split(",");
        return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
    }

    /** A Directions answer: one leg from each stop to the next along the grid, its vertices as one step. */
    private static String directions(List<double[]> stops) {
        StringBuilder legs = new StringBuilder();
        List<double[]> all = new ArrayList<>();
        for (int n = 0; n + 1 < stops.size(); n++) {
            int i = (int) Math.round(stops.get(n)[0] / STEP) + 9000, j = (int) Math.round(stops.get(n)[1] / STEP) + 18000;
            int ti = (int) Math.round(stops.get(n + 1)[0] / STEP) + 9000, tj = (int) Math.round(stops.get(n + 1)[1] / STEP) + 18000;
            List<double[]> leg = new ArrayList<>();
            leg.add(new double[] { lat(i), lon(j) });
            while (i != ti || j != tj) {
                if (i != ti)
                    i += Integer.signum(ti - i);
                else
                    j += Integer.signum(tj - j);
                leg.add(new double[] { lat(i), lon(j) });
            }
            all.addAll(all.isEmpty() ? leg : leg.subList(1, leg.size()));
            legs.append(n > 0 ? "," : "").append("{\"steps\":[{\"polyline\":{\"points\":\"").append(encode(leg)).append("\"}}]}");
        }
        return "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"" + encode(all) + "\"},\"legs\":["
                + legs + "]}]}";
    }

    /**
     * Google's encoded polyline: each coordinate's change from the last, in 1e-5 degrees, in 5-bit
     * chunks; escaped for a JSON string (its characters include the backslash).
     */
    private static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lLastLat = 0, lLastLng = 0;
        for (double[] point : points) {
            long lLat = Math.round(point[0] * 1e5), lLng = Math.round(point[1] * 1e5);
            for (long lDelta : new long[] { lLat - lLastLat, lLng - lLastLng }) {
                long lValue = lDelta < 0 ? ~(lDelta << 1) : lDelta << 1;
                while (lValue >= 0x20) {
                    sb.append((char) ((0x20 | (lValue & 0x1f)) + 63));
                    lValue >>= 5;
                }
                sb.append((char) (lValue + 63));
            }
            lLastLat = lLat;
            lLastLng = lLng;
        }
        return sb.toString().replace("\\", "\\\\");
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseQuery(String sQuery) {
        Map<String, String> map = new HashMap<>();
        if (sQuery != null)
            for (String pair : sQuery.split("&")) {
                int n = pair.indexOf('=');
                if (n > 0)
                    map.put(pair.substring(0, n), URLDecoder.decode(pair.substring(n + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    private static void reply(HttpExchange exchange, int nStatus, String sType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", sType);
        exchange.sendResponseHeaders(nStatus, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** A square PNG of one RGB colour. */
    static byte[] plainPng(int nSize, int nRgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw, new Deflater())) {
            byte[] row = new byte[1 + nSize * 3];
            for (int x = 0; x < nSize; x++) {
                row[1 + x * 3] = (byte) (nRgb >> 16);
                row[2 + x * 3] = (byte) (nRgb >> 8);
                row[3 + x * 3] = (byte) nRgb;
            }
            for (int y = 0; y < nSize; y++)
                deflater.write(row);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(nSize);
        h.writeInt(nSize);
        h.write(new byte[] { 8, 2, 0, 0, 0 });
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String sType, byte[] data) throws IOException {
        byte[] type = sType.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
