/*
 * Stand-in for Salesforce's login server and REST API, for running and testing the program on this
 * machine; it is not Salesforce and holds only what the program calls. Tokens live in memory, so a
 * restarted stand-in has revoked all earlier ones.
 *
 * Start: java stubs/SalesforceStandIn.java PORT CLIENT_ID CLIENT_SECRET ACCESS_TOKEN_SECONDS
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SalesforceStandIn {

  static String clientId;
  static String clientSecret;
  static long accessTokenMillis;
  /** This server's address: the instance_url, and the start of the identity address. */
  static String base;

  /** Codes issued and not yet exchanged. */
  static final Set<String> codes = ConcurrentHashMap.newKeySet();
  static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
  /** Access token to the time it expires, in milliseconds. */
  static final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
  static final SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    clientId = args[1];
    clientSecret = args[2];
    accessTokenMillis = Long.parseLong(args[3]) * 1000;
    base = "http://localhost:" + port;
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/services/oauth2/authorize", SalesforceStandIn::authorize);
    server.createContext("/services/oauth2/token", SalesforceStandIn::token);
    server.createContext("/services/data/v27.0/sobjects/User/", SalesforceStandIn::describeUser);
    server.start();
    System.out.println("Listening on " + base);
  }

  /** Signs the user in at once and sends the browser back to redirect_uri with a new code. */
  static void authorize(HttpExchange exchange) throws IOException {
    Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
    String redirect = query.get("redirect_uri");
    if (!clientId.equals(query.get("client_id")) || redirect == null) {
      send(exchange, 400, "text/plain", "error=invalid_client_id");
      return;
    }
    // Any redirect_uri is accepted; Salesforce redirects only to a callback registered for the
    // client.
    String code = newToken();
    codes.add(code);
    String state = query.get("state");
    String location = redirect + "?code=" + code
        + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
    exchange.getResponseHeaders().set("Location", location);
    exchange.sendResponseHeaders(302, -1);
    exchange.close();
  }

  /** Exchanges a code, or a refresh token, for a new access token. */
  static void token(HttpExchange exchange) throws IOException {
    Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
      error(exchange, "invalid_client", "invalid client credentials");
      return;
    }
    String grant = form.get("grant_type");
    String refreshToken = null;
    if ("authorization_code".equals(grant) && codes.remove(form.getOrDefault("code", ""))) {
      refreshToken = newToken();
      refreshTokens.add(refreshToken);
    } else if (!"refresh_token".equals(grant) || !refreshTokens.contains(form.getOrDefault("refresh_token", ""))) {
      error(exchange, "invalid_grant", "authentication failure");
      return;
    }
    String accessToken = newToken();
    accessTokens.put(accessToken, System.currentTimeMillis() + accessTokenMillis);
    send(exchange, 200, "application/json", "{\"access_token\":\"" + accessToken + "\","
        + (refreshToken == null ? "" : "\"refresh_token\":\"" + refreshToken + "\",")
        + "\"token_type\":\"Bearer\",\"id\":\"" + base + "/id/" + clientId + "/user\","
        + "\"instance_url\":\"" + base + "\"}");
  }

  /** Describes the User object to a caller with a live access token. */
  static void describeUser(HttpExchange exchange) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    Long expires = authorization == null || !authorization.startsWith("Bearer ") ? null
        : accessTokens.get(authorization.substring("Bearer ".length()));
    if (expires == null || expires < System.currentTimeMillis()) {
      send(exchange, 401, "application/json",
          "[{\"message\":\"Session expired or invalid\",\"errorCode\":\"INVALID_SESSION_ID\"}]");
      return;
    }
    // The same fixed describe answers any path under the User prefix, whatever follows it;
    // Salesforce describes the object actually named.
    send(exchange, 200, "application/json", "{\"objectDescribe\":{\"name\":\"User\",\"label\":\"User\","
        + "\"keyPrefix\":\"005\",\"urls\":{\"sobject\":\"/services/data/v27.0/sobjects/User\"}},\"recentItems\":[]}");
  }

  static void error(HttpExchange exchange, String error, String description) throws IOException {
    send(exchange, 400, "application/json",
        "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
  }

  static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  static Map<String, String> parse(String encoded) {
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

  static String newToken() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }
}
