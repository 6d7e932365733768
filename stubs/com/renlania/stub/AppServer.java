/*
 * Stand-in for the app's server, for runs and tests on this machine. It answers only the calls
 * that BackgroundService and VideoPlayerActivity make. Each /api answer is computed for the user
 * whose token comes as "Authorization: Bearer ..." (an unknown or missing token gets 401) from a
 * world file that is read again on every request, so editing it while the app runs is how a new
 * message, friend request, group invite or call arrives. Any other path is a file from the media
 * folder.
 *
 * The world file: {"users":[{"id","nickname","token"}],
 *   "chats":[{"id","name"?,"members":[ids],"muted":[ids],"messages":[{"from","text","at"}]}],
 *   "friendRequests":[{"id","from","to"}], "groupInvites":[{"chat","inviter","to","at"}],
 *   "calls":[{"id","from","to","media","status"}]}
 */
package com.renlania.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppServer {
    private final HttpServer server;
    private final File world;
    private final File media;

    public AppServer(int port, File world, File media) throws IOException {
        this.world = world;
        this.media = media;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/api/")) {
                sendFile(exchange, new File(media, path.substring(1)));
                return;
            }
            JSONObject w = new JSONObject(new String(Files.readAllBytes(world.toPath()), StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject user = null;
            for (JSONObject candidate : list(w, "users")) {
                if (auth != null && auth.equals("Bearer " + candidate.optString("token"))) user = candidate;
            }
            if (user == null) {
                send(exchange, 401, new JSONObject().put("error", "unauthorized"));
                return;
            }
            String self = user.getString("id");
            switch (path) {
                case "/api/me": send(exchange, 200, new JSONObject().put("user", person(w, self))); break;
                case "/api/chats": send(exchange, 200, new JSONObject().put("chats", chats(w, self))); break;
                case "/api/friend-requests": send(exchange, 200, new JSONObject().put("incoming", friendRequests(w, self))); break;
                case "/api/group-invites": send(exchange, 200, new JSONObject().put("invites", groupInvites(w, self))); break;
                case "/api/calls/active": send(exchange, 200, new JSONObject().put("call", activeCall(w, self))); break;
                default: send(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception error) {
            send(exchange, 500, new JSONObject());
        } finally {
            exchange.close();
        }
    }

    private static JSONArray chats(JSONObject w, String self) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject chat : list(w, "chats")) {
            if (!contains(chat.optJSONArray("members"), self)) continue;
            JSONObject entry = new JSONObject().put("id", chat.getString("id"))
                    .put("title", chatName(w, chat, self))
                    .put("muted", contains(chat.optJSONArray("muted"), self));
            JSONObject newest = null;
            for (JSONObject message : list(chat, "messages")) {
                if (newest == null || message.optLong("at") > newest.optLong("at")) newest = message;
            }
            if (newest != null) {
                entry.put("lastMessage", new JSONObject().put("text", newest.optString("text"))
                        .put("at", newest.optLong("at")).put("mine", self.equals(newest.optString("from"))));
            }
            out.put(entry);
        }
        return out;
    }

    private static JSONArray friendRequests(JSONObject w, String self) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject request : list(w, "friendRequests")) {
            if (!self.equals(request.optString("to"))) continue;
            out.put(new JSONObject().put("id", request.getString("id")).put("user", person(w, request.optString("from"))));
        }
        return out;
    }

    private static JSONArray groupInvites(JSONObject w, String self) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject invite : list(w, "groupInvites")) {
            if (!self.equals(invite.optString("to"))) continue;
            String chatId = invite.optString("chat");
            String name = "";
            for (JSONObject chat : list(w, "chats")) {
                if (chatId.equals(chat.optString("id"))) name = chatName(w, chat, self);
            }
            out.put(new JSONObject().put("chat", new JSONObject().put("id", chatId).put("name", name))
                    .put("inviter", person(w, invite.optString("inviter"))).put("at", invite.optLong("at")));
        }
        return out;
    }

    /** The newest call from or to the user that has not ended, or JSON null. */
    private static Object activeCall(JSONObject w, String self) throws Exception {
        Object active = JSONObject.NULL;
        for (JSONObject call : list(w, "calls")) {
            boolean involved = self.equals(call.optString("from")) || self.equals(call.optString("to"));
            if (!involved || "ended".equals(call.optString("status"))) continue;
            active = new JSONObject().put("id", call.getString("id")).put("status", call.optString("status"))
                    .put("media", call.optString("media", "audio"))
                    .put("from", person(w, call.optString("from"))).put("to", person(w, call.optString("to")));
        }
        return active;
    }

    /** A chat's name, or for a chat without one the nicknames of its other members. */
    private static String chatName(JSONObject w, JSONObject chat, String self) throws Exception {
        String name = chat.optString("name", "");
        if (!name.isEmpty()) return name;
        StringBuilder others = new StringBuilder();
        JSONArray members = chat.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (self.equals(members.optString(i))) continue;
            if (others.length() > 0) others.append("、");
            others.append(person(w, members.optString(i)).optString("nickname"));
        }
        return others.toString();
    }

    private static JSONObject person(JSONObject w, String id) throws Exception {
        for (JSONObject user : list(w, "users")) {
            if (id.equals(user.optString("id"))) return new JSONObject().put("id", id).put("nickname", user.optString("nickname"));
        }
        return new JSONObject().put("id", id).put("nickname", id);
    }

    private static JSONObject[] list(JSONObject parent, String key) {
        JSONArray array = parent.optJSONArray(key);
        JSONObject[] out = new JSONObject[array == null ? 0 : array.length()];
        for (int i = 0; i < out.length; i++) out[i] = array.optJSONObject(i) == null ? new JSONObject() : array.optJSONObject(i);
        return out;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
