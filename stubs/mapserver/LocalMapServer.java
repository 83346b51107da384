package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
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
 * Run alone: java -cp target/classes mapserver.LocalMapServer [port] (default 8189).
 */
public class LocalMapServer {

    private static final double STEP = 0.01;
    private static final int COLUMNS = 36001;
    private static final double SPEED_KMH = 50;

    private final HttpServer server;
    /** Requests answered, by command ("tile", "fv", "fr"). */
    public final Map<String, AtomicInteger> requests = new HashMap<>();

    public LocalMapServer(int nPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
        server.createContext("/", this::handle);
        for (String s : new String[] { "tile", "fv", "fr" })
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
        new LocalMapServer(nPort).start();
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
                    map.put(pair.substring(0, n), pair.substring(n + 1));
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
