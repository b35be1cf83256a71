/*
 * Venue server stand-in, part E, game center and news. One seeded game (game_feed.json: info, live
 * state, drives with their plays, box-score totals, roster) from which the {gameHost} keys are
 * worked out: the score from the scoring plays, recent plays and highlights, the drives without
 * plays, periods grouped by quarter, the scoring summary. POST game/plays is the stadium's play feed
 * (a test's own call): it adds a play and pushes the changes over the game socket, a small RFC 6455
 * server on its own loopback port (the JDK HTTP server cannot upgrade), which environment.json's
 * notifyHost names. The search cluster ({esClusterHost} = es/) serves news cards, player cards
 * and league scores in the search-index shape; video/ answers for the videos the feed names.
 */
package com.cynetor.venue;

import com.cynetor.venue.VenueServer.Call;
import com.cynetor.venue.VenueServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GameRoutes {
    private static final String[] PHASES = {"Pregame", "Halftime", "Final", "Final Overtime"};
    private static final String[] QUARTERS = {"1st Quarter", "2nd Quarter", "3rd Quarter", "4th Quarter", "Overtime", "Double Overtime"};
    private static final Map<VenueServer, GameSocket> SOCKETS = new WeakHashMap<>();

    static void register(VenueServer server) {
        GameSocket socket = new GameSocket();
        synchronized (SOCKETS) {
            SOCKETS.put(server, socket);
        }
        server.on("GET", "/game/game_info", call -> Reply.json(wrap("game_info", feed(server).get("info"))));
        server.on("GET", "/game/game_summary", call -> Reply.json(wrap("game_summary", summary(server))));
        server.on("GET", "/game/game_summary2", call -> Reply.json(wrap("game_summary2", summary2(server))));
        server.on("GET", "/game/recent_plays", call -> Reply.json(wrap("Plays", recentPlays(server))));
        server.on("GET", "/game/highlights", call -> {
            JsonArray highlights = new JsonArray();
            for (JsonElement play : recentPlays(server))
                if (flag(play.getAsJsonObject(), "highlight")) highlights.add(play);
            return Reply.json(wrap("Plays", highlights));
        });
        server.on("GET", "/game/play/([^/]+)", call -> {
            for (JsonObject play : plays(server))
                if (play.get("guid").getAsString().equals(call.group(1))) return Reply.json(play);
            return Reply.error(404, "no play " + call.group(1));
        });
        server.on("GET", "/game/drives", call -> {
            JsonArray drives = new JsonArray();
            for (JsonElement drive : feed(server).getAsJsonArray("drives")) {
                JsonObject copy = drive.getAsJsonObject().deepCopy();
                copy.addProperty("num_plays", copy.remove("plays").getAsJsonArray().size());
                drives.add(copy);
            }
            return Reply.json(wrap("drives", drives));
        });
        server.on("GET", "/game/drive/([^/]+)", call -> {
            for (JsonElement drive : feed(server).getAsJsonArray("drives")) {
                JsonObject copy = drive.getAsJsonObject().deepCopy();
                if (!copy.get("guid").getAsString().equals(call.group(1))) continue;
                copy.addProperty("num_plays", copy.getAsJsonArray("plays").size());
                return Reply.json(copy);
            }
            return Reply.error(404, "no drive " + call.group(1));
        });
        server.on("GET", "/game/periods", call -> {
            JsonArray periods = new JsonArray();
            for (JsonObject period : periods(server)) {
                JsonObject copy = period.deepCopy();
                copy.remove("plays");
                periods.add(copy);
            }
            return Reply.json(wrap("periods", periods));
        });
        server.on("GET", "/game/period/([^/]+)", call -> {
            for (JsonObject period : periods(server))
                if (period.get("guid").getAsString().equals(call.group(1))) return Reply.json(period);
            return Reply.error(404, "no period " + call.group(1));
        });
        server.on("GET", "/game/statistics", call -> Reply.json(wrap("statistics", statistics(server))));
        server.on("GET", "/game/roster", call -> Reply.json(feed(server).get("roster")));
        server.on("POST", "/game/plays", call -> addPlay(server, socket, call.json()));
        server.on("POST", "/game/game_info", call -> {
            JsonObject info = feed(server).getAsJsonObject("info");
            call.json().entrySet().forEach(entry -> info.add(entry.getKey(), entry.getValue()));
            socket.send(wrap("game_info", info));
            return Reply.json(wrap("game_info", info));
        });
        server.on("GET", "/es/news_card/[^/]+/_search", call -> search(server.data("game_news").getAsJsonArray(), call, null));
        server.on("GET", "/es/nfl/scores/_search", call -> search(server.data("game_scores").getAsJsonArray(), call, "game"));
        server.on("GET", "/es/nfl/player_cards/([^/]+)", call -> {
            JsonElement card = server.data("game_players").getAsJsonObject().get(call.group(1));
            // The answer carries only _id, found and _source. An Elasticsearch get also returns
            // _index and, when the document is found, _version.
            JsonObject doc = new JsonObject();
            doc.addProperty("_id", call.group(1));
            doc.addProperty("found", card != null);
            if (card != null) doc.add("_source", card);
            return Reply.json(card != null ? 200 : 404, doc);
        });
        server.on("*", "/video/.+", call -> VenueServer.GSON.toJson(feed(server)).contains(call.path)
                ? new Reply(200, "video/mp4", new byte[0]) : Reply.error(404, "no video " + call.path));
    }

    /** The game socket's base URL ("http://127.0.0.1:port/"), which environment.json's notifyHost holds. */
    static String socketBase(VenueServer server) {
        synchronized (SOCKETS) {
            return "http://127.0.0.1:" + SOCKETS.get(server).port() + "/";
        }
    }

    /** Sends a message to every app connected to the game socket (e.g. another part's update notice). */
    static void push(VenueServer server, JsonObject message) {
        synchronized (SOCKETS) {
            GameSocket socket = SOCKETS.get(server);
            if (socket != null) socket.send(message);
        }
    }

    static void stop(VenueServer server) {
        synchronized (SOCKETS) {
            GameSocket socket = SOCKETS.remove(server);
            if (socket != null) socket.close();
        }
    }

    static JsonObject feed(VenueServer server) {
        return server.data("game_feed").getAsJsonObject();
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    static boolean flag(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    static int number(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsInt() : 0;
    }

    /** Every play in game order, each marked with the side that had the ball. */
    static List<JsonObject> plays(VenueServer server) {
        List<JsonObject> plays = new ArrayList<>();
        for (JsonElement drive : feed(server).getAsJsonArray("drives"))
            for (JsonElement play : drive.getAsJsonObject().getAsJsonArray("plays")) {
                JsonObject copy = play.getAsJsonObject().deepCopy();
                copy.addProperty("home_possession", flag(drive.getAsJsonObject(), "home_possession"));
                plays.add(copy);
            }
        return plays;
    }

    /** Newest first; the newest is the most recent play. */
    static JsonArray recentPlays(VenueServer server) {
        List<JsonObject> plays = plays(server);
        JsonArray recent = new JsonArray();
        for (int i = plays.size() - 1; i >= 0; i--) {
            plays.get(i).addProperty("most_recent", i == plays.size() - 1);
            recent.add(plays.get(i));
        }
        return recent;
    }

    /** Points scored by each side (0 visiting, 1 home), per quarter 1 to 5 and in total at 0. */
    static int[][] points(VenueServer server) {
        int[][] points = new int[2][6];
        for (JsonObject play : plays(server)) {
            int side = flag(play, "home_possession") ? 1 : 0;
            points[side][0] += number(play, "points");
            points[side][Math.min(Math.max(number(play, "quarter"), 1), 5)] += number(play, "points");
        }
        return points;
    }

    static String phaseTitle(JsonObject state) {
        int phase = number(state, "phase");
        if (phase > 0 && phase <= QUARTERS.length) return QUARTERS[phase - 1];
        return phase <= -2 && phase >= -5 ? PHASES[-phase - 2] : "";
    }

    static JsonObject summary(VenueServer server) {
        JsonObject state = feed(server).getAsJsonObject("state");
        int[][] points = points(server);
        JsonObject summary = new JsonObject();
        for (String key : new String[] {"clock", "quarter", "phase", "down", "yardline"}) summary.add(key, state.get(key));
        summary.addProperty("home_posession", flag(state, "home_possession"));
        for (int side = 0; side < 2; side++) {
            String name = side == 1 ? "home" : "visiting";
            JsonObject team = new JsonObject();
            team.addProperty("score", points[side][0]);
            team.add("timeouts", state.getAsJsonObject(name).get("timeouts"));
            summary.add(name, team);
        }
        return summary;
    }

    static JsonObject summary2(VenueServer server) {
        JsonObject state = feed(server).getAsJsonObject("state");
        int[][] points = points(server);
        JsonObject summary = new JsonObject();
        summary.addProperty("title", phaseTitle(state));
        summary.add("clock", state.get("clock"));
        for (int side = 0; side < 2; side++) {
            String name = side == 1 ? "home" : "visiting";
            JsonObject team = new JsonObject();
            team.addProperty("score", String.valueOf(points[side][0]));
            team.addProperty("show_icon", flag(state, "home_possession") == (side == 1));
            team.add("timeouts", state.getAsJsonObject(name).get("timeouts"));
            summary.add(name, team);
        }
        return summary;
    }

    /** The plays grouped by quarter, as periods "period-N" with their plays. */
    static List<JsonObject> periods(VenueServer server) {
        List<JsonObject> periods = new ArrayList<>();
        for (JsonObject play : plays(server)) {
            String guid = "period-" + number(play, "quarter");
            JsonObject period = periods.isEmpty() ? null : periods.get(periods.size() - 1);
            if (period == null || !period.get("guid").getAsString().equals(guid)) {
                int quarter = number(play, "quarter");
                period = new JsonObject();
                period.addProperty("guid", guid);
                period.addProperty("title", quarter <= 3 ? QUARTERS[quarter - 1].replace("Quarter", "Period") : "Overtime");
                period.add("plays", new JsonArray());
                periods.add(period);
            }
            period.getAsJsonArray("plays").add(play);
            period.addProperty("num_plays", period.getAsJsonArray("plays").size());
        }
        return periods;
    }

    /** The seeded box score with the score lines and the scoring summary worked out from the plays. */
    static JsonObject statistics(VenueServer server) {
        JsonObject statistics = feed(server).getAsJsonObject("statistics").deepCopy();
        int[][] points = points(server);
        for (int side = 0; side < 2; side++) {
            JsonObject score = new JsonObject();
            score.addProperty("total", points[side][0]);
            for (int quarter = 1; quarter <= 4; quarter++) score.addProperty("q" + quarter, points[side][quarter]);
            score.addProperty("ot", points[side][5]);
            statistics.getAsJsonObject(side == 1 ? "home" : "visiting").add("score", score);
        }
        JsonArray scores = new JsonArray();
        int[] running = new int[2];
        for (JsonObject play : plays(server)) {
            if (number(play, "points") == 0) continue;
            running[flag(play, "home_possession") ? 1 : 0] += number(play, "points");
            JsonObject score = new JsonObject();
            score.addProperty("score", running[0] + "-" + running[1]);
            score.add("description", play.get("description"));
            score.add("clock", play.get("clock"));
            score.add("quarter", play.get("quarter"));
            score.addProperty("home_score", flag(play, "home_possession"));
            score.add("play_guid", play.get("guid"));
            scores.add(score);
        }
        statistics.add("scores", scores);
        return statistics;
    }

    /**
     * The play feed: {"play": {...}, "drive": guid (default the last drive)}. The play joins its
     * drive, moves the clock and the ball, and the socket tells the app: the new score, and that
     * recent plays (and highlights, for a highlight) changed.
     */
    static Reply addPlay(VenueServer server, GameSocket socket, JsonObject body) {
        JsonObject play = body.getAsJsonObject("play");
        if (play == null || !play.has("guid")) return Reply.error(422, "play with a guid needed");
        JsonArray drives = feed(server).getAsJsonArray("drives");
        JsonObject drive = drives.get(drives.size() - 1).getAsJsonObject();
        for (JsonElement each : drives)
            if (body.has("drive") && each.getAsJsonObject().get("guid").getAsString().equals(body.get("drive").getAsString()))
                drive = each.getAsJsonObject();
        drive.getAsJsonArray("plays").add(play);
        JsonObject state = feed(server).getAsJsonObject("state");
        for (String key : new String[] {"clock", "quarter", "down", "yardline"})
            if (play.has(key)) state.add(key, play.get(key));
        if (play.has("quarter")) state.add("phase", play.get("quarter"));
        state.addProperty("home_possession", flag(drive, "home_possession"));
        socket.send(wrap("game_summary", summary(server)));
        socket.send(wrap("game_summary2", summary2(server)));
        socket.send(wrap("update", wrap("game_data", VenueServer.GSON.toJsonTree("recent_plays"))));
        if (flag(play, "highlight")) socket.send(wrap("update", wrap("game_data", VenueServer.GSON.toJsonTree("highlights"))));
        return Reply.json(201, play);
    }

    /**
     * A search-index answer: hits.hits[]._source, at most "size" of them, sorted by "sort" (a field of "sortIn", as "field"
     * or "field:asc" / "field:desc") when asked.
     */
    static Reply search(JsonArray docs, Call call, String sortIn) {
        // Every seeded document counts as a hit, because the query (a q parameter or a request
        // body) is ignored. Elasticsearch returns only the documents that match.
        List<JsonObject> sources = new ArrayList<>();
        docs.forEach(doc -> sources.add(doc.getAsJsonObject()));
        String sort = call.param("sort");
        // The whole sort parameter is taken as one field, and its values are compared as strings,
        // so numbers order as text ("10" before "9"). Elasticsearch accepts several
        // comma-separated sort fields and sorts numeric fields by value.
        if (sort != null) {
            String field = sort.replaceFirst(":(asc|desc)$", "");
            Comparator<JsonObject> order = Comparator.comparing(doc -> {
                JsonObject holder = sortIn != null ? doc.getAsJsonObject(sortIn) : doc;
                return holder.has(field) ? holder.get(field).getAsString() : "";
            });
            sources.sort(sort.endsWith(":desc") ? order.reversed() : order);
        }
        int size = call.param("size") != null ? Integer.parseInt(call.param("size")) : 10;
        JsonArray hits = new JsonArray();
        for (JsonObject source : sources.subList(0, Math.min(size, sources.size()))) {
            JsonObject hit = new JsonObject();
            hit.add("_source", source);
            hits.add(hit);
        }
        JsonObject inner = new JsonObject();
        inner.addProperty("total", sources.size());
        inner.add("hits", hits);
        return Reply.json(wrap("hits", inner));
    }

    /** The game socket: accepts RFC 6455 upgrades on loopback and sends every message to each open connection. */
    static class GameSocket {
        private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
        private final ServerSocket m_Server;
        private final List<Socket> m_Clients = new ArrayList<>();

        GameSocket() {
            try {
                m_Server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Thread accept = new Thread(() -> {
                while (!m_Server.isClosed()) {
                    try {
                        Socket client = m_Server.accept();
                        Thread reader = new Thread(() -> serve(client), "game-socket-client");
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }, "game-socket");
            accept.setDaemon(true);
            accept.start();
        }

        int port() { return m_Server.getLocalPort(); }

        /** Answers the upgrade, then reads the client's frames (its ClientId, pings, close) until it goes. */
        private void serve(Socket client) {
            try {
                BufferedReader lines = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                String key = null;
                // Only Sec-WebSocket-Key is read from the handshake. Upgrade, Connection and
                // Sec-WebSocket-Version are never checked, whereas under RFC 6455 the server
                // refuses a request that lacks them.
                for (String line = lines.readLine(); line != null && !line.isEmpty(); line = lines.readLine())
                    if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
                OutputStream out = client.getOutputStream();
                if (key == null) {
                    out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    client.close();
                    return;
                }
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.UTF_8)));
                synchronized (this) {
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    m_Clients.add(client);
                }
                // The request was read line by line in a buffer; the client sends no frame before the 101, so none is lost.
                DataInputStream in = new DataInputStream(client.getInputStream());
                while (true) {
                    // The FIN bit and continuation frames are not handled, so each frame stands
                    // alone, and text or binary frames from the app are read and then dropped. RFC
                    // 6455 has fragmented messages put back together.
                    int opcode = in.readUnsignedByte() & 0x0F;
                    int b1 = in.readUnsignedByte();
                    long length = b1 & 0x7F;
                    if (length == 126) length = in.readUnsignedShort();
                    else if (length == 127) length = in.readLong();
                    // An unmasked client frame is accepted as it is. RFC 6455 requires every
                    // client frame to be masked and has the server fail the connection otherwise.
                    byte[] mask = new byte[(b1 & 0x80) != 0 ? 4 : 0];
                    in.readFully(mask);
                    byte[] payload = new byte[(int) length];
                    in.readFully(payload);
                    for (int i = 0; i < payload.length && mask.length == 4; i++) payload[i] ^= mask[i % 4];
                    // A close frame ends the loop with no close frame sent back. Under RFC 6455
                    // the server answers a close with its own close frame before it shuts the TCP
                    // connection.
                    if (opcode == 8) break;
                    if (opcode == 9) write(client, 10, payload);
                }
            } catch (Exception e) {
                // the client went
            } finally {
                synchronized (this) {
                    m_Clients.remove(client);
                }
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
        }

        synchronized void send(JsonObject message) {
            byte[] payload = VenueServer.GSON.toJson(message).getBytes(StandardCharsets.UTF_8);
            for (Socket client : new ArrayList<>(m_Clients)) write(client, 1, payload);
        }

        /** One unmasked final frame, as a server sends. */
        private synchronized void write(Socket client, int opcode, byte[] payload) {
            try {
                OutputStream out = client.getOutputStream();
                out.write(0x80 | opcode);
                if (payload.length < 126) {
                    out.write(payload.length);
                } else if (payload.length <= 0xFFFF) {
                    out.write(126);
                    out.write(payload.length >> 8);
                    out.write(payload.length & 0xFF);
                } else {
                    out.write(127);
                    for (int i = 7; i >= 0; i--) out.write((int) ((long) payload.length >> (8 * i)) & 0xFF);
                }
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                m_Clients.remove(client);
            }
        }

        synchronized void close() {
            try {
                m_Server.close();
                for (Socket client : m_Clients) client.close();
            } catch (IOException ignored) {
            }
            m_Clients.clear();
        }
    }
}
