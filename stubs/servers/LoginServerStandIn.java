// Stand-in for the login server, a sign-in service that can't be had here. It serves the host that
// the app's settings name (src/main/res/values/login.xml), which the JVM's hosts file maps to this
// machine, with only what the login library calls:
// - the authorize request (plain http for the implicit flow, https where the explicit login page
//   ends once the user has logged in) redirects to the given redirect URL with a fresh code;
// - the token request answers fresh tokens for a code (once) or a refresh token that it issued,
//   and "invalid_grant" for any other;
// - the iiamsid request sets a fresh iiamsid cookie.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.tls.HeldCertificate;

import static servers.StandInServers.answer;

public final class LoginServerStandIn {
    public static final String HOST = "login.provider.example";
    private static final HeldCertificate certificate = StandInServers.trustedCertificate(HOST);

    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    private HttpsServer https;

    public LoginServerStandIn start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(HOST, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(StandInServers.serverContext(certificate)));
        http.createContext("/auth/oauth2/authorize", this::authorize);
        https.createContext("/auth/oauth2/authorize", this::authorize);
        https.createContext("/auth/oauth2/access_token", this::token);
        https.createContext("/am/session/proxy/mii", this::iiamsId);
        http.start();
        https.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        String redirect = form(exchange.getRequestURI().getRawQuery()).get("redirect_uri");
        if (redirect == null) {
            answer(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        exchange.getResponseHeaders().set("Location", redirect + "?code=" + fresh(codes));
        answer(exchange, 302, "");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = form.get("grant_type");
        boolean issued = "authorization_code".equals(grant) ? codes.remove(form.get("code"))
                : "refresh_token".equals(grant) && refreshTokens.contains(form.get("refresh_token"));
        if (!issued) {
            answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        answer(exchange, 200, "{\"access_token\":\"" + fresh(null) + "\",\"refresh_token\":\"" + fresh(refreshTokens)
                + "\",\"id_token\":\"" + fresh(null) + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private void iiamsId(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Set-Cookie", "iiamsid=" + fresh(null) + "; Path=/; Secure; HttpOnly");
        answer(exchange, 200, "");
    }

    private static String fresh(Set<String> issued) {
        String value = UUID.randomUUID().toString();
        if (issued != null) {
            issued.add(value);
        }
        return value;
    }

    /** The name=value pairs of a query or a form body. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
