// Stand-in for the ad service, which can't be had here: a small HTTP server on a free loopback
// port that serves the files kept in stubs/test/resources/adservice, with its own address put
// into the URLs they carry. It serves the SDK config (/adcfg), the placement hierarchy (/ph), the
// ad list (/adlist/<crystal id>/<device level>, with server_time from the clock and each image's
// size, md5 and dimensions read from its file), the theme pack (/theme.zip, zipped from theme/),
// the creatives (/creatives/<file>) and a preview ad (/api/1/AdPreview?adid=N), and takes crash
// reports (POST /api/1/CrashReports), printing each and keeping them for tests. It starts the
// debug server stand-in too, which the config names. Tests and the start command run it
// in-process; main() runs it alone.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AdServiceStandIn {
    /** The setting that points the SDK at a server (read by com.torrobex.sdk.config.Config). */
    public static final String SETTING = "torrobex.server";
    private static final String DATA = "/adservice/";

    private static HttpServer server;
    private static String base;
    /** Crash reports received, in order. */
    public static final List<JSONObject> crashReports = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Ad list requests received, in order, by path. */
    public static final List<String> adListRequests = Collections.synchronizedList(new ArrayList<String>());
    /** While false, every request is answered 503, as by a server that is down. */
    public static volatile boolean up = true;

    public static synchronized String start() throws IOException, InterruptedException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", AdServiceStandIn::handle);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            DebugServerStandIn.launch();
            System.out.println("[ad service stand-in] listening at " + base);
        }
        System.setProperty(SETTING, base);
        up = true;
        crashReports.clear();
        adListRequests.clear();
        return base;
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("[ad service stand-in] " + ex.getRequestMethod() + " " + ex.getRequestURI());
        byte[] body;
        String type = "application/json";
        try {
            if (!up) {
                send(ex, 503, "text/plain", "down".getBytes());
                return;
            }
            if (path.equals("/adcfg")) {
                body = text("config.json").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/ph")) {
                body = text("ph.json").getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/adlist/")) {
                adListRequests.add(path);
                body = adList().toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/1/AdPreview")) {
                body = previewAd(ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/1/CrashReports") && ex.getRequestMethod().equals("POST")) {
                JSONObject report = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                System.out.println("[ad service stand-in] crash report: " + report);
                crashReports.add(report);
                // Any body that parses as JSON is accepted and answered with an empty object;
                // nothing else in the report is checked.
                body = "{}".getBytes();
            } else if (path.equals("/theme.zip")) {
                body = themePack();
                type = "application/zip";
            } else if (path.startsWith("/creatives/")) {
                body = bytes("creatives/" + path.substring("/creatives/".length()));
                // Every creative is sent as image/png, whatever its file holds.
                type = "image/png";
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
                return;
            }
            send(ex, 200, type, body);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] bytes(String name) throws IOException {
        try (InputStream in = AdServiceStandIn.class.getResourceAsStream(DATA + name)) {
            if (in == null) {
                throw new IOException("no stand-in file " + name);
            }
            return in.readAllBytes();
        }
    }

    private static String text(String name) throws IOException {
        return new String(bytes(name), StandardCharsets.UTF_8).replace("{{BASE}}", base)
                .replace("{{DEBUG}}", DebugServerStandIn.url());
    }

    /** The ad list with the clock's time and each image's real size, md5 and dimensions. */
    static JSONObject adList() throws Exception {
        JSONObject list = new JSONObject(text("adlist.json"));
        list.put("server_time", System.currentTimeMillis());
        JSONArray items = list.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject assets = items.getJSONObject(i).getJSONObject("assets");
            for (java.util.Iterator<String> keys = assets.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject asset = assets.getJSONObject(key);
                if (asset.getString("type").equals("image")) {
                    String url = asset.getString("url");
                    byte[] file = bytes("creatives/" + url.substring(url.lastIndexOf('/') + 1));
                    asset.put("size", file.length);
                    asset.put("md5", md5(file));
                    // a PNG keeps its width and height at bytes 16 to 23
                    asset.put("width", readInt(file, 16));
                    asset.put("height", readInt(file, 20));
                }
            }
        }
        return list;
    }

    private static String previewAd(URI uri) throws Exception {
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        int adid = Integer.parseInt(query.replaceAll(".*adid=(\\d+).*", "$1"));
        JSONArray items = adList().getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("adid") == adid) {
                return items.getJSONObject(i).toString();
            }
        }
        throw new IOException("no ad " + adid);
    }

    private static byte[] themePack() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            for (String name : text("theme/files.txt").split("\\s+")) {
                if (!name.isEmpty()) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(bytes("theme/" + name));
                    zip.closeEntry();
                }
            }
        }
        return buf.toByteArray();
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
