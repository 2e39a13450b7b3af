// Replaces the IM server for this project (no IM server can be had here): the in-memory state behind
// ImHttpApi and ImWsServer. Users, tokens the server itself issued, friends, blacklist, friend requests,
// settings, presence, notifications and stored chat messages.
package imstub;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class ImStore {

    public static final int FRIEND_NORMAL = 0;
    public static final int FRIEND_DELETED = 1;
    public static final int REQUEST_PENDING = 0;
    public static final int REQUEST_ACCEPTED = 1;
    public static final int REQUEST_REJECTED = 2;
    /** Notice types in the order of their NotificationType numbers (1..4). */
    public static final List<String> NOTICE_TYPES = List.of("FRIEND_APPLY", "FRIEND_ACCEPT", "FRIEND_REJECT", "FRIEND_REMOVE");

    public static final class User {
        public final String id;
        public String nickname;
        public String avatar = "";
        public String signature = "";
        public int gender;
        public int level;
        public boolean allowFriendAdd = true;
        public boolean onlineVisible = true;
        /** The platform of the user's last login (AuthRequest.platform), shown with its presence. */
        public String device = "";
        public int connections;
        public long lastSeenMs;
        public long updatedAt;

        User(String id, String nickname) {
            this.id = id;
            this.nickname = nickname;
        }

        public boolean online() {
            return connections > 0 && onlineVisible;
        }
    }

    /** One side of a friendship, as seen by its owner. */
    public static final class Friend {
        public final String friendId;
        public String remark = "";
        public int status = FRIEND_NORMAL;
        public boolean archived;
        public boolean disturb;
        public long createdAt;
        public long updatedAt;

        Friend(String friendId, long now) {
            this.friendId = friendId;
            this.createdAt = now;
            this.updatedAt = now;
        }
    }

    public static final class FriendRequest {
        public final long requestId;
        public final String fromId;
        public final String toId;
        public String message;
        public String remark;
        public int scene;
        public int status = REQUEST_PENDING;
        public final long createdAt;
        public long updatedAt;

        FriendRequest(long requestId, String fromId, String toId, long now) {
            this.requestId = requestId;
            this.fromId = fromId;
            this.toId = toId;
            this.createdAt = now;
            this.updatedAt = now;
        }
    }

    public static final class Notice {
        public final long id;
        public final String type;
        public final String ownerId;
        public final String fromId;
        public final long requestId;
        public final String message;
        /** The friend request's status when the notice was made (0 pending, 1 accepted, 2 rejected). */
        public final int status;
        public final long createdAt;

        Notice(long id, String type, String ownerId, String fromId, long requestId, String message, int status, long createdAt) {
            this.id = id;
            this.type = type;
            this.ownerId = ownerId;
            this.fromId = fromId;
            this.requestId = requestId;
            this.message = message;
            this.status = status;
            this.createdAt = createdAt;
        }
    }

    /** What the WebSocket side pushes when an HTTP call changes another user's state. */
    public interface Pushes {
        void notice(Notice notice);

        void presence(String userId);

        /** A ChatCommand (CommandType number) for the user's own sessions: uid 1/0 = on/off, targetId = the friend or chat, content = the message ids of a MESSAGE_DELETE. */
        void command(String toUserId, int type, long uid, String targetId, String operatorId, String content);
    }

    public static final int COMMAND_DO_NOT_DISTURB = 2;
    public static final int COMMAND_ARCHIVE = 3;
    public static final int COMMAND_MESSAGE_DELETE = 4;
    public static final int COMMAND_USER_ONLINE = 5;

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);
    final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    final Map<String, Map<String, Friend>> friends = new LinkedHashMap<>();
    final Map<String, Map<String, Long>> blacklist = new LinkedHashMap<>();
    final List<FriendRequest> requests = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    volatile Pushes pushes;

    public long nextId() {
        return ids.incrementAndGet();
    }

    /**
     * Issues a login token for the user, creating the user when it is new. The token is JWT-shaped so
     * that the SDK reads the user id from its payload; only tokens issued here are accepted.
     */
    public synchronized String issueToken(String userId, String nickname, String avatar) {
        if (userId == null || !userId.trim().matches("\\d+")) {
            throw new IllegalArgumentException("IM user ids are numeric: " + userId);
        }
        String id = userId.trim();
        User user = users.computeIfAbsent(id, k -> new User(k, nickname == null || nickname.isBlank() ? "user" + k : nickname));
        if (nickname != null && !nickname.isBlank()) user.nickname = nickname;
        if (avatar != null) user.avatar = avatar;
        user.updatedAt = System.currentTimeMillis();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(("{\"userId\":\"" + id + "\",\"iat\":" + System.currentTimeMillis() / 1000 + "}")
                .getBytes(StandardCharsets.UTF_8));
        byte[] nonce = new byte[18];
        random.nextBytes(nonce);
        String token = header + "." + payload + "." + b64.encodeToString(nonce);
        tokens.put(token, id);
        return token;
    }

    /** The user a token was issued for, or null for an unknown token. */
    public synchronized String userForToken(String token) {
        return token == null ? null : tokens.get(token.trim());
    }

    public synchronized User user(String id) {
        return id == null ? null : users.get(id.trim());
    }

    Map<String, Friend> friendsOf(String userId) {
        return friends.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    Map<String, Long> blacklistOf(String userId) {
        return blacklist.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    public synchronized boolean areFriends(String a, String b) {
        Friend f = friendsOf(a).get(b);
        Friend g = friendsOf(b).get(a);
        return f != null && g != null && f.status == FRIEND_NORMAL && g.status == FRIEND_NORMAL;
    }

    public synchronized boolean blocks(String owner, String other) {
        return blacklistOf(owner).containsKey(other);
    }

    /** Friends of the user with a normal relation, for presence pushes. */
    public synchronized List<String> friendIds(String userId) {
        List<String> out = new ArrayList<>();
        for (Friend f : friendsOf(userId).values()) {
            if (f.status == FRIEND_NORMAL) out.add(f.friendId);
        }
        return out;
    }

    void makeFriends(String a, String b, String remarkOfA, long now) {
        Friend f = friendsOf(a).computeIfAbsent(b, k -> new Friend(k, now));
        Friend g = friendsOf(b).computeIfAbsent(a, k -> new Friend(k, now));
        if (f.status != FRIEND_NORMAL) f.createdAt = now;
        if (g.status != FRIEND_NORMAL) g.createdAt = now;
        f.status = FRIEND_NORMAL;
        g.status = FRIEND_NORMAL;
        if (remarkOfA != null && !remarkOfA.isBlank()) f.remark = remarkOfA;
        f.updatedAt = now;
        g.updatedAt = now;
    }

    Notice addNotice(String type, String ownerId, String fromId, long requestId, String message, int status) {
        Notice n = new Notice(nextId(), type, ownerId, fromId, requestId, message, status, System.currentTimeMillis());
        notices.add(n);
        return n;
    }

    /** Sends a stored notice to its owner when the WebSocket side is running. */
    void push(Notice n) {
        Pushes p = pushes;
        if (p != null && n != null) p.notice(n);
    }

    void pushCommand(String toUserId, int type, boolean on, String targetId, String operatorId) {
        pushCommand(toUserId, type, on, targetId, operatorId, "");
    }

    void pushCommand(String toUserId, int type, boolean on, String targetId, String operatorId, String content) {
        Pushes p = pushes;
        if (p != null) p.command(toUserId, type, on ? 1 : 0, targetId, operatorId, content);
    }

    void pushPresence(String userId) {
        Pushes p = pushes;
        if (p != null) p.presence(userId);
    }

    /** Marks a connection of the user as opened or closed; returns true when the user's presence changed. */
    public synchronized boolean connected(String userId, boolean open) {
        User u = users.get(userId);
        if (u == null) return false;
        boolean before = u.online();
        u.connections = Math.max(0, u.connections + (open ? 1 : -1));
        u.lastSeenMs = System.currentTimeMillis();
        return before != u.online();
    }
}
