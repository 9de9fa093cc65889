/*
 * An in-memory HTTPS server on the loopback address that answers JSON calls under /rest/shout/,
 * keeping users, shouts and pending replies in maps and lists for as long as the object lives.
 * start loads the PKCS12 key store and binds the port, and it must run before stop, which uses the
 * server that start made. handle reads the request body and calls answer under the object's lock,
 * so the four worker threads never touch the shared state at once. A Refused turns into its own
 * status code, and any other runtime failure turns into 400, each with a small error JSON body. A
 * shout is heard only from its due time until five minutes after it, and a tardis shout moves that
 * due time forward.
 */
package com.mironia.ss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's server, which cannot be had: a small working replacement that keeps its
 * state in memory and answers the app's calls under rest/shout/ over HTTPS on localhost, as
 * shared/SERVER.md reads them off the app. Settings (system properties): server.port (8443),
 * server.moderators and server.banned (comma-separated user ids), server.keystore
 * (stubs/server.p12, password server.keystore.password, "spacestore").
 */
public class SpaceServer {

    static final long ACTIVE_MILLIS = 60_000;
    static final long LIFE_MILLIS = 5 * 60_000;
    static final long KM_PER_RADIAN = 6371;
    /** The app reads and writes dates in this form (ShoutFetchingService.SIMPLE_DATE_FORMAT). */
    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Set<String> moderators;
    private final Set<String> banned;
    private final Map<String, User> users = new HashMap<>();
    private final List<Item> items = new ArrayList<>();
    private final Map<String, List<ObjectNode>> unread = new HashMap<>();
    private long nextId = 1;
    private HttpsServer server;

    static class User {
        long lastPoll;
        long complaints;
        long ban15Until;
        long ban60Until;
        final Map<Integer, Long> artifacts = new HashMap<>();
    }

    static class Item {
        String id;
        String userid;
        String text;
        double lat;
        double lon;
        long due;
        boolean echo;
        long replied;
        final Map<String, Long> repliers = new HashMap<>();
    }

    public SpaceServer(Set<String> moderators, Set<String> banned) {
        this.moderators = moderators;
        this.banned = banned;
    }

    public static void main(String[] args) throws Exception {
        SpaceServer server = fromSettings();
        server.start();
        System.out.println("Space server listening on https://localhost:" + server.server.getAddress().getPort() + "/");
    }

    public static SpaceServer fromSettings() {
        return new SpaceServer(ids(System.getProperty("server.moderators", "")), ids(System.getProperty("server.banned", "")));
    }

    /** Starts this server unless one already listens on the port; null then. */
    public SpaceServer startUnlessListening() throws Exception {
        try {
            start();
            return this;
        } catch (BindException e) {
            return null;
        }
    }

    private static Set<String> ids(String list) {
        Set<String> ids = new HashSet<>(Arrays.asList(list.split(",")));
        ids.remove("");
        return ids;
    }

    public void start() throws Exception {
        char[] password = System.getProperty("server.keystore.password", "spacestore").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "stubs/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        int port = Integer.parseInt(System.getProperty("server.port", "8443"));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/rest/shout/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/rest/shout/".length());
        int status = 200;
        String body;
        try {
            JsonNode request = mapper.readTree(exchange.getRequestBody());
            synchronized (this) {
                body = answer(name, request, System.currentTimeMillis());
            }
        } catch (Refused e) {
            status = e.status;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The answer to one call, as JSON text; Refused for a refusal. */
    public String answer(String name, JsonNode request, long now) {
        switch (name) {
            case "artepoke": return artepoke(text(request, "userId"), now);
            case "toSpace": return shout(request, now, false);
            case "echoToSpace": return shout(request, now, true);
            case "tardis_shout": return tardis(request, now);
            case "hearNearWithEcho": return hear(request, now);
            case "weHearYou": return reply(request, now);
            case "waaaat": return fetchReplies(text(request, "userid"));
            case "helpme": return help(request, now);
            case "complaint": user(text(request, "userId")).complaints++; return "{}";
            case "shutup": moderated(request).ban15Until = now + 15 * 60_000; return "{}";
            case "shuuutup": moderated(request).ban60Until = now + 60 * 60_000; return "{}";
            case "silence": return String.valueOf(silence(text(request, "userId"), now));
            case "artewho": return status(text(request, "userId"), now);
            case "add_artifact": return artifact(request, 1);
            case "use_artifact": return artifact(request, -1);
            default: throw new Refused(404, "no such call");
        }
    }

    private static String text(JsonNode request, String field) {
        JsonNode value = request.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private User user(String id) {
        if (id == null) {
            throw new Refused(400, "no user");
        }
        return users.computeIfAbsent(id, key -> new User());
    }

    boolean isBanned(String id, long now) {
        User user = user(id);
        return banned.contains(id) || user.ban15Until > now || user.ban60Until > now || user.complaints > 10;
    }

    private static boolean live(Item item, long now) {
        return item.due <= now && now < item.due + LIFE_MILLIS;
    }

    private List<Long> liveShoutEnds(String userId, long now) {
        List<Long> ends = new ArrayList<>();
        for (Item item : items) {
            if (!item.echo && item.userid.equals(userId) && live(item, now)) {
                ends.add(item.due + LIFE_MILLIS);
            }
        }
        ends.sort(null);
        return ends;
    }

    private String artepoke(String userId, long now) {
        User user = user(userId);
        user.lastPoll = now;
        long active = users.values().stream().filter(u -> now - u.lastPoll < ACTIVE_MILLIS).count();
        long mask = 0;
        for (Map.Entry<Integer, Long> held : user.artifacts.entrySet()) {
            if (held.getValue() > 0) {
                mask |= 1L << held.getKey();
            }
        }
        ObjectNode answer = mapper.createObjectNode();
        answer.put("activeUsers", active);
        answer.put("activeMessages", liveShoutEnds(userId, now).size());
        answer.put("activeReplies", unread.getOrDefault(userId, new ArrayList<>()).size());
        answer.put("serverLastUpdate", now);
        answer.put("activeArtifacts", mask);
        answer.put("activeModeration", moderators.contains(userId) ? 1 : 0);
        return answer.toString();
    }

    private Item newItem(JsonNode request, long due, boolean echo) {
        String userId = text(request, "userid");
        String text = text(request, "shouttext");
        if (isBanned(userId, due) || text == null || text.isEmpty()) {
            throw new Refused(403, "refused");
        }
        Item item = new Item();
        item.id = String.valueOf(nextId++);
        item.userid = userId;
        item.text = text;
        item.lat = request.path("location").path(0).asDouble();
        item.lon = request.path("location").path(1).asDouble();
        item.due = due;
        item.echo = echo;
        items.add(item);
        return item;
    }

    private String shout(JsonNode request, long now, boolean echo) {
        return idAnswer(newItem(request, now, echo));
    }

    private String idAnswer(Item item) {
        return mapper.createObjectNode().put("id", item.id).toString();
    }

    private String tardis(JsonNode request, long now) {
        long delay = ((request.path("hours").asLong() * 60 + request.path("minutes").asLong()) * 60
                + request.path("seconds").asLong()) * 1000;
        if (isBanned(text(request, "userid"), now)) {
            throw new Refused(403, "refused");
        }
        Item first = null;
        for (int i = 0; i < Math.max(1, request.path("count").asInt(1)); i++) {
            Item item = newItem(request, now + delay, false);
            first = first == null ? item : first;
        }
        return idAnswer(first);
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * KM_PER_RADIAN * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private String hear(JsonNode request, long now) {
        String userId = text(request, "userid");
        double range = request.path("distance").asDouble();
        double lat = request.path("location").path(0).asDouble();
        double lon = request.path("location").path(1).asDouble();
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        ArrayNode answer = mapper.createArrayNode();
        for (Item item : items) {
            if (live(item, now) && distance(lat, lon, item.lat, item.lon) <= range) {
                ObjectNode node = answer.addObject();
                node.put("id", item.id);
                node.put("shouttext", item.text);
                node.put("userid", item.userid);
                node.putArray("location").add(item.lon).add(item.lat);
                node.put("created", format.format(new Date(item.due)));
                node.put("replied", item.replied);
                node.put("iReplied", item.repliers.getOrDefault(userId, 0L));
                if (item.echo) {
                    node.put("type", "echo");
                }
            }
        }
        return answer.toString();
    }

    private void deliver(String to, JsonNode reply, long now) {
        ObjectNode stored = mapper.createObjectNode();
        stored.put("replyText", text(reply, "replyText"));
        stored.put("userId", to);
        stored.put("itemId", text(reply, "itemId"));
        stored.put("senderId", text(reply, "senderId"));
        stored.put("created", new SimpleDateFormat(DATE_PATTERN).format(new Date(now)));
        stored.put("read", false);
        unread.computeIfAbsent(to, key -> new ArrayList<>()).add(stored);
    }

    private String reply(JsonNode request, long now) {
        String sender = text(request, "senderId");
        String to = text(request, "userId");
        if (isBanned(sender, now) || to == null) {
            throw new Refused(403, "refused");
        }
        deliver(to, request, now);
        for (Item item : items) {
            if (item.id.equals(text(request, "itemId"))) {
                item.replied++;
                item.repliers.merge(sender, 1L, Long::sum);
            }
        }
        return "{}";
    }

    private String fetchReplies(String userId) {
        ArrayNode answer = mapper.createArrayNode();
        // Handed out once: they are read from now on.
        List<ObjectNode> waiting = unread.remove(userId);
        if (waiting != null) {
            answer.addAll(waiting);
        }
        return answer.toString();
    }

    private String help(JsonNode request, long now) {
        for (String moderator : moderators) {
            deliver(moderator, request, now);
        }
        return "{}";
    }

    private User moderated(JsonNode request) {
        if (!moderators.contains(text(request, "senderId"))) {
            throw new Refused(403, "moderators only");
        }
        return user(text(request, "userId"));
    }

    long silence(String userId, long now) {
        List<Long> ends = liveShoutEnds(userId, now);
        return ends.size() < 3 ? 0 : ends.get(ends.size() - 3) - now;
    }

    private String status(String userId, long now) {
        User user = user(userId);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("moderation", moderators.contains(userId) ? 1 : 0);
        answer.put("complaints", user.complaints);
        answer.put("permanentBan", banned.contains(userId) ? 1 : 0);
        answer.put("temporalBan60", Math.max(0, user.ban60Until - now));
        answer.put("temporalBan15", Math.max(0, user.ban15Until - now));
        ObjectNode held = answer.putObject("userArtefacts");
        for (Map.Entry<Integer, Long> artifact : user.artifacts.entrySet()) {
            if (artifact.getValue() > 0) {
                held.put(String.valueOf(artifact.getKey()), artifact.getValue());
            }
        }
        return answer.toString();
    }

    private String artifact(JsonNode request, int sign) {
        String userId = text(request, "userId");
        int type = request.path("artifactType").asInt();
        long count = request.path("count").asLong(1);
        Map<Integer, Long> held = user(userId).artifacts;
        long before = held.getOrDefault(type, 0L);
        if (sign < 0 && before < count) {
            throw new Refused(409, "none held");
        }
        long after = before + sign * count;
        held.put(type, after);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("userId", userId);
        answer.put("artifactType", type);
        answer.put("remainingCount", after);
        return answer.toString();
    }
}
