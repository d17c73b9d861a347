/*
 * Stand-in for the TDE server, which can't be had here: a small working
 * replacement of the endpoints that TdeAuthClient and TdeLocationsClient call,
 * on the JDK's own HTTP server, listening on loopback only. Users and vehicles
 * come from a JSON file (see tde-data.json beside this folder).
 */
package tde;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TdeServer {
    private static final String[] LOCATION_FIELDS = {"unitId", "driverId", "time", "latitude", "longitude", "gpsQuality", "speed", "heading", "ignition"};

    private final HttpServer server;
    private final JSONArray users;
    private final JSONArray vehicles;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final List<JSONObject> locations = new ArrayList<>();

    public TdeServer(int port, String dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        users = data.getJSONArray("users");
        vehicles = data.getJSONArray("vehicles");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.has("token")) sessions.put(user.getString("token"), user);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public TdeServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The locations kept so far */
    public synchronized List<JSONObject> getLocations() {
        return new ArrayList<>(locations);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.endsWith("/login/combined")) {
                body = login(new JSONObject(request)).toString();
            } else {
                JSONObject user = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
                if (path.endsWith("/session_sync")) {
                    body = sessionData(user).toString();
                } else if (path.contains("/v2/vehicles/")) {
                    body = new JSONArray().put(vehicle(path.substring(path.lastIndexOf('/') + 1))).toString();
                } else if (path.endsWith("/locations")) {
                    body = new JSONObject().put("accepted", keepLocations(user, new JSONArray(request))).toString();
                } else {
                    throw new TdeError(404, "Unknown endpoint " + path);
                }
            }
        } catch (TdeError e) {
            status = e.status;
            body = "{\"errorText\": " + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException e) {
            status = 400;
            body = "{\"errorText\": " + JSONObject.quote("Malformed request: " + e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private JSONObject login(JSONObject credentials) throws JSONException, TdeError {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(credentials.optString("username")) && user.getString("password").equals(credentials.optString("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                JSONObject login = new JSONObject().put("token", token).put("userId", user.getString("userId"))
                        .put("customerName", user.getString("customerName")).put("customerId", user.getString("customerId"))
                        .put("username", user.getString("username"));
                return sessionData(user).put("login", login);
            }
        }
        throw new TdeError(401, "Invalid username or password.");
    }

    private JSONObject authorize(String header) throws TdeError {
        JSONObject user = header != null && header.startsWith("Bearer ") ? sessions.get(header.substring(7)) : null;
        if (user == null) throw new TdeError(401, "Invalid or expired session token.");
        return user;
    }

    private JSONObject sessionData(JSONObject user) throws JSONException {
        return new JSONObject()
                .put("driver", new JSONObject().put("nickname", user.getString("nickname")).put("unitId", user.optString("unitId")))
                .put("settings", new JSONObject().put("minimumDrivingSpeed", user.optInt("minimumDrivingSpeed", 5)))
                .put("user", new JSONObject().put("fullName", user.getString("fullName")).put("driverId", user.getString("driverId")));
    }

    private JSONObject vehicle(String unitId) throws JSONException, TdeError {
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.getJSONObject(i).getString("unitId").equals(unitId)) return vehicles.getJSONObject(i);
        }
        throw new TdeError(404, "Unknown vehicle " + unitId + ".");
    }

    private synchronized int keepLocations(JSONObject user, JSONArray sent) throws JSONException {
        int accepted = 0;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject location = sent.getJSONObject(i);
            boolean complete = true;
            for (String field : LOCATION_FIELDS) complete &= location.has(field) && !location.isNull(field);
            if (complete && location.getString("unitId").equals(user.optString("unitId")) && location.getString("driverId").equals(user.getString("driverId"))) {
                locations.add(location);
                accepted++;
            }
        }
        return accepted;
    }

    private static class TdeError extends Exception {
        final int status;

        TdeError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Starts the stand-in alone: TdeServer [port] [data file] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        TdeServer server = new TdeServer(port, args.length > 1 ? args[1] : "stubs/tde-data.json").start();
        System.out.println("TDE stand-in listening on " + server.getUrl());
    }
}
