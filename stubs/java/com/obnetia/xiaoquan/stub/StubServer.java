// Replaces the app's own API server (not part of this project): a small in-memory HTTP server on loopback.
// It answers the app's POST envelope at /api/ ({m, os, c, t, v, ch, p}; ?token=&sign= checked where sent),
// the image upload PUT, the image GETs behind the AppConfig templates and Config.FILE_READ_PATH (/file/),
// the log GETs, the update APK and the h5 pages. Each new "my message" is pushed to its user through the Getui stand-in.
// State starts from seed.json (times in the seed are seconds before the server started).
// Tests: StubServer.start(), getBaseUrl(), stop() and the look-ups below. Run alone: main [port].
package com.obnetia.xiaoquan.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.igexin.sdk.PushManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

    public static class School {
        public int id;
        public String name = "", logo = "";
    }

    /** state: 0 = signed up but profile not finished (user.init), 1 = normal, 2 = closed. */
    public static class User {
        public int id, school, state = 1, remain_changes = 3;
        public String name = "", gender = "", face = "", phone = "", password = "", qq = "", wx = "";
    }

    public static class Post {
        public int id, author, school;
        public String content = "";
        public boolean anonymous;
        public long time;
        public List<String> images = new ArrayList<>();
        public List<Integer> votes = new ArrayList<>();
    }

    /** reply: id of the user this comment answers, 0 for none. */
    public static class Comment {
        public int id, post, author, reply;
        public String content = "";
        public long time;
    }

    public static class Notice {
        public String id, title = "", desc = "", icon = "", link = "";
        public long time;
    }

    /** A "my message": what user `from` did (a reply or a vote, in title) on a post, for user `to`. */
    static class Msg {
        int id, to, from, target, post;
        String title, content, icon;
        long time;
        boolean read;
    }

    static class Seed {
        List<School> schools;
        List<User> users;
        List<int[]> follows;
        List<Post> posts;
        List<Comment> comments;
        List<Notice> notices;
        List<Map<String, String>> slides;
        List<String> flash;
    }

    static class Session {
        int user;
        String pkey;
    }

    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int PAGE = 10;

    private final long startTime = System.currentTimeMillis() / 1000;
    private final Map<Integer, School> schools = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<Integer, Set<Integer>> watches = new HashMap<>();
    private final Map<Integer, Set<String>> readNotices = new HashMap<>();
    private final List<Map<String, String>> slides;
    private final List<String> flash;
    private final List<Map<String, String>> logs = new ArrayList<>();
    private final List<int[]> reports = new ArrayList<>();
    private final List<String> rogers = new ArrayList<>();
    private final List<Post> feedbacks = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Integer> devices = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1000;
    private int version = 1;
    private boolean force;
    private HttpServer http;
    private ExecutorService pool;
    private String base;

    public StubServer() {
        Seed seed;
        try (InputStream in = seedStream()) {
            seed = GSON.fromJson(new InputStreamReader(in, "UTF-8"), Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (School s : seed.schools) schools.put(s.id, s);
        for (User u : seed.users) users.put(u.id, u);
        for (int[] f : seed.follows) watching(f[0]).add(f[1]);
        for (Post p : seed.posts) p.time = startTime - p.time;
        for (Comment c : seed.comments) c.time = startTime - c.time;
        for (Notice n : seed.notices) n.time = startTime - n.time;
        posts.addAll(seed.posts);
        Collections.sort(posts, (a, b) -> Long.compare(b.time, a.time));
        comments.addAll(seed.comments);
        Collections.sort(comments, (a, b) -> Long.compare(a.time, b.time));
        notices.addAll(seed.notices);
        // The seeded votes and replies are "my messages" too, as post.vote / post.reply record them.
        for (Post p : posts) {
            for (int v : p.votes) if (v != p.author) message(p.author, v, 0, p, "赞了你的帖子").time = p.time;
        }
        for (Comment c : comments) {
            Post p = post(c.post);
            if (p.author != c.author) message(p.author, c.author, c.reply, p, c.content).time = c.time;
            if (c.reply > 0 && c.reply != c.author && c.reply != p.author) message(c.reply, c.author, c.reply, p, c.content).time = c.time;
        }
        Collections.sort(msgs, (a, b) -> Long.compare(b.time, a.time));
        slides = seed.slides;
        flash = seed.flash;
    }

    private static InputStream seedStream() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("seed.json");
        return in != null ? in : new FileInputStream("stubs/java/com/obnetia/xiaoquan/stub/seed.json");
    }

    // ---- start, stop, and what tests read ----

    public static StubServer start() {
        return start(0);
    }

    public static StubServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        StubServer s = new StubServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.http.createContext("/", s::serve);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.start();
        s.base = "http://127.0.0.1:" + s.http.getAddress().getPort() + "/";
        return s;
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer listening on " + s.getBaseUrl());
    }

    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) return u;
        }
        return null;
    }

    public synchronized Post post(int id) {
        for (Post p : posts) {
            if (p.id == id) return p;
        }
        return null;
    }

    /** All posts, newest first. */
    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    /** A post's comments, oldest first. */
    public synchronized List<Comment> comments(int postId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) {
            if (c.post == postId) list.add(c);
        }
        return list;
    }

    /** The users that userId watches. */
    public synchronized Set<Integer> watches(int userId) {
        return new LinkedHashSet<>(watching(userId));
    }

    /** The code last sent to this phone and not used yet. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized boolean isNoticeRead(int userId, String noticeId) {
        return readSet(userId).contains(noticeId);
    }

    /** Each GET /api/log/ as its query parameters. */
    public synchronized List<Map<String, String>> logs() {
        return new ArrayList<>(logs);
    }

    /** Codes of the pushes the app acknowledged (msg.push.roger). */
    public synchronized List<String> rogers() {
        return new ArrayList<>(rogers);
    }

    /** {post id, user id} per report. */
    public synchronized List<int[]> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<Post> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    /** The version app.ver offers; force makes the update forced. */
    public synchronized void setAppVersion(int code, boolean force) {
        this.version = code;
        this.force = force;
    }

    /** Logs userId in, as the login methods do, and returns the token (calls with it need no sign). */
    public synchronized String login(int userId) {
        return newSession(users.get(userId), "")[0];
    }

    /** Runs one API method as userToken (may be null), as a POST to /api/ would; returns the reply envelope. */
    public JsonObject call(String userToken, String method, JsonObject p) {
        JsonObject env = new JsonObject();
        env.addProperty("m", method);
        env.add("p", p == null ? new JsonObject() : p);
        return GSON.toJsonTree(api(env.toString(), userToken, null)).getAsJsonObject();
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String json = "application/json; charset=utf-8";
            if (path.equals("/api/") || path.equals("/api")) {
                send(ex, json, GSON.toJson(api(new String(body, "UTF-8"), q.get("token"), q.get("sign"))).getBytes("UTF-8"));
            } else if (path.startsWith("/api/upload/to")) {
                send(ex, null, image(q.get("id"), isSmall(path)));
            } else if (path.startsWith("/api/upload")) {
                Map<String, Object> reply = upload(q.get("token"), body);
                send(ex, (Integer) reply.get("code"), json, GSON.toJson(reply).getBytes("UTF-8"));
            } else if (path.startsWith("/file/")) {
                String name = path.substring("/file/".length());
                name = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                send(ex, null, image(name.replaceAll("_(middle|small)$", ""), name.endsWith("_small")));
            } else if (path.startsWith("/api/log")) {
                synchronized (this) {
                    logs.add(q);
                }
                send(ex, json, "{\"code\":200}".getBytes("UTF-8"));
            } else if (path.startsWith("/api/apk/")) {
                byte[] apk = new byte[4096];
                new Random(version).nextBytes(apk);
                apk[0] = 'P';
                apk[1] = 'K';
                send(ex, "application/vnd.android.package-archive", apk);
            } else if (path.startsWith("/h/")) {
                send(ex, "text/html; charset=utf-8", html(path.substring(3)).getBytes("UTF-8"));
            } else {
                send(ex, json, "{\"code\":404,\"error\":\"请求的资源不存在\"}".getBytes("UTF-8"));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        if (type == null) {
            type = bytes.length > 1 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' ? "image/png" : "image/jpeg";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static boolean isSmall(String path) {
        return path.contains("face") || path.contains("thumb") || path.contains("small");
    }

    private synchronized Map<String, Object> upload(String token, byte[] body) {
        if (token == null || !sessions.containsKey(token)) return o("code", 401, "error", "请先登录");
        if (body.length == 0) return o("code", 400, "error", "图片为空");
        String id = "u" + nextId++;
        images.put(id, body);
        return o("code", 200, "data", o("id", id));
    }

    /** Stored bytes of an uploaded image, else a plain coloured PNG made for that id. */
    private synchronized byte[] image(String id, boolean small) {
        if (id == null) id = "";
        if (images.containsKey(id)) return images.get(id);
        int w = small ? 160 : 480, h = small ? 160 : 360;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x202020 | (id.hashCode() * 0x9e3779b9 & 0xbfbfbf)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private double ratio(String id) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(image(id, false)));
            return img == null ? 1 : (double) img.getHeight() / img.getWidth();
        } catch (IOException e) {
            return 1;
        }
    }

    private synchronized String html(String id) {
        String text = "校圈 · " + id;
        if (id.startsWith("s-")) {
            Post p = post(Integer.parseInt(id.substring(2)));
            text = p == null ? "帖子不存在" : p.content;
        }
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<html><head><meta charset=\"utf-8\"></head><body><h3>校圈</h3><p>" + text + "</p></body></html>";
    }

    // ---- the API envelope ----

    synchronized Map<String, Object> api(String body, String token, String sign) {
        try {
            JsonObject env = new JsonParser().parse(body).getAsJsonObject();
            Session s = null;
            if (token != null && !token.isEmpty()) {
                s = sessions.get(token);
                if (s == null) throw new ApiError(401, "登录已失效，请重新登录");
                if (sign != null && !sign.equals(md5(body + s.pkey))) throw new ApiError(400, "签名错误");
            }
            String c = str(env, "c");
            Integer device = devices.get(c);
            // Calls sent without a token are taken as from the user last logged in on that client id (c).
            User me = s != null ? users.get(s.user) : device == null ? null : users.get(device);
            JsonObject p = env.has("p") && env.get("p").isJsonObject() ? env.getAsJsonObject("p") : new JsonObject();
            String m = str(env, "m");
            if (m.equals("forum/c/t")) return o("code", 200, "c", forumDelete(p, me));
            return o("code", 200, "data", method(m, p, env, s, token, me, c));
        } catch (ApiError e) {
            return o("code", e.code, "error", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return o("code", 400, "error", "请求参数错误");
        }
    }

    private Object method(String m, JsonObject p, JsonObject env, Session s, String token, User me, String c) {
        switch (m) {
            case "app.config":
                return appConfig();
            case "app.config.flash": {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < flash.size(); i++) {
                    list.add(o("begin", startTime - 86400, "end", startTime + 365 * 86400, "priority", i + 1,
                            "url", base + "api/upload/to/?id=" + flash.get(i)));
                }
                return o("ver", 1, "list", list);
            }
            case "app.ver": {
                int v = num(env, "v");
                return o("need", v < version, "force", force && v < version, "code", version + ".0",
                        "date", "2016-06-01", "desc", "修复了一些问题", "url", apkUrl(), "ver", String.valueOf(version));
            }
            case "sms.send": {
                String phone = str(p, "phone");
                if (!phone.matches("^1[0-9]{10}$")) throw new ApiError(403, "手机号码格式不正确");
                String code = String.format("%04d", random.nextInt(10000));
                smsCodes.put(phone, code);
                System.out.println("[StubServer] 短信验证码 " + phone + ": " + code);
                return o();
            }
            case "school.list": {
                List<Object> list = new ArrayList<>();
                for (School sc : schools.values()) {
                    if (sc.name.contains(str(p, "key"))) list.add(o("id", sc.id, "name", sc.name, "logo", sc.logo));
                }
                return o("list", list);
            }
            case "list.all":
                return listAll(str(p, "bat"));
            case "list.school": {
                School sc = schools.get(num(p, "school"));
                if (sc == null) throw new ApiError(404, "学校不存在");
                List<Post> list = new ArrayList<>();
                for (Post post : posts) {
                    if (post.school == sc.id) list.add(post);
                }
                return feed(list, str(p, "bat"), me, o("id", sc.id, "name", sc.name));
            }
            case "list.topic": {
                String topic = "#" + str(p, "topic").replace("#", "").trim() + "#";
                List<Post> list = new ArrayList<>();
                for (Post post : posts) {
                    if (post.content.contains(topic)) list.add(post);
                }
                return feed(list, str(p, "bat"), me, null);
            }
            case "post.detail":
                return detail(findPost(num(p, "id")), str(p, "bat"), me);
            case "post.reply": {
                need(me);
                Post post = findPost(num(p, "id"));
                String content = str(p, "content").trim();
                if (content.isEmpty()) throw new ApiError(403, "评论内容不能为空");
                Comment cm = new Comment();
                cm.id = nextId++;
                cm.post = post.id;
                cm.author = me.id;
                cm.reply = num(p, "reply");
                cm.content = content;
                cm.time = now();
                comments.add(cm);
                if (post.author != me.id) message(post.author, me.id, cm.reply, post, content);
                if (cm.reply > 0 && cm.reply != me.id && cm.reply != post.author) message(cm.reply, me.id, cm.reply, post, content);
                return o("id", cm.id, "comment_num", comments(post.id).size());
            }
            case "post.vote": {
                need(me);
                Post post = findPost(num(p, "id"));
                boolean voted = post.votes.contains(me.id);
                if (num(p, "vote") == 1 && !voted) {
                    post.votes.add(me.id);
                    if (post.author != me.id) message(post.author, me.id, 0, post, "赞了你的帖子");
                } else if (num(p, "vote") != 1 && voted) {
                    post.votes.remove(Integer.valueOf(me.id));
                }
                return o("voteup_num", post.votes.size(), "myvote", post.votes.contains(me.id));
            }
            case "post.report":
                need(me);
                reports.add(new int[]{findPost(num(p, "id")).id, me.id});
                return o();
            case "post.create":
            case "feedback.create": {
                need(me);
                Post post = new Post();
                post.content = str(p, "content").trim();
                post.images = strings(p, "images");
                if (post.content.isEmpty() && post.images.isEmpty()) throw new ApiError(403, "说点什么吧");
                post.id = nextId++;
                post.author = me.id;
                post.school = me.school;
                post.anonymous = str(p, "anonymous").equals("true");
                post.time = now();
                if (m.equals("feedback.create")) {
                    feedbacks.add(post);
                    return o();
                }
                posts.add(0, post);
                return o("id", post.id);
            }
            case "post.delete": {
                need(me);
                Post post = findPost(num(p, "id"));
                if (post.author != me.id) throw new ApiError(403, "只能删除自己的帖子");
                delete(post);
                return o();
            }
            case "album.list":
                return album(num(p, "uid"), num(p, "type"), str(p, "bat"));
            case "user.profile":
                return profile(num(p, "id"), str(p, "bat"), me);
            case "user.watches":
            case "user.fans": {
                User u = users.get(num(p, "id"));
                if (u == null) throw new ApiError(404, "用户不存在");
                List<User> list = new ArrayList<>();
                if (m.equals("user.watches")) {
                    for (int id : watching(u.id)) list.add(users.get(id));
                } else {
                    list = fans(u.id);
                }
                String bat = str(p, "bat");
                List<User> pageList = page(list, bat);
                List<Object> rows = new ArrayList<>();
                for (User f : pageList) {
                    rows.add(o("id", f.id, "name", f.name, "face", f.face, "school", f.school,
                            "following", me != null && watching(me.id).contains(f.id)));
                }
                return o("bat", next(bat, pageList.size()), "list", rows, "schools", schoolMap());
            }
            case "user.watch":
            case "user.unwatch":
                need(me);
                for (String id : strings(p, "ids")) {
                    int uid = Integer.parseInt(id);
                    if (m.equals("user.unwatch")) {
                        watching(me.id).remove(uid);
                    } else if (uid != me.id && users.containsKey(uid)) {
                        watching(me.id).add(uid);
                    }
                }
                return null; // no data: ACUserProfile reads the reply as a String, ACWatchsFans as a JsonObject
            case "user.exist":
                return o("exist", userByPhone(str(p, "phone")) != null);
            case "user.login.password": {
                User u = userByPhone(str(p, "phone"));
                if (u == null || !u.password.equals(str(p, "password"))) throw new ApiError(403, "手机号或密码错误");
                return loginReply(u, c);
            }
            case "user.login.sms": {
                String phone = str(p, "phone");
                useCode(phone, str(p, "code"));
                User u = userByPhone(phone);
                if (u == null) {
                    u = newUser();
                    u.phone = phone;
                }
                if (u.state != 2 && !str(p, "password").isEmpty()) u.password = str(p, "password");
                return loginReply(u, c);
            }
            case "user.login.qq":
            case "user.login.wx": {
                boolean qq = m.equals("user.login.qq");
                JsonObject msg = p.getAsJsonObject("msg");
                String openid = str(msg, "openid");
                if (openid.isEmpty() || str(msg, "access_token").isEmpty()) throw new ApiError(403, "授权失败，请重试");
                User found = null;
                for (User u : users.values()) {
                    if (openid.equals(qq ? u.qq : u.wx)) found = u;
                }
                if (s != null) { // binding to the logged-in user
                    User cur = users.get(s.user);
                    if (found != null && found != cur) throw new ApiError(403, "该账号已绑定其他用户");
                    if (qq) cur.qq = openid;
                    else cur.wx = openid;
                    return o("state", cur.state, "token", token, "pkey", s.pkey, "info", info(cur));
                }
                if (found == null) {
                    found = newUser();
                    if (qq) found.qq = openid;
                    else found.wx = openid;
                }
                return loginReply(found, c);
            }
            case "user.init": {
                need(me);
                if (str(p, "name").trim().isEmpty()) throw new ApiError(403, "请填写昵称");
                if (!schools.containsKey(num(p, "school"))) throw new ApiError(403, "请选择学校");
                List<String> face = strings(p, "face");
                me.name = str(p, "name").trim();
                me.face = face.isEmpty() ? me.face : face.get(0);
                me.school = num(p, "school");
                me.gender = str(p, "gender");
                me.state = 1;
                return o("state", 1, "info", info(me));
            }
            case "user.update.face": {
                need(me);
                List<String> face = strings(p, "face");
                if (face.isEmpty()) throw new ApiError(403, "请选择头像");
                me.face = face.get(0);
                return o("info", info(me));
            }
            case "user.update.name": {
                need(me);
                if (str(p, "name").trim().isEmpty()) throw new ApiError(403, "昵称不能为空");
                me.name = str(p, "name").trim();
                return o("info", info(me));
            }
            case "user.update.school": {
                need(me);
                if (!schools.containsKey(num(p, "school"))) throw new ApiError(403, "学校不存在");
                if (me.remain_changes <= 0) throw new ApiError(403, "修改学校的次数已用完");
                me.remain_changes--;
                me.school = num(p, "school");
                return o("info", info(me));
            }
            case "user.update.phone": {
                need(me);
                String phone = str(p, "phone");
                useCode(phone, str(p, "code"));
                User other = userByPhone(phone);
                if (other != null && other != me) throw new ApiError(403, "该手机号已被绑定");
                me.phone = phone;
                if (!str(p, "password").isEmpty()) me.password = str(p, "password");
                return o("info", info(me));
            }
            case "msg.pull": {
                need(me);
                int my = 0;
                for (Msg msg : msgs) {
                    if (msg.to == me.id && !msg.read) my++;
                }
                return o("my", my, "sys", unreadNotices(me).size());
            }
            case "msg.my.list": {
                need(me);
                List<Msg> mine = new ArrayList<>();
                for (Msg msg : msgs) {
                    if (msg.to == me.id) mine.add(msg);
                }
                String bat = str(p, "bat");
                List<Msg> pageList = page(mine, bat);
                List<Object> rows = new ArrayList<>();
                for (Msg msg : pageList) {
                    msg.read = true;
                    rows.add(o("id", msg.id, "title", msg.title, "icon", msg.icon, "time", msg.time, "ext", o(
                            "sender", brief(users.get(msg.from)),
                            "target", msg.target > 0 ? brief(users.get(msg.target)) : null,
                            "post", o("id", msg.post, "content", msg.content))));
                }
                return o("bat", next(bat, pageList.size()), "msgs", rows);
            }
            case "msg.sys.news": {
                need(me);
                List<Object> rows = new ArrayList<>();
                for (Notice n : unreadNotices(me)) {
                    rows.add(o("id", n.id, "title", n.title, "desc", n.desc, "icon", n.icon, "time", n.time,
                            "link", n.link, "read", false));
                }
                return o("msgs", rows);
            }
            case "msg.sys.read":
                need(me);
                readSet(me.id).addAll(strings(p, "id"));
                return o();
            case "msg.push.roger":
                rogers.add(str(p, "code"));
                return null; // {"code":200} with no data: BRPush reads data as a String
            default:
                throw new ApiError(404, "未知的方法: " + m);
        }
    }

    private Map<String, Object> appConfig() {
        String img = base + "api/upload/to/";
        return o("app_new_ver", version, "app_new_code", version + ".0", "app_new_desc", "修复了一些问题",
                "app_forbid_vers", "", "app_exp_ver", 0,
                "image_face_to", img + "face/?id=#ID#", "image_thumb_to", img + "thumb/?id=#ID#&style=#STYLE#",
                "h5_url", base + "h/#ID#", "share_url", base + "h/s-#ID#", "image_small_to", img + "small/?id=#ID#",
                "image_to", img + "?id=#ID#", "image_single_to", img + "single/?id=#ID#",
                "flash_ver", "1", "app_new_date", startTime, "app_new_apk", apkUrl(), "app_url", base + "h/app",
                "app_share_icon", img + "?id=app_icon", "valid_domains", "127.0.0.1");
    }

    private String apkUrl() {
        return base + "api/apk/xiaoquan-" + version + ".apk";
    }

    // Discover: posts with pictures by named authors, two to a row.
    private Map<String, Object> listAll(String bat) {
        List<Post> withImages = new ArrayList<>();
        for (Post post : posts) {
            if (!post.anonymous && !post.images.isEmpty()) withImages.add(post);
        }
        List<Post> pageList = page(withImages, bat);
        List<Object> rows = new ArrayList<>();
        Map<String, Object> userMap = new LinkedHashMap<>();
        for (int i = 0; i < pageList.size(); i += 2) {
            List<Object> cells = new ArrayList<>();
            for (Post post : pageList.subList(i, Math.min(i + 2, pageList.size()))) {
                cells.add(o("id", post.id, "author", post.author, "image", post.images.get(0), "voteup_num", post.votes.size()));
                userMap.put(String.valueOf(post.author), brief(users.get(post.author)));
            }
            rows.add(o("type", 1, "list", cells));
        }
        return o("bat", next(bat, pageList.size()), "slide", slides, "list", rows, "users", userMap, "schools", schoolMap());
    }

    private Map<String, Object> feed(List<Post> list, String bat, User me, Object school) {
        List<Post> pageList = page(list, bat);
        List<Object> rows = new ArrayList<>();
        Map<String, Object> userMap = new LinkedHashMap<>();
        for (Post post : pageList) {
            rows.add(row(post, me));
            int author = shownAuthor(post, me);
            userMap.put(String.valueOf(author), brief(author == 0 ? null : users.get(author)));
        }
        return o("bat", next(bat, pageList.size()), "school", school, "users", userMap, "posts", rows);
    }

    private Map<String, Object> detail(Post post, String bat, User me) {
        School sc = schools.get(post.school);
        int author = shownAuthor(post, me);
        Map<String, Object> userMap = new LinkedHashMap<>();
        userMap.put(String.valueOf(author), brief(author == 0 ? null : users.get(author)));
        List<Comment> pageList = page(comments(post.id), bat);
        List<Object> rows = new ArrayList<>();
        for (Comment cm : pageList) {
            User reply = users.get(cm.reply);
            rows.add(o("id", cm.id, "author", cm.author, "content", cm.content, "reply", reply == null ? "" : reply.name, "time", cm.time));
            userMap.put(String.valueOf(cm.author), brief(users.get(cm.author)));
        }
        for (int id : post.votes) userMap.put(String.valueOf(id), brief(users.get(id)));
        String shareImage = post.images.isEmpty() ? "" : base + "api/upload/to/single/?id=" + post.images.get(0);
        Map<String, Object> detail = row(post, me);
        detail.put("share_url", base + "h/s-" + post.id);
        detail.put("share_image", shareImage);
        detail.put("school", o("id", post.school, "name", sc == null ? "" : sc.name));
        return o("bat", next(bat, pageList.size()), "post", detail, "users", userMap, "comment_list", rows,
                "voteup_list", post.votes);
    }

    private Map<String, Object> profile(int id, String bat, User me) {
        User u = users.get(id);
        if (u == null) throw new ApiError(404, "用户不存在");
        boolean self = me != null && me.id == u.id;
        List<Post> list = new ArrayList<>();
        for (Post post : posts) {
            if (post.author == u.id && (self || !post.anonymous)) list.add(post);
        }
        List<Post> pageList = page(list, bat);
        List<Object> rows = new ArrayList<>();
        for (Post post : pageList) rows.add(row(post, me));
        return o("bat", next(bat, pageList.size()),
                "user", o("id", u.id, "name", u.name, "face", u.face, "gender", u.gender, "school", u.school, "me", self),
                "following", me != null && watching(me.id).contains(u.id), "fans_num", fans(u.id).size(),
                "follow_num", watching(u.id).size(), "posts", rows, "schools", schoolMap());
    }

    // Album: type 1 = the user's own named posts with pictures, type 2 = those of the users they watch.
    private Map<String, Object> album(int uid, int type, String bat) {
        List<Post> list = new ArrayList<>();
        for (Post post : posts) {
            boolean whose = type == 2 ? watching(uid).contains(post.author) : post.author == uid;
            if (whose && !post.anonymous && !post.images.isEmpty()) list.add(post);
        }
        List<Post> pageList = page(list, bat);
        List<Object> rows = new ArrayList<>();
        for (Post post : pageList) {
            List<Object> pics = new ArrayList<>();
            for (String img : post.images) pics.add(Arrays.asList(img, img + ".jpg", ratio(img)));
            User a = users.get(post.author);
            rows.add(o("tid", post.id, "uid", String.valueOf(post.author), "uname", a.name, "head", a.face,
                    "content", post.content, "t", String.valueOf(post.time), "pic", post.images.get(0) + ".jpg",
                    "pics", pics, "tcnum", comments(post.id).size(), "zannum", post.votes.size()));
        }
        return o("bat", next(bat, pageList.size()), "list", rows);
    }

    private int forumDelete(JsonObject p, User me) {
        Post post = post(num(p, "tid"));
        if (post == null || me == null || post.author != me.id) return 1;
        delete(post);
        return 0;
    }

    // ---- pieces ----

    private Map<String, Object> row(Post post, User me) {
        int n = comments(post.id).size();
        return o("id", post.id, "author", shownAuthor(post, me), "content", post.content, "images", post.images,
                "time", post.time, "voteup_num", post.votes.size(), "comment_num", n, "reply_num", n,
                "myvote", me != null && post.votes.contains(me.id), "school", post.school);
    }

    /** Anonymous posts show author 0, except to their author. */
    private static int shownAuthor(Post post, User me) {
        return post.anonymous && (me == null || me.id != post.author) ? 0 : post.author;
    }

    private static Map<String, Object> brief(User u) {
        return u == null ? o("id", 0, "name", "匿名", "gender", "", "face", "", "school", 0)
                : o("id", u.id, "name", u.name, "gender", u.gender, "face", u.face, "school", u.school);
    }

    /** CurrentUserModel.InfoEntity. */
    private Map<String, Object> info(User u) {
        School sc = schools.get(u.school);
        return o("id", u.id, "name", u.name, "face", u.face, "gender", u.gender, "phone", u.phone,
                "bind_phone", !u.phone.isEmpty(), "bind_qq", !u.qq.isEmpty(), "bind_wx", !u.wx.isEmpty(),
                "remain_changes", u.remain_changes, "school", o("id", u.school, "name", sc == null ? "" : sc.name));
    }

    private Map<String, Object> schoolMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (School sc : schools.values()) map.put(String.valueOf(sc.id), o("id", sc.id, "name", sc.name, "logo", sc.logo));
        return map;
    }

    private Map<String, Object> loginReply(User u, String client) {
        if (u.state == 2) return o("state", 2);
        String[] session = newSession(u, client);
        return o("state", u.state, "token", session[0], "pkey", session[1], "info", info(u));
    }

    private String[] newSession(User u, String client) {
        Session s = new Session();
        s.user = u.id;
        s.pkey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, s);
        if (!client.isEmpty()) devices.put(client, u.id);
        return new String[]{token, s.pkey};
    }

    private User newUser() {
        User u = new User();
        u.id = nextId++;
        u.state = 0;
        users.put(u.id, u);
        return u;
    }

    private void useCode(String phone, String code) {
        String sent = smsCodes.get(phone);
        if (sent == null) throw new ApiError(403, "请先获取验证码");
        if (!sent.equals(code)) throw new ApiError(403, "验证码错误");
        smsCodes.remove(phone);
    }

    private Msg message(int to, int from, int target, Post post, String title) {
        Msg msg = new Msg();
        msg.id = nextId++;
        msg.to = to;
        msg.from = from;
        msg.target = target;
        msg.post = post.id;
        msg.title = title;
        msg.content = post.content;
        msg.icon = post.images.isEmpty() ? "" : post.images.get(0);
        msg.time = now();
        msgs.add(0, msg);
        if (base != null) { // a running server pushes each new one to its user; the seed's are old
            PushManager.getInstance().push("xq_" + to, GSON.toJson(o("code", String.valueOf(msg.id), "type", "msg.my",
                    "data", o("id", msg.id, "from", from, "post", post.id, "title", title))));
        }
        return msg;
    }

    private List<Notice> unreadNotices(User me) {
        List<Notice> list = new ArrayList<>();
        for (Notice n : notices) {
            if (!readSet(me.id).contains(n.id)) list.add(n);
        }
        return list;
    }

    private void delete(Post post) {
        posts.remove(post);
        for (Comment cm : comments(post.id)) comments.remove(cm);
    }

    private Post findPost(int id) {
        Post post = post(id);
        if (post == null) throw new ApiError(404, "帖子不存在");
        return post;
    }

    private List<User> fans(int id) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (watching(u.id).contains(id)) list.add(u);
        }
        return list;
    }

    private Set<Integer> watching(int id) {
        if (!watches.containsKey(id)) watches.put(id, new LinkedHashSet<Integer>());
        return watches.get(id);
    }

    private Set<String> readSet(int id) {
        if (!readNotices.containsKey(id)) readNotices.put(id, new HashSet<String>());
        return readNotices.get(id);
    }

    private static void need(User me) {
        if (me == null) throw new ApiError(401, "请先登录");
    }

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    // Paging: bat is the offset of the next page; an empty page gives back the bat it was asked with.
    private static <T> List<T> page(List<T> all, String bat) {
        int from = bat.isEmpty() ? 0 : Integer.parseInt(bat);
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size())));
    }

    private static String next(String bat, int count) {
        return count == 0 ? bat : String.valueOf((bat.isEmpty() ? 0 : Integer.parseInt(bat)) + count);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        String v = str(o, key);
        return v.isEmpty() ? 0 : (int) Double.parseDouble(v);
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : (JsonArray) e) list.add(item.getAsString());
        }
        return list;
    }

    private static Map<String, Object> o(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
