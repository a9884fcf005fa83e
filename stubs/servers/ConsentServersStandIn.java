// Stand-in for the consent servers that the consent SDK names, which can't be reached here:
// consent.trustarc.com answers the behavior (the real one decides by the caller's region, this one
// answers the behavior it was started with), and mobile-consent.trustarc.com the manifest of a
// domain's consent page (each file with its lastModified and link) and the files themselves. Every
// domain gets the same files: the plainest working consent page, unless others are put in its
// place. Both answer formatted JSON, over several lines. Both hosts are mapped to this machine by
// the JVM's hosts file.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static servers.StandInServers.answer;

public final class ConsentServersStandIn {
    public static final String BEHAVIOR_HOST = "consent.trustarc.com";
    public static final String FILES_HOST = "mobile-consent.trustarc.com";
    private static final HeldCertificate certificate = StandInServers.trustedCertificate(BEHAVIOR_HOST, FILES_HOST);

    /**
     * The consent page: the app hands it the stored consents (tracker to "1" or "0") through
     * loadConsentData, and points window.nativeObj.saveConsent at its bridge, which saves the
     * chosen ones and closes the screen; back (goBack) saves them too.
     */
    private static final String PAGE = "<!DOCTYPE html>\n"
            + "<html>\n<head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
            + "<title>Privacy preferences</title></head>\n<body>\n"
            + "<h1>Privacy preferences</h1>\n"
            + "<p><label><input type=\"checkbox\" name=\"analytics\"> Analytics</label></p>\n"
            + "<p><label><input type=\"checkbox\" name=\"ads\"> Advertising</label></p>\n"
            + "<button onclick=\"save()\">Save</button>\n"
            + "<script>\n"
            + "window.nativeObj = {};\n"
            + "var boxes = document.querySelectorAll('input');\n"
            + "window.loadConsentData = function (consents) {\n"
            + "  boxes.forEach(function (box) { box.checked = consents[box.name] === '1'; });\n"
            + "};\n"
            + "function save() {\n"
            + "  var consents = {};\n"
            + "  boxes.forEach(function (box) { consents[box.name] = box.checked ? '1' : '0'; });\n"
            + "  window.nativeObj.saveConsent(JSON.stringify(consents));\n"
            + "}\n"
            + "window.goBack = save;\n"
            + "</script>\n</body>\n</html>\n";

    /** A file of the consent page, with the time it was last changed. */
    public record Asset(String content, long lastModified) {
    }

    /** The consent page's files, by name. */
    public final Map<String, Asset> files = new ConcurrentHashMap<>(Map.of("index.html", new Asset(PAGE, 1)));
    private final String behavior;
    private HttpsServer server;

    public ConsentServersStandIn(String behavior) {
        this.behavior = behavior;
    }

    public ConsentServersStandIn start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(FILES_HOST, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInServers.serverContext(certificate)));
        server.createContext("/behavior", exchange -> answer(exchange, 200, "{\n  \"behavior\": \"" + behavior + "\"\n}\n"));
        server.createContext("/api/manifest/", this::manifest);
        server.createContext("/assets/", this::asset);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void manifest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONArray assets = new JSONArray();
            for (Map.Entry<String, Asset> file : files.entrySet()) {
                assets.put(new JSONObject().put("name", file.getKey())
                        .put("lastModified", file.getValue().lastModified())
                        .put("link", "https://" + FILES_HOST + "/assets/" + file.getKey()));
            }
            answer(exchange, 200, new JSONObject().put("domain", path.substring(path.lastIndexOf('/') + 1))
                    .put("assets", assets).toString(2));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void asset(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Asset asset = files.get(path.substring(path.lastIndexOf('/') + 1));
        if (asset == null) {
            answer(exchange, 404, "");
        } else {
            String type = path.endsWith(".html") ? "text/html" : path.endsWith(".js") ? "text/javascript" : "text/plain";
            answer(exchange, 200, type, asset.content().getBytes(StandardCharsets.UTF_8));
        }
    }
}
