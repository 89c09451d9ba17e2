/*
 * Each request to any path goes to handle, which parses the state file, finds the caller by an
 * exact match of the whole Authorization header, routes on the path to sync or messages, and turns
 * any exception thrown along the way into a 500 whose error is the exception's simple class name.
 * sync counts unread messages per sender in ascending sender id and lists friends from the pairs
 * that include the caller; messages keeps only the last limit messages between the two users, in
 * file order.
 */
package com.ralretia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's PHP server: serves GET sync.php and GET messages_get.php?userId=N&limit=L
 * on a loopback port, for the user whose token comes as "Authorization: Bearer <token>" (any other
 * gets 401). Its state is a JSON file (users, friends as id pairs, messages), read again on every
 * request, so an edit shows on the app's next poll.
 */
public final class ServerStub implements Closeable {
    private final HttpServer http;
    private final Path stateFile;

    /** Starts serving stateFile on the given loopback port; 0 picks a free one. */
    public ServerStub(Path stateFile, int port) throws IOException {
        this.stateFile = stateFile;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The URL the app is given; it ends with "/". */
    public String baseUrl() {
        InetSocketAddress a = http.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
    }

    @Override public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            JSONObject state = new JSONObject(Files.readString(stateFile));
            JSONObject me = userWithToken(state.getJSONArray("users"),
                ex.getRequestHeaders().getFirst("Authorization"));
            String path = ex.getRequestURI().getPath();
            if (me == null) {
                status = 401;
                body = "{\"ok\":false,\"error\":\"unauthorized\"}";
            } else if (path.equals("/sync.php")) {
                body = sync(state, me.getLong("id")).toString();
            } else if (path.equals("/messages_get.php")) {
                String q = ex.getRequestURI().getRawQuery();
                body = messages(state, me.getLong("id"), Long.parseLong(param(q, "userId", "")),
                    Integer.parseInt(param(q, "limit", "50"))).toString();
            } else {
                status = 404;
                body = "{\"ok\":false,\"error\":\"not found\"}";
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"ok\":false,\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject userWithToken(JSONArray users, String auth) throws Exception {
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (("Bearer " + u.getString("token")).equals(auth)) return u;
        }
        return null;
    }

    private static JSONObject sync(JSONObject state, long me) throws Exception {
        Map<Long, Integer> unreadBySender = new TreeMap<>();
        JSONArray messages = state.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (m.getLong("to") == me && !m.optBoolean("read")) {
                unreadBySender.merge(m.getLong("from"), 1, Integer::sum);
            }
        }
        JSONArray unread = new JSONArray();
        for (Map.Entry<Long, Integer> e : unreadBySender.entrySet()) {
            unread.put(new JSONObject().put("otherUserId", e.getKey()).put("unread", e.getValue()));
        }

        Map<Long, JSONObject> usersById = new HashMap<>();
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            usersById.put(users.getJSONObject(i).getLong("id"), users.getJSONObject(i));
        }
        JSONArray friends = new JSONArray();
        JSONArray pairs = state.getJSONArray("friends");
        for (int i = 0; i < pairs.length(); i++) {
            long a = pairs.getJSONArray(i).getLong(0);
            long b = pairs.getJSONArray(i).getLong(1);
            if (a != me && b != me) continue;
            JSONObject u = usersById.get(a == me ? b : a);
            JSONObject f = new JSONObject().put("id", u.getLong("id")).put("username", u.getString("username"));
            if (u.has("displayName")) f.put("displayName", u.getString("displayName"));
            friends.put(f);
        }
        return new JSONObject().put("ok", true).put("unread", unread).put("friends", friends);
    }

    private static JSONObject messages(JSONObject state, long me, long other, int limit)
            throws Exception {
        JSONArray all = state.getJSONArray("messages");
        JSONArray between = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            long from = m.getLong("from");
            long to = m.getLong("to");
            if ((from == me && to == other) || (from == other && to == me)) between.put(m);
        }
        JSONArray last = new JSONArray();
        for (int i = Math.max(0, between.length() - limit); i < between.length(); i++) {
            last.put(between.get(i));
        }
        return new JSONObject().put("ok", true).put("messages", last);
    }

    private static String param(String query, String name, String fallback) {
        for (String part : String.valueOf(query).split("&")) {
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return fallback;
    }
}
