// Replaces the IM server for this project (no IM server can be had here): the SDK's JSON HTTP API under
// {baseUrl}/im-customer/..., answered from ImStore. Envelope {code, message, data}; code 0 = success.
// The `token` header must hold a token that ImStore issued (HTTP 401 otherwise), except on paths ending
// in ".e". The `sign` header is not checked: its key is a hidden value of the app that is not invented here.
package imstub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ImHttpApi implements HttpHandler {

    static final String SERVICE = "im-customer";

    /** A failed call: answered as HTTP 200 with a non-zero envelope code, or as HTTP 401. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final ImStore store;
    private final ImServer server;
    private final Gson gson = new Gson();

    ImHttpApi(ImStore store, ImServer server) {
        this.store = store;
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            path = path.startsWith("/") ? path.substring(1) : path;
            if (path.startsWith(SERVICE + "/")) path = path.substring(SERVICE.length() + 1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JsonObject body = body(ex);
            int status = 200;
            Map<String, Object> envelope = new LinkedHashMap<>();
            try {
                String me = null;
                if (path.startsWith("stub/")) {
                    envelope.put("data", stub(path, q));
                } else {
                    me = store.userForToken(ex.getRequestHeaders().getFirst("token"));
                    if (me == null && !path.endsWith(".e")) throw new ApiError(401, "token invalid");
                    Object data;
                    synchronized (store) {
                        data = route(path, me, q, body);
                    }
                    envelope.put("data", data);
                }
                envelope.put("code", 0);
                envelope.put("message", "success");
            } catch (ApiError e) {
                if (e.code == 401) status = 401;
                envelope.put("code", e.code);
                envelope.put("message", e.getMessage());
            } catch (RuntimeException e) {
                envelope.put("code", 500);
                envelope.put("message", String.valueOf(e));
            }
            byte[] bytes = gson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Loopback calls for the other replacements (not called by the SDK): a token for a user. */
    private Object stub(String path, Map<String, String> q) {
        if (!path.equals("stub/token")) throw new ApiError(404, "no such path: " + path);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("token", store.issueToken(q.get("userId"), q.get("nickname"), q.get("avatar")));
        out.put("userId", q.get("userId"));
        return out;
    }

    private Object route(String path, String me, Map<String, String> q, JsonObject b) {
        long now = System.currentTimeMillis();
        switch (path) {
            case "friend/list": return friendList(me, lng(q.get("now")));
            case "sync/friendship/list.e": return friendshipList(me != null ? me : q.get("userId"));
            case "friend/delete": return deleteFriend(me, need(q, "friendId"), now);
            case "friend/remark": {
                ImStore.Friend f = friend(me, need(q, "friendId"));
                f.remark = q.getOrDefault("remark", "");
                f.updatedAt = now;
                return true;
            }
            case "v2/friend/archive": {
                ImStore.Friend f = friend(me, str(b, "friendId"));
                f.archived = bool(b, "archived");
                f.updatedAt = now;
                store.pushCommand(me, ImStore.COMMAND_ARCHIVE, f.archived, f.friendId, me);
                return true;
            }
            case "v2/friend/updateDisturb": {
                ImStore.Friend f = friend(me, str(b, "friendId"));
                f.disturb = bool(b, "disturb");
                f.updatedAt = now;
                store.pushCommand(me, ImStore.COMMAND_DO_NOT_DISTURB, f.disturb, f.friendId, me);
                return true;
            }
            case "v2/friend/add": return addFriend(me, str(b, "friendId"), b, now);
            case "friend/confirm": return answerRequest(me, str(b, "friendId"), true, now);
            case "friend/reject": return answerRequest(me, str(b, "friendId"), false, now);
            case "friend/pending": return pending(me);
            case "friend/blacklist": return blacklist(me);
            case "friend/blacklist/add": {
                String other = known(need(q, "blockedUserId"));
                store.blacklistOf(me).putIfAbsent(other, now);
                ImStore.Friend f = store.friendsOf(me).get(other);
                if (f != null) f.updatedAt = now;
                return true;
            }
            case "friend/blacklist/remove": {
                String other = need(q, "blockedUserId");
                ImStore.Friend f = store.friendsOf(me).get(other);
                if (f != null) f.updatedAt = now;
                return store.blacklistOf(me).remove(other) != null;
            }
            case "friend/blacklist/check": return store.blocks(me, need(q, "blockedUserId"));
            case "friend/user/search": return search(me, q.get("account"), true);
            case "v2/user/search": return search(me, q.get("account"), false);
            case "userDetail": return userDetail(me, str(b, "uid"));
            case "userDetail/updateUserInfo": {
                ImStore.User u = store.user(me);
                if (b.has("userId") && !me.equals(str(b, "userId"))) throw new ApiError(403, "not your profile");
                if (b.has("nickname")) u.nickname = str(b, "nickname");
                if (b.has("avatar")) u.avatar = str(b, "avatar");
                if (b.has("signature")) u.signature = str(b, "signature");
                u.updatedAt = now;
                return null;
            }
            case "v2/user/allowFriendAdd":
                store.user(me).allowFriendAdd = bool(b, "allow");
                return true;
            case "v2/user/onlineVisibility": {
                ImStore.User u = store.user(me);
                boolean before = u.online();
                u.onlineVisible = bool(b, "visible");
                if (before != u.online()) store.pushPresence(me);
                for (String friend : store.friendIds(me)) {
                    store.pushCommand(friend, ImStore.COMMAND_USER_ONLINE, u.onlineVisible, me, me);
                }
                return true;
            }
            case "v2/user/presence/status/batch": {
                List<Object> out = new ArrayList<>();
                if (b.has("userIds")) {
                    for (JsonElement e : b.getAsJsonArray("userIds")) {
                        Map<String, Object> s = presence(me, e.getAsString(), str(b, "sceneType"));
                        if (s != null) out.add(s);
                    }
                }
                return out;
            }
            case "v2/user/presence/status": {
                Map<String, Object> s = presence(me, need(q, "userId"), q.get("sceneType"));
                if (s == null) throw new ApiError(404, "user not found");
                return s;
            }
            case "sts/uploadTicket": return server.uploadTicket(need(q, "type"), q.get("fileType"));
            case "sts/upload/config": {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("domain", server.mediaDomain());
                return out;
            }
            case "message/notifications": return notifications(me);
            case "api/chat/inbox": return chatRecords(me, false);
            case "api/chat/undelivered/messages": return chatRecords(me, true);
            case "api/chat/messages/delete": {
                List<String> ids = new ArrayList<>();
                for (JsonElement e : b.getAsJsonArray("messageIds")) ids.add(e.getAsString());
                return server.ws.deleteMessages(me, str(b, "convId"), ids);
            }
            case "sync/friendship/check": return store.areFriends(need(q, "userId"), need(q, "targetId"));
            case "v2/user/settings": {
                ImStore.User u = store.user(me);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("allowFriendAdd", u.allowFriendAdd);
                out.put("onlineVisible", u.onlineVisible);
                return out;
            }
            default:
                throw new ApiError(404, "no such path: " + path);
        }
    }

    private List<Object> friendList(String me, long since) {
        List<Object> out = new ArrayList<>();
        for (ImStore.Friend f : store.friendsOf(me).values()) {
            if (since > 0 && f.updatedAt <= since) continue;
            ImStore.User u = store.user(f.friendId);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", f.friendId);
            m.put("userId", f.friendId);
            m.put("nickname", u.nickname);
            m.put("avatar", u.avatar);
            m.put("level", u.level);
            // 2 = blocked: a friend the user has put on its blacklist.
            m.put("status", f.status == ImStore.FRIEND_NORMAL && store.blocks(me, f.friendId) ? 2 : f.status);
            m.put("remark", f.remark);
            m.put("archived", f.archived);
            m.put("disturb", f.disturb);
            m.put("createdAt", f.createdAt);
            m.put("updatedAt", f.updatedAt);
            out.add(m);
        }
        return out;
    }

    private List<Object> friendshipList(String userId) {
        if (store.user(userId) == null) throw new ApiError(404, "user not found");
        List<Object> out = new ArrayList<>();
        for (ImStore.Friend f : store.friendsOf(userId).values()) {
            ImStore.User u = store.user(f.friendId);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("userId", f.friendId);
            m.put("nickname", u.nickname);
            m.put("avatar", u.avatar);
            m.put("remark", f.remark);
            m.put("status", f.status);
            m.put("createTime", f.updatedAt);
            out.add(m);
        }
        return out;
    }

    private boolean deleteFriend(String me, String other, long now) {
        ImStore.Friend mine = friend(me, other);
        mine.status = ImStore.FRIEND_DELETED;
        mine.updatedAt = now;
        ImStore.Friend theirs = store.friendsOf(other).get(me);
        if (theirs != null) {
            theirs.status = ImStore.FRIEND_DELETED;
            theirs.updatedAt = now;
        }
        store.push(store.addNotice("FRIEND_REMOVE", other, me, 0, "", ImStore.FRIEND_DELETED));
        return true;
    }

    private String addFriend(String me, String other, JsonObject b, long now) {
        ImStore.User target = store.user(known(other));
        if (other.equals(me)) throw new ApiError(1002, "cannot add yourself");
        if (store.areFriends(me, other)) throw new ApiError(1003, "already friends");
        if (store.blocks(other, me)) throw new ApiError(1004, "blocked by the user");
        if (!target.allowFriendAdd) throw new ApiError(1005, "the user does not accept friend requests");
        ImStore.FriendRequest r = null;
        for (ImStore.FriendRequest x : store.requests) {
            if (x.status == ImStore.REQUEST_PENDING && x.fromId.equals(me) && x.toId.equals(other)) r = x;
        }
        if (r == null) {
            r = new ImStore.FriendRequest(store.nextId(), me, other, now);
            store.requests.add(r);
        }
        r.remark = b.has("remark") ? str(b, "remark") : "";
        r.message = b.has("message") ? str(b, "message") : "";
        r.scene = b.has("scene") ? b.get("scene").getAsInt() : 0;
        r.updatedAt = now;
        store.push(store.addNotice("FRIEND_APPLY", other, me, r.requestId, r.message, r.status));
        return String.valueOf(r.requestId);
    }

    private boolean answerRequest(String me, String from, boolean accept, long now) {
        ImStore.FriendRequest r = null;
        for (ImStore.FriendRequest x : store.requests) {
            if (x.status == ImStore.REQUEST_PENDING && x.fromId.equals(from) && x.toId.equals(me)) r = x;
        }
        if (r == null) throw new ApiError(1006, "no pending request from " + from);
        r.status = accept ? ImStore.REQUEST_ACCEPTED : ImStore.REQUEST_REJECTED;
        r.updatedAt = now;
        if (accept) {
            store.makeFriends(from, me, r.remark, now);
            for (ImStore.FriendRequest x : store.requests) {
                // A crossed request the other way is settled by the same answer.
                if (x.status == ImStore.REQUEST_PENDING && x.fromId.equals(me) && x.toId.equals(from)) {
                    x.status = ImStore.REQUEST_ACCEPTED;
                    x.updatedAt = now;
                }
            }
        }
        store.push(store.addNotice(accept ? "FRIEND_ACCEPT" : "FRIEND_REJECT", from, me, r.requestId, "", r.status));
        if (accept) {
            // The two new friends learn each other's presence.
            store.pushPresence(me);
            store.pushPresence(from);
        }
        return true;
    }

    private List<Object> pending(String me) {
        List<Object> out = new ArrayList<>();
        for (ImStore.FriendRequest r : store.requests) {
            if (r.status != ImStore.REQUEST_PENDING || !r.toId.equals(me)) continue;
            ImStore.User u = store.user(r.fromId);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("requestId", r.requestId);
            m.put("userId", r.fromId);
            m.put("friendId", r.fromId);
            m.put("nickname", u.nickname);
            m.put("avatar", u.avatar);
            m.put("message", r.message);
            // The SDK shows (and keys the stored request by) `remark` as the requester's name, and drops a request without one.
            m.put("remark", u.nickname);
            m.put("status", r.status);
            m.put("scene", r.scene);
            m.put("createdAt", r.createdAt);
            m.put("updatedAt", r.updatedAt);
            m.put("time", r.updatedAt);
            out.add(m);
        }
        return out;
    }

    private List<Object> blacklist(String me) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : store.blacklistOf(me).entrySet()) {
            ImStore.User u = store.user(e.getKey());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", u.id);
            m.put("userId", u.id);
            m.put("nickname", u.nickname);
            m.put("avatar", u.avatar);
            // The SDK shows (and stores as the blocked user's profile name) `remark`.
            m.put("remark", u.nickname);
            m.put("status", 2);
            m.put("blockedAt", e.getValue());
            m.put("createdAt", e.getValue());
            out.add(m);
        }
        return out;
    }

    private List<Object> search(String me, String account, boolean full) {
        List<Object> out = new ArrayList<>();
        String key = account == null ? "" : account.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return out;
        for (ImStore.User u : store.users.values()) {
            if (!u.id.equals(key) && !u.nickname.toLowerCase(Locale.ROOT).contains(key)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", u.id);
            m.put("userId", u.id);
            m.put("nickname", u.nickname);
            m.put("avatar", u.avatar);
            m.put("gender", u.gender);
            m.put("level", u.level);
            if (full) {
                ImStore.Friend f = store.friendsOf(me).get(u.id);
                m.put("account", u.id);
                m.put("signature", u.signature);
                m.put("remark", f == null ? "" : f.remark);
                m.put("isFriend", store.areFriends(me, u.id));
            }
            out.add(m);
        }
        return out;
    }

    private Map<String, Object> userDetail(String me, String uid) {
        ImStore.User u = store.user(known(uid));
        ImStore.Friend f = store.friendsOf(me).get(u.id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("userId", u.id);
        m.put("nickname", u.nickname);
        m.put("remark", f == null ? "" : f.remark);
        m.put("avatar", u.avatar);
        m.put("avatarUrl", u.avatar);
        m.put("signature", u.signature);
        m.put("gender", u.gender);
        m.put("level", u.level);
        m.put("status", f == null ? ImStore.FRIEND_DELETED : f.status);
        m.put("muted", f != null && f.disturb);
        m.put("updatedAt", u.updatedAt);
        return m;
    }

    private Map<String, Object> presence(String me, String userId, String sceneType) {
        ImStore.User u = store.user(userId == null ? null : userId.trim());
        if (u == null) return null;
        // Presence is shown to friends and to the user itself.
        boolean shown = u.id.equals(me) || store.areFriends(me, u.id);
        boolean online = shown && u.online();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userId", u.id);
        m.put("online", online);
        m.put("visible", u.onlineVisible);
        m.put("device", online ? u.device : "");
        m.put("lastSeenMs", shown ? u.lastSeenMs : 0);
        m.put("sceneType", sceneType == null ? "FRIEND" : sceneType);
        m.put("rooms", new ArrayList<>());
        return m;
    }

    private List<Object> notifications(String me) {
        List<Object> out = new ArrayList<>();
        for (ImStore.Notice n : store.notices) {
            if (n.ownerId.equals(me)) out.add(notice(n));
        }
        return out;
    }

    /** Chat messages of the user (all, or those still waiting for its next login), each as its IMMessage bytes. */
    private List<Object> chatRecords(String me, boolean undeliveredOnly) {
        List<Object> out = new ArrayList<>();
        List<IMMessage> frames = new ArrayList<>();
        if (undeliveredOnly) {
            for (IMMessage f : server.ws.queued.getOrDefault(me, List.of())) {
                if (f.hasChatMessage()) frames.add(f);
            }
        } else {
            for (ImWsServer.Stored s : server.ws.messages.values()) {
                if (!s.revoked && !s.deletedFor.contains(me) && (s.senderId.equals(me) || s.receiverId.equals(me))) frames.add(s.frame);
            }
        }
        for (IMMessage f : frames) {
            byte[] bytes = f.toByteArray();
            int[] content = new int[bytes.length];
            for (int i = 0; i < bytes.length; i++) content[i] = bytes[i];
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("path", ImWsServer.convId(f.getChatMessage().getSenderId(), f.getChatMessage().getReceiverId()));
            m.put("type", f.getChatMessage().getMessageType());
            m.put("fileSize", bytes.length);
            m.put("timestamp", f.getChatMessage().getTimestamp());
            m.put("content", content);
            m.put("expiration", 0);
            out.add(m);
        }
        return out;
    }

    /** One notice, as the SDK's NotificationItem reads it; type = the NotificationType number of the push. */
    private Map<String, Object> notice(ImStore.Notice n) {
        ImStore.User from = store.user(n.fromId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", ImStore.NOTICE_TYPES.indexOf(n.type) + 1);
        m.put("id", n.id);
        m.put("title", n.type);
        m.put("content", n.message);
        m.put("sender", n.fromId);
        m.put("receiver", n.ownerId);
        m.put("ext", n.requestId);
        m.put("icon", from == null ? "" : from.avatar);
        m.put("createdAt", n.createdAt);
        m.put("updatedAt", n.createdAt);
        m.put("status", n.status);
        return m;
    }

    private ImStore.Friend friend(String me, String other) {
        ImStore.Friend f = store.friendsOf(me).get(other == null ? "" : other.trim());
        if (f == null || f.status == ImStore.FRIEND_DELETED) throw new ApiError(1001, "not a friend: " + other);
        return f;
    }

    private String known(String id) {
        if (store.user(id) == null) throw new ApiError(404, "user not found: " + id);
        return id.trim();
    }

    private static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.isBlank() || v.equals("null")) throw new ApiError(400, "missing " + key);
        return v.trim();
    }

    private static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        if (e == null || e.isJsonNull()) throw new ApiError(400, "missing " + key);
        return e.getAsString().trim();
    }

    private static boolean bool(JsonObject b, String key) {
        JsonElement e = b.get(key);
        if (e == null || e.isJsonNull()) throw new ApiError(400, "missing " + key);
        String s = e.getAsString();
        return s.equals("true") || s.equals("1");
    }

    private static long lng(String v) {
        try {
            return v == null ? 0L : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (raw.length == 0) return new JsonObject();
        JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Query values as the client wrote them: "+" is kept, percent escapes are decoded. */
    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            out.put(decode(k), decode(v));
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
