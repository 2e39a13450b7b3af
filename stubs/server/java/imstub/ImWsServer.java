// Replaces the IM server for this project (no IM server can be had here): the WebSocket endpoint. Every
// binary frame is one IMProtocol.IMMessage. Auth with a token that ImStore issued, heartbeat, chat routed
// between users (stored with a per-conversation seq, acked to the sender, pushed to the receiver or kept
// for the receiver's next login as history, and echoed to the sender's sessions), delivery/read receipts and revokes passed to the peer,
// notifications and presence pushes caused by the HTTP calls.
package imstub;

import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.AuthRequest;
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.HistoryMessages;
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage;
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.LoginResponse;
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.LoginUser;
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.LogoutResponse;
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.MessageHeader;
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.OnlineStatus;
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.AckMessage;
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatCommand;
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessage;
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.CommandBatch;
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ConversationSyncRequest;
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ReadReceiptRequest;
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.RevokeMessage;
import com.letu.solutions.model.netty.v2.protobuf.common.Common.DevicePlatform;
import com.letu.solutions.model.netty.v2.protobuf.notification.Notification.NotificationBatch;
import com.letu.solutions.model.netty.v2.protobuf.notification.Notification.NotificationBody;
import com.letu.solutions.model.netty.v2.protobuf.notification.Notification.NotificationType;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.AbstractWrappedByteChannel;
import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.WebSocketServerFactory;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

final class ImWsServer extends WebSocketServer implements ImStore.Pushes {

    /** One chat message as the server keeps it. */
    static final class Stored {
        final String messageId;
        final String convId;
        final String senderId;
        final String receiverId;
        final IMMessage frame;
        boolean revoked;
        /** Users that deleted the message on the server: it is no longer served to them. */
        final Set<String> deletedFor = new LinkedHashSet<>();

        Stored(String messageId, String convId, String senderId, String receiverId, IMMessage frame) {
            this.messageId = messageId;
            this.convId = convId;
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.frame = frame;
        }
    }

    private final ImStore store;
    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<String, Set<WebSocket>> online = new LinkedHashMap<>();
    private final Map<String, Long> seqs = new LinkedHashMap<>();
    final Map<String, Stored> messages = new LinkedHashMap<>();
    /** Frames for a user that was offline, sent at its next login. */
    final Map<String, List<IMMessage>> queued = new LinkedHashMap<>();

    ImWsServer(ImStore store, int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.store = store;
        setReuseAddr(true);
        setWebSocketFactory(new KeepWriteDemand());
        store.pushes = this;
    }

    /**
     * Java-WebSocket 1.6.0 can lose the answer to a request: in the selector pass that read it, its doWrite (OP_WRITE still in the
     * key's ready set from an earlier write) finds the out queue empty and sets OP_READ just after the worker queued the answer and
     * asked for OP_WRITE, so the answer waits for the connection's next send. The library calls readMore at the end of every pass that
     * read data (isNeedRead): there, a connection with frames waiting asks for OP_WRITE again.
     */
    private static final class KeepWriteDemand implements WebSocketServerFactory {
        private final WebSocketServerFactory plain = new DefaultWebSocketServerFactory();

        @Override
        public WebSocketImpl createWebSocket(WebSocketAdapter a, Draft d) {
            return plain.createWebSocket(a, d);
        }

        @Override
        public WebSocketImpl createWebSocket(WebSocketAdapter a, List<Draft> drafts) {
            return plain.createWebSocket(a, drafts);
        }

        @Override
        public void close() {
        }

        @Override
        @SuppressWarnings("deprecation")
        public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) {
            return new AbstractWrappedByteChannel(channel) {
                private boolean read; // selector thread only

                @Override
                public int read(ByteBuffer dst) throws IOException {
                    int n = super.read(dst);
                    read = n > 0;
                    return n;
                }

                // For a plain SocketChannel the library's AbstractWrappedByteChannel reports false
                // here, so readMore is never called; this wrapper reports true after any read that
                // got bytes, and readMore clears the flag, so isNeedRead stays false until the
                // next such read.
                @Override
                public boolean isNeedRead() {
                    return read;
                }

                @Override
                public int readMore(ByteBuffer dst) {
                    read = false;
                    try {
                        if (key.isValid() && !((WebSocketImpl) key.attachment()).outQueue.isEmpty()) {
                            key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        }
                    } catch (CancelledKeyException e) {
                        // closed meanwhile: nothing to send
                    }
                    return 0;
                }
            };
        }
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket server did not start");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        detach(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("IM server replacement: WebSocket error: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // The protocol is binary only.
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        IMMessage in;
        try {
            in = IMMessage.parseFrom(bytes);
        } catch (Exception e) {
            return;
        }
        String id = in.getHeader().getMessageId();
        String me = conn.getAttachment();
        synchronized (store) {
            switch (in.getBodyCase()) {
                case AUTH_REQUEST:
                    auth(conn, id, in.getAuthRequest());
                    break;
                case HEARTBEAT:
                    send(conn, frame(id, 0, true).setHeartbeat("pong").build());
                    break;
                case LOGOUT_REQUEST:
                    send(conn, frame(id, 0, true).setLogoutResponse(LogoutResponse.newBuilder().setMessage("logout")).build());
                    detach(conn);
                    break;
                case CHAT_MESSAGE:
                    if (me == null) ack(conn, id, 401);
                    else chat(conn, me, id, in.getChatMessage());
                    break;
                case READ_REQ:
                    if (me != null) readReceipt(me, in.getReadReq());
                    break;
                case SYNC_REQ:
                    if (me != null) deliveryReceipt(me, in.getSyncReq());
                    break;
                case REVOKE_MESSAGE:
                    if (me == null) ack(conn, id, 401);
                    else revoke(conn, me, id, in.getRevokeMessage());
                    break;
                default:
                    break;
            }
        }
    }

    private void auth(WebSocket conn, String id, AuthRequest request) {
        String userId = store.userForToken(request.getToken());
        if (userId == null) {
            send(conn, frame(id, 401, false).setLoginResponse(LoginResponse.newBuilder().setSuccess(false)).build());
            return;
        }
        if (conn.getAttachment() != null) detach(conn);
        conn.setAttachment(userId);
        online.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(conn);
        ImStore.User u = store.user(userId);
        u.device = request.getPlatform() == DevicePlatform.DEVICE_PLATFORM_UNSPECIFIED ? "" : request.getPlatform().name();
        LoginUser user = LoginUser.newBuilder()
                .setSessionId(UUID.randomUUID().toString())
                .setUserId(userId)
                .setNickname(u.nickname)
                .setAvatar(u.avatar)
                .build();
        send(conn, frame(id, 0, true).setLoginResponse(LoginResponse.newBuilder().setSuccess(true).setUser(user)).build());
        flushQueued(userId, conn);
        if (store.connected(userId, true)) presence(userId);
    }

    /** What arrived while the user was offline: chat as one history batch, notifications as one batch, the rest as sent. */
    private void flushQueued(String userId, WebSocket conn) {
        List<IMMessage> frames = queued.remove(userId);
        if (frames == null) return;
        HistoryMessages.Builder history = HistoryMessages.newBuilder();
        NotificationBatch.Builder notices = NotificationBatch.newBuilder();
        CommandBatch.Builder commands = CommandBatch.newBuilder();
        List<IMMessage> others = new ArrayList<>();
        for (IMMessage f : frames) {
            if (f.hasChatMessage()) history.addMessages(f.toByteString());
            else if (f.hasNotifyRec()) notices.addNotifications(f.getNotifyRec());
            else if (f.hasCommandReq()) commands.addCommands(f.getCommandReq());
            else others.add(f);
        }
        if (history.getMessagesCount() > 0) {
            history.setBatchIndex(0).setBatchTotal(1).setTotalCount(history.getMessagesCount());
            send(conn, frame(newId(), 0, true).setHistoryMessages(history).build());
        }
        if (notices.getNotificationsCount() > 0) {
            send(conn, frame(newId(), 0, true).setHistoryNotifications(notices).build());
        }
        if (commands.getCommandsCount() > 0) {
            int n = commands.getCommandsCount();
            commands.setRequestSize(n).setReturnSize(n).setReturnCount(n);
            send(conn, frame(newId(), 0, true).setHistoryCommands(commands).build());
        }
        for (IMMessage f : others) send(conn, f);
    }

    private void chat(WebSocket conn, String me, String id, ChatMessage msg) {
        String to = msg.getReceiverId().trim();
        if (id.isBlank() || store.user(to) == null) {
            ack(conn, id, 404);
            return;
        }
        if (store.blocks(to, me)) {
            ack(conn, id, 1004);
            return;
        }
        Stored known = messages.get(id);
        if (known == null) {
            String convId = convId(me, to);
            long seq = seqs.merge(convId, 1L, Long::sum);
            long now = System.currentTimeMillis();
            ChatMessage stored = msg.toBuilder()
                    .setSenderId(me)
                    .setReceiverId(to)
                    .setSeq(seq)
                    .setTimestamp(now)
                    .setStatus(0)
                    .setUnread(1)
                    .setIsGroup(0)
                    .build();
            known = new Stored(id, convId, me, to, frame(id, 0, true).setChatMessage(stored).build());
            messages.put(id, known);
            deliver(to, known.frame);
            // The sender's own sessions get the stored message too (seq, server time): the SDK merges it into its local row.
            if (!to.equals(me)) deliver(me, known.frame);
        }
        // A resent message (same id) is acked again but stored and delivered once.
        ack(conn, id, 0);
    }

    private void readReceipt(String me, ReadReceiptRequest req) {
        String peer = peerOf(req.getConvId(), me);
        if (peer == null) return;
        ReadReceiptRequest out = ReadReceiptRequest.newBuilder()
                .setConvId(convId(me, peer))
                .setSeq(req.getSeq())
                .setUserId(me)
                .build();
        deliver(peer, frame(newId(), 0, true).setReadReq(out).build());
    }

    private void deliveryReceipt(String me, ConversationSyncRequest req) {
        String peer = peerOf(req.getConvId(), me);
        if (peer == null) return;
        ConversationSyncRequest out = ConversationSyncRequest.newBuilder()
                .setConvId(convId(me, peer))
                .setSeq(req.getSeq())
                .build();
        deliver(peer, frame(newId(), 0, true).setSyncReq(out).build());
    }

    private void revoke(WebSocket conn, String me, String id, RevokeMessage req) {
        Map<String, List<String>> byPeer = new LinkedHashMap<>();
        for (String messageId : req.getMessageIdList()) {
            Stored s = messages.get(messageId);
            if (s == null || !s.senderId.equals(me)) {
                ack(conn, id, 403);
                return;
            }
            byPeer.computeIfAbsent(s.receiverId, k -> new ArrayList<>()).add(messageId);
        }
        for (Map.Entry<String, List<String>> e : byPeer.entrySet()) {
            List<String> delivered = new ArrayList<>(e.getValue());
            for (String messageId : e.getValue()) messages.get(messageId).revoked = true;
            // A revoked message still waiting for an offline receiver is not delivered at all.
            List<IMMessage> waiting = queued.get(e.getKey());
            if (waiting != null) {
                for (IMMessage f : waiting) {
                    if (f.hasChatMessage()) delivered.remove(f.getHeader().getMessageId());
                }
                waiting.removeIf(f -> f.hasChatMessage() && e.getValue().contains(f.getHeader().getMessageId()));
            }
            if (delivered.isEmpty()) continue;
            RevokeMessage out = RevokeMessage.newBuilder().setConvId(convId(me, e.getKey())).addAllMessageId(delivered).build();
            deliver(e.getKey(), frame(newId(), 0, true).setRevokeMessage(out).build());
        }
        ack(conn, id, 0);
    }

    /**
     * Deletes messages of the user's single chat {@code conv} from what the server serves to the user (the peer keeps its copy) and
     * tells the user's sessions (MESSAGE_DELETE, the ids as a comma list). Ids the server does not keep there are skipped.
     */
    boolean deleteMessages(String me, String conv, List<String> messageIds) {
        String peer = peerOf(conv, me);
        if (peer == null) throw new ImHttpApi.ApiError(400, "bad convId: " + conv);
        String own = convId(me, peer);
        List<String> deleted = new ArrayList<>();
        for (String messageId : messageIds) {
            Stored s = messages.get(messageId);
            if (s != null && s.convId.equals(own) && s.deletedFor.add(me)) deleted.add(messageId);
        }
        List<IMMessage> waiting = queued.get(me);
        if (waiting != null) waiting.removeIf(f -> f.hasChatMessage() && deleted.contains(f.getHeader().getMessageId()));
        if (deleted.isEmpty()) return false;
        store.pushCommand(me, ImStore.COMMAND_MESSAGE_DELETE, false, own, me, String.join(",", deleted));
        return true;
    }

    private void ack(WebSocket conn, String id, int status) {
        send(conn, frame(id, status, status == 0).setAckRec(AckMessage.newBuilder().setStatus(status)).build());
    }

    /** Sends to every connection of the user, or keeps the frame for the user's next login. */
    private void deliver(String userId, IMMessage f) {
        Set<WebSocket> conns = online.get(userId);
        if (conns == null || conns.isEmpty()) {
            queued.computeIfAbsent(userId, k -> new ArrayList<>()).add(f);
            return;
        }
        for (WebSocket c : conns) send(c, f);
    }

    @Override
    public void notice(ImStore.Notice n) {
        NotificationType type;
        try {
            type = NotificationType.valueOf(n.type);
        } catch (IllegalArgumentException e) {
            type = NotificationType.NOTIFICATION_TYPE_UNSPECIFIED;
        }
        synchronized (store) {
            ImStore.User from = store.user(n.fromId);
            String name = from == null ? "" : from.nickname;
            NotificationBody body = NotificationBody.newBuilder()
                    .setNotificationType(type)
                    .setRequestId(n.requestId)
                    .setUserId(n.fromId)
                    .setOperatorId(n.fromId)
                    .setStatus(n.status)
                    .setSeq(n.id)
                    .setUserName(name)
                    .setOperatorName(name)
                    .setCreatedAt(n.createdAt)
                    .build();
            deliver(n.ownerId, frame(newId(), 0, true).setNotifyRec(body).build());
        }
    }

    @Override
    public void command(String toUserId, int type, long uid, String targetId, String operatorId, String content) {
        synchronized (store) {
            long now = System.currentTimeMillis();
            ChatCommand c = ChatCommand.newBuilder()
                    .setCommandTypeValue(type)
                    .setUid(uid)
                    .setTargetId(targetId)
                    .setOperatorId(operatorId)
                    .setContent(content)
                    .setSeq(store.nextId())
                    .setTime(now)
                    .build();
            deliver(toUserId, frame(newId(), 0, true).setCommandReq(c).build());
        }
    }

    /** Tells the user's online friends that its presence changed. */
    @Override
    public void presence(String userId) {
        synchronized (store) {
            ImStore.User u = store.user(userId);
            boolean on = u.online();
            IMMessage f = frame(newId(), 0, true)
                    .setStatusInfo(OnlineStatus.newBuilder()
                            .setSceneType("FRIEND")
                            .setUserId(userId)
                            .setOnline(on)
                            .setVisible(u.onlineVisible)
                            .setDevice(on ? u.device : "")
                            .setLastSeen(u.lastSeenMs))
                    .build();
            for (String friend : store.friendIds(userId)) {
                Set<WebSocket> conns = online.get(friend);
                if (conns != null) for (WebSocket c : conns) send(c, f);
            }
        }
    }

    void kick(String userId, int code, String message) {
        synchronized (store) {
            Set<WebSocket> conns = online.get(userId);
            if (conns == null) return;
            IMMessage f = frame(newId(), code, false)
                    .setLogoutResponse(LogoutResponse.newBuilder().setMessage(message).setReasonCode(code)).build();
            for (WebSocket c : new ArrayList<>(conns)) {
                send(c, f);
                c.close(4001, "kicked");
            }
        }
    }

    private void detach(WebSocket conn) {
        synchronized (store) {
            String userId = conn.getAttachment();
            if (userId == null) return;
            conn.setAttachment(null);
            Set<WebSocket> conns = online.get(userId);
            if (conns == null || !conns.remove(conn)) return;
            if (conns.isEmpty()) online.remove(userId);
            if (store.connected(userId, false)) presence(userId);
        }
    }

    private static void send(WebSocket conn, IMMessage f) {
        if (conn.isOpen()) conn.send(f.toByteArray());
    }

    private static IMMessage.Builder frame(String id, int code, boolean success) {
        return IMMessage.newBuilder().setHeader(MessageHeader.newBuilder()
                .setMessageId(id)
                .setTimestamp(System.currentTimeMillis())
                .setCode(code)
                .setSuccess(success));
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    /** The server's id of the single chat between two users: "d:<a>_<b>", the ids sorted as strings. */
    static String convId(String a, String b) {
        return "d:" + (a.compareTo(b) <= 0 ? a + "_" + b : b + "_" + a);
    }

    /** The other user of a single chat id; accepts any id that names the peer (with or without this user). */
    static String peerOf(String convId, String me) {
        String rest = convId == null ? "" : convId.trim();
        if (rest.startsWith("d:")) rest = rest.substring(2);
        String self = null;
        for (String part : rest.split("[^0-9]+")) {
            if (part.isEmpty()) continue;
            if (!part.equals(me)) return part;
            self = part;
        }
        return self;
    }
}
