/*
 * Venue server stand-in: the app's backend can't be had, so this plain JDK HTTP server on loopback
 * serves the endpoints the app calls, from the seed data in stubs/server/data, doing the real work
 * (stores what it is sent and answers it back). Every host in environment.json points at it.
 * Each part registers its routes in its own *Routes class.
 */
package com.cynetor.venue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VenueServer {
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** One request: method, path, decoded query and form fields, body, and the route's groups. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, List<String>> headers;
        public final String body;
        Matcher match;

        Call(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
            parseForm(exchange.getRequestURI().getRawQuery(), query);
        }

        public String group(int index) { return match.group(index); }

        public String param(String name) { return query.get(name); }

        /** The body as JSON, or its form fields as a JSON object. */
        public JsonObject json() {
            if (body == null || body.isEmpty()) return new JsonObject();
            String text = body.trim();
            if (text.startsWith("{")) return JsonParser.parseString(text).getAsJsonObject();
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(text, form);
            JsonObject object = new JsonObject();
            form.forEach(object::addProperty);
            return object;
        }
    }

    public static class Reply {
        public final int status;
        public final String type;
        public final byte[] body;
        /** Set for a redirect (302): the Location header. */
        public String location;
        /** Further response headers. */
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int status, Object value) {
            String text = value instanceof String ? (String) value : GSON.toJson(value);
            return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(Object value) { return json(200, value); }

        public static Reply text(String value) {
            return new Reply(200, "text/plain; charset=utf-8", value.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply redirect(String url) {
            Reply reply = new Reply(302, "text/plain; charset=utf-8", new byte[0]);
            reply.location = url;
            return reply;
        }

        public static Reply error(int status, String message) {
            JsonObject errors = new JsonObject();
            errors.addProperty("base", message);
            JsonObject object = new JsonObject();
            object.add("errors", errors);
            return json(status, object);
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final List<Route> m_Routes = new ArrayList<>();
    private final Map<String, JsonElement> m_Data = new HashMap<>();
    private final List<String> m_Log = new ArrayList<>();
    private HttpServer m_Server;

    /** Registers a route; the path pattern is a regular expression over the whole path. */
    public void on(String method, String pathPattern, Handler handler) {
        m_Routes.add(new Route(method, Pattern.compile(pathPattern), handler));
    }

    public synchronized int start() throws IOException {
        StartRoutes.register(this);
        MapsRoutes.register(this);
        FoodRoutes.register(this);
        TicketsRoutes.register(this);
        ExploreRoutes.register(this);
        GameRoutes.register(this);
        ProfileRoutes.register(this);
        CheckoutRoutes.register(this);
        ShellRoutes.register(this);
        m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_Server.setExecutor(Executors.newFixedThreadPool(4));
        m_Server.createContext("/", this::serve);
        m_Server.start();
        return getPort();
    }

    public void stop() {
        if (m_Server != null) m_Server.stop(0);
        GameRoutes.stop(this);
    }

    public int getPort() { return m_Server.getAddress().getPort(); }

    /** Base URL every host of environment.json points at, ending with '/'. */
    public String base() { return "http://127.0.0.1:" + getPort() + "/"; }

    /** The requests served so far ("METHOD path"), for a run to read. */
    public synchronized List<String> log() { return new ArrayList<>(m_Log); }

    /** Seed data file stubs/server/data/NAME.json, loaded once and kept (and changed) in memory. */
    public synchronized JsonElement data(String name) {
        return m_Data.computeIfAbsent(name, key -> {
            try (InputStream in = VenueServer.class.getResourceAsStream("/venue/" + key + ".json")) {
                if (in == null) throw new IllegalArgumentException("no seed data " + key);
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base())
                        .replace("{gameSocket}", GameRoutes.socketBase(this)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            Call call = new Call(exchange, buffer.toString(StandardCharsets.UTF_8));
            synchronized (this) {
                m_Log.add(call.method + " " + exchange.getRequestURI());
            }
            reply = Reply.error(404, "not found: " + call.path);
            for (Route route : m_Routes) {
                Matcher matcher = route.pattern.matcher(call.path);
                if ((route.method.equals(call.method) || route.method.equals("*")) && matcher.matches()) {
                    call.match = matcher;
                    synchronized (this) {
                        reply = route.handler.handle(call);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Runs the server alone: java ... com.cynetor.venue.VenueServer */
    public static void main(String[] args) throws Exception {
        VenueServer server = new VenueServer();
        server.start();
        System.out.println("venue server at " + server.base());
    }
}
