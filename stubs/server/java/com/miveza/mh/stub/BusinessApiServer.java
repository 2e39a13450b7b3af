// Replaces the app's business HTTP API (no such server can be had here): a small loopback server that
// answers the endpoints the app calls with BaseRes {code, msg, data} from the data it keeps, and asks
// the IM server's replacement (imstub.ImServer) for IM users and tokens.
// In a test: BusinessApiServer api = BusinessApiServer.start(imBaseUrl); api.baseUrl(); api.close();
// From one command: mvn -B -o -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.miveza.mh.stub.BusinessApiServer
//   (-Dmh.api.port=8090 default, -Dim.baseUrl=http://127.0.0.1:18080 default); the app finds it through -Dmh.api.baseUrl.
package com.miveza.mh.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class BusinessApiServer implements AutoCloseable {
    private static final Gson GSON = new Gson();

    /** One app user: IM id, gold balance. */
    public static final class User {
        public final int userId;
        public final String nickname;
        public final String imUserId;
        public volatile int gold;
        public volatile boolean vip;
        public final List<String> medals = Collections.synchronizedList(new ArrayList<>());

        User(int userId, String nickname, int gold) {
            this.userId = userId;
            this.nickname = nickname;
            this.imUserId = String.valueOf(10000 + userId);
            this.gold = gold;
        }
    }

    private final HttpServer http;
    private final String imBaseUrl;
    private final Map<Integer, User> users = new ConcurrentHashMap<>();
    private final Map<String, Integer> picturePrices = new ConcurrentHashMap<>();
    private final Map<String, Boolean> collectionLikes = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> history = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> videos = new ConcurrentHashMap<>();
    private final List<String> hotSearches = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> cities = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> hotCities = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> topics = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> posts = Collections.synchronizedList(new ArrayList<>());
    private final List<String> errorLogs = Collections.synchronizedList(new ArrayList<>());
    private final List<String> sentTexts = Collections.synchronizedList(new ArrayList<>());
    private volatile int currentUserId;
    private volatile Map<String, Object> version = Collections.emptyMap();
    private volatile Map<String, Object> displayConfig = Collections.emptyMap();

    private BusinessApiServer(int port, String imBaseUrl) throws IOException {
        this.imBaseUrl = imBaseUrl;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "business-api");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts on a free loopback port; IM users and tokens come from the IM server at {@code imBaseUrl}. */
    public static BusinessApiServer start(String imBaseUrl) throws IOException {
        return new BusinessApiServer(0, imBaseUrl);
    }

    public static void main(String[] args) throws Exception {
        BusinessApiServer server = new BusinessApiServer(Integer.getInteger("mh.api.port", 8090),
                System.getProperty("im.baseUrl", "http://127.0.0.1:18080"));
        System.out.println("business API on " + server.baseUrl());
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Adds a user; the first added is the signed-in user whose purchases are charged. */
    public User addUser(int userId, String nickname, int gold) {
        User user = new User(userId, nickname, gold);
        users.put(userId, user);
        if (currentUserId == 0) currentUserId = userId;
        return user;
    }

    /** Adds a community post (keys of PostsBean: id, userId, content, dynamicType, jumpType, jumpUrl, dynamicImg). */
    public void addPost(Map<String, Object> post) {
        posts.add(post);
    }

    /** A video at {@code videoUrl} (a path on the API host); a VIP-only one plays only for VIP users. */
    public void addVideo(int videoId, String videoUrl, boolean vipOnly) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("videoUrl", videoUrl);
        v.put("vipOnly", vipOnly);
        videos.put(String.valueOf(videoId), v);
    }

    /** Counts a search; the hot searches are the most searched words. */
    public void addSearch(String word) {
        hotSearches.add(word);
    }

    /** A city (with its pinyin initial); hot cities also show in the grid. */
    public void addCity(String name, String initial, boolean hot) {
        cities.put(name, initial);
        if (hot) hotCities.add(name);
    }

    public void addTopic(int id, String name) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", id);
        t.put("name", name);
        topics.add(t);
    }

    public void setPicturePrice(String picId, int price) {
        picturePrices.put(picId, price);
    }

    public void setVersion(String versionNum, String link, String info) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("versionNum", versionNum);
        v.put("link", link);
        v.put("info", info);
        version = v;
    }

    /** The badge catalogue: {imgDomain, config: {medals: [...]}}. */
    public void setDisplayConfig(Map<String, Object> config) {
        displayConfig = config;
    }

    public List<String> errorLogs() {
        return errorLogs;
    }

    public List<String> sentTexts() {
        return sentTexts;
    }

    public Boolean liked(String collectionId) {
        return collectionLikes.get(collectionId);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JsonObject body = readBody(ex);
            if (path.equals("/api/sys/live")) {
                reply(ex, 200, "ok", null);
            } else if (path.equals("/api/sys/mtErrorLog")) {
                errorLogs.add(str(body, "logInfo"));
                reply(ex, 200, "ok", null);
            } else if (path.equals("/api/user/getImToken")) {
                User user = users.get(intOf(str(body, "user_id")));
                if (user == null) { reply(ex, 404, "unknown user", null); return; }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("chat_token", imToken(user));
                data.put("imUserId", user.imUserId);
                reply(ex, 200, "ok", data);
            } else if (path.equals("/api/user/getimuserid")) {
                User user = users.get(intOf(str(body, "uuid")));
                if (user == null) { reply(ex, 404, "用户不存在", null); return; }
                imToken(user);
                reply(ex, 200, "ok", user.imUserId);
            } else if (path.equals("/api/user/getuserbyimid")) {
                userByImId(ex, str(body, "im_user_id"));
            } else if (path.equals("/api/chat/addfriend")) {
                String to = str(body, "to_uuid");
                if (to.isEmpty()) { reply(ex, 400, "to_uuid is empty", null); return; }
                String message = str(body, "message");
                if (!message.isEmpty()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("from", String.valueOf(currentUserId));
                    m.put("to", to);
                    m.put("content", message);
                    history.computeIfAbsent(to, k -> Collections.synchronizedList(new ArrayList<>())).add(m);
                }
                reply(ex, 200, "ok", to);
            } else if (path.equals("/api/user/im_send")) {
                String txt = str(body, "txt");
                if (txt.isEmpty()) { reply(ex, 400, "txt is empty", null); return; }
                sentTexts.add(txt);
                reply(ex, 200, "ok", txt);
            } else if (path.equals("/api/chat/getHistory")) {
                List<Map<String, Object>> all = history.getOrDefault(str(body, "from_uuid"), Collections.emptyList());
                int page = Math.max(1, intOf(str(body, "page"))), limit = Math.max(1, intOf(str(body, "limit")));
                List<Map<String, Object>> slice;
                synchronized (all) {
                    slice = new ArrayList<>(all.subList(Math.min(all.size(), (page - 1) * limit), Math.min(all.size(), page * limit)));
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("list", slice);
                data.put("total", all.size());
                reply(ex, 200, "ok", data);
            } else if (path.equals("/api/bloggerCollection/likeCancel")) {
                collectionLikes.put(str(body, "collectionId"), body.has("likeFlag") && body.get("likeFlag").getAsBoolean());
                reply(ex, 200, "ok", null);
            } else if (path.equals("/api/portray/buyPicture")) {
                buyPicture(ex, str(body, "portrayPicId"));
            } else if (path.equals("/api/user/getAccount")) {
                User user = users.get(currentUserId);
                if (user == null) { reply(ex, 401, "未登录", null); return; }
                reply(ex, 200, "ok", Collections.singletonMap("gold", user.gold));
            } else if (path.equals("/api/community/posts")) {
                boolean own = intOf(str(body, "type")) == 4;
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> p : posts) if (!own || Integer.valueOf(currentUserId).equals(p.get("userId"))) list.add(p);
                reply(ex, 200, "ok", list);
            } else if (path.equals("/api/video/canWatch")) {
                Map<String, Object> video = videos.get(str(body, "videoId"));
                if (video == null) { reply(ex, 404, "视频不存在", null); return; }
                User user = users.get(currentUserId);
                boolean can = !Boolean.TRUE.equals(video.get("vipOnly")) || (user != null && user.vip);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("canWatch", can);
                data.put("videoUrl", can ? video.get("videoUrl") : "");
                data.put("authKey", can ? java.util.UUID.randomUUID().toString().replace("-", "") : "");
                data.put("playPath", "");
                data.put("reasonType", can ? 0 : 1);
                reply(ex, 200, "ok", data);
            } else if (path.equals("/api/search/hotTags")) {
                Map<String, Integer> counts = new LinkedHashMap<>();
                synchronized (hotSearches) { for (String w : hotSearches) counts.merge(w, 1, Integer::sum); }
                List<Map<String, Object>> list = new ArrayList<>();
                counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(10)
                        .forEach(e -> list.add(Collections.singletonMap("tagsTitle", e.getKey())));
                reply(ex, 200, "ok", Collections.singletonMap("list", list));
            } else if (path.equals("/api/sys/cityList")) {
                List<Map<String, Object>> all = new ArrayList<>(), hot = new ArrayList<>();
                cities.forEach((name, initial) -> {
                    Map<String, Object> c = new LinkedHashMap<>();
                    c.put("name", name);
                    c.put("initial", initial);
                    all.add(c);
                    if (hotCities.contains(name)) hot.add(c);
                });
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("hot", hot);
                data.put("all", all);
                reply(ex, 200, "ok", data);
            } else if (path.startsWith("/download/")) {
                byte[] bytes = ("package " + version.get("versionNum")).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
                ex.close();
            } else if (path.equals("/api/community/topics")) {
                reply(ex, 200, "ok", new ArrayList<>(topics));
            } else if (path.equals("/api/community/release")) {
                String content = str(body, "content");
                if (content.isEmpty() && (!body.has("dynamicImg") || body.getAsJsonArray("dynamicImg").size() == 0)) { reply(ex, 400, "内容为空", null); return; }
                if (body.has("topics") && body.getAsJsonArray("topics").size() > 3) { reply(ex, 400, "最多选择3个标签", null); return; }
                Map<String, Object> post = new LinkedHashMap<>();
                post.put("id", posts.size() + 1);
                post.put("userId", currentUserId);
                post.put("content", content);
                post.put("dynamicType", 1);
                post.put("dynamicImg", GSON.fromJson(body.has("dynamicImg") ? body.get("dynamicImg") : new com.google.gson.JsonArray(), List.class));
                post.put("topics", GSON.fromJson(body.has("topics") ? body.get("topics") : new com.google.gson.JsonArray(), List.class));
                posts.add(post);
                reply(ex, 200, "ok", post.get("id"));
            } else if (path.equals("/api/user/ownedMedals")) {
                User user = users.get(currentUserId);
                reply(ex, 200, "ok", user == null ? Collections.emptyList() : new ArrayList<>(user.medals));
            } else if (path.equals("/api/sys/checkVersion")) {
                reply(ex, 200, "ok", version);
            } else if (path.equals("/api/sys/catalogConfig")) {
                reply(ex, 200, "ok", displayConfig);
            } else {
                reply(ex, 404, "unknown path " + path, null);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, String.valueOf(e.getMessage()), null);
        }
    }

    /** The user of an IM id; ids sent joined by "," (a batch) answer the first known one. */
    private void userByImId(HttpExchange ex, String imUserIds) throws IOException {
        for (String id : imUserIds.split(",")) {
            for (User user : users.values()) {
                if (user.imUserId.equals(id.trim())) {
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("imUserId", user.imUserId);
                    data.put("userId", String.valueOf(user.userId));
                    data.put("nickname", user.nickname);
                    reply(ex, 200, "ok", data);
                    return;
                }
            }
        }
        reply(ex, 404, "用户不存在", null);
    }

    /** Charges the signed-in user the picture's price; refuses when the gold does not cover it. */
    private void buyPicture(HttpExchange ex, String picId) throws IOException {
        User user = users.get(currentUserId);
        Integer price = picturePrices.get(picId);
        if (user == null || price == null) { reply(ex, 404, "图片不存在", null); return; }
        synchronized (user) {
            if (user.gold < price) { reply(ex, 402, "金币不足", null); return; }
            user.gold -= price;
        }
        reply(ex, 200, "ok", user.gold);
    }

    /** Asks the IM server for the user's token (it creates the IM user when new). */
    private String imToken(User user) throws IOException {
        URL url = new URL(imBaseUrl + "/im-customer/stub/token?userId=" + user.imUserId
                + "&nickname=" + URLEncoder.encode(user.nickname, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try (InputStream in = conn.getInputStream()) {
            JsonObject res = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            return res.getAsJsonObject("data").get("token").getAsString();
        } finally {
            conn.disconnect();
        }
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (text.isBlank()) return new JsonObject();
        JsonElement e = JsonParser.parseString(text);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void reply(HttpExchange ex, int code, String msg, Object data) throws IOException {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("code", code);
        res.put("msg", msg);
        res.put("data", data);
        byte[] bytes = GSON.toJson(res).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(msg.startsWith("unknown path") ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }
}
