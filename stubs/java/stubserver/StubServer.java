/*
 * Stand-in for the app's own backend (ApiUrls.getBaseUrl(), "https://server.example/app"), its Qiniu upload host
 * and its video cloud upload endpoint, none of which can be had here. A small working server written from the
 * app's callers (paths, parameters, the JSON fields they read) that keeps real state in memory; the verification
 * code it would send by SMS is printed on its console instead. Not part of the app.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    // ---------------------------------------------------------------- records

    static class U {
        long uid; String name = ""; int sex; String avatar = ""; int role; String slogan = ""; long birthday;
        int mask; String phone; String wechatCode; long seenFans, seenLike, seenComment;
    }

    static class P {
        long id, uid, created; String type, content, random; JSONObject site; double lat, lng; int good;
        JSONArray media = new JSONArray(); LinkedHashMap<Long, Long> likes = new LinkedHashMap<>();
    }

    static class C { long id, postId, uid, rootId, parentId, parentUid, created; String content; }

    static class N {
        long id, toUid, fromUid, itemId, subId, footId, created; String kind, subType, content, cover;
    }

    static class Part { String name, filename; byte[] data; }

    static class Refuse extends RuntimeException {
        final int code;
        Refuse(int code, String message) { super(message); this.code = code; }
    }

    static class Req {
        String method, path; Map<String, String> params = new HashMap<>(); JSONObject json;
        Map<String, Part> parts = new HashMap<>(); long uid; String newToken;
        String p(String k) { String v = params.get(k); return v == null ? "" : v; }
        long l(String k, long d) { try { return Long.parseLong(p(k).trim()); } catch (Exception e) { return d; } }
        double d(String k, double d) { try { return Double.parseDouble(p(k).trim()); } catch (Exception e) { return d; } }
    }

    // ---------------------------------------------------------------- state

    private final byte[] secret = new byte[20];
    private final SecureRandom random = new SecureRandom();
    private long nextUid = 10001, nextId = 1;
    private final LinkedHashMap<Long, U> users = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final List<Long> renew = new ArrayList<>();
    private final Map<String, String[]> codes = new HashMap<>(); // phone -> {code, hash, expiry}
    private final Map<String, String> lastCodes = new HashMap<>();
    private final LinkedHashMap<Long, P> posts = new LinkedHashMap<>();
    private final LinkedHashMap<Long, C> comments = new LinkedHashMap<>();
    private final Map<Long, LinkedHashMap<Long, Long>> follows = new HashMap<>(); // from -> (to -> time)
    private final List<N> notices = new ArrayList<>();
    private final List<JSONObject> official = new ArrayList<>(), reports = new ArrayList<>(), sites = new ArrayList<>(),
            music = new ArrayList<>(), filters = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> videos = new HashMap<>(); // vod file_id -> video key

    private HttpServer http;
    private ExecutorService pool;
    private int port;
    public boolean verbose;

    // ---------------------------------------------------------------- life cycle

    public static StubServer start(int port) {
        StubServer s = new StubServer();
        s.random.nextBytes(s.secret);
        s.port = port;
        s.bind();
        return s;
    }

    private void bind() {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stub server cannot listen on " + port, e);
        }
        port = http.getAddress().getPort();
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Stops listening; the state stays, and restart() listens again on the same port. */
    public synchronized void stop() {
        if (http != null) { http.stop(0); pool.shutdownNow(); http = null; }
    }

    public synchronized void restart() { if (http == null) bind(); }

    public int port() { return port; }

    public String baseUrl() { return "http://127.0.0.1:" + port + "/app"; }

    public String uploadHost() { return "http://127.0.0.1:" + port; }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.verbose = true;
        System.out.println("[stubserver] api " + s.baseUrl() + "  upload host " + s.uploadHost());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- state API for tests

    public synchronized void reset() {
        users.clear(); sessions.clear(); renew.clear(); codes.clear(); lastCodes.clear(); posts.clear(); comments.clear();
        follows.clear(); notices.clear(); official.clear(); reports.clear(); sites.clear(); music.clear(); filters.clear();
        files.clear(); videos.clear();
    }

    /** The verification code last sent (printed) for this phone number, or null. */
    public synchronized String lastCode(String phone) { return lastCodes.get(phone); }

    /** A user whose phone is bound (auth_bind_mask 3). */
    public synchronized long addUser(String name) {
        U u = newUser(name);
        u.mask = 3;
        return u.uid;
    }

    /** A new session token for the user, as POST /user/auth/sessions would give. */
    public synchronized String login(long uid) { return newSession(uid); }

    /** The user's sessions get a new token, handed out in the "token" header of their next reply. */
    public synchronized void renewToken(long uid) { renew.add(uid); }

    /** {uid, user_name, …, auth_bind_mask, phone_num} or null. */
    public synchronized JSONObject user(long uid) {
        U u = users.get(uid);
        if (u == null) return null;
        JSONObject j = userJson(u);
        put(j, "auth_bind_mask", u.mask);
        put(j, "phone_num", u.phone);
        return j;
    }

    public synchronized long addPhotoPost(long uid, String content, byte[]... images) {
        JSONArray media = new JSONArray();
        for (byte[] img : images) {
            String key = "user_photo_" + uid + "_" + (nextId++) + ".jpg";
            files.put(key, img);
            media.put(obj("file_id", key, "size", obj("aspect_ratio", 1.0)));
        }
        return createPost(uid, obj("type", "photo", "content", content, "media", media)).id;
    }

    public synchronized long addVideoPost(long uid, String content, byte[] video, byte[] cover) {
        String[] v = storeVideo(video, "mp4", cover, "png");
        JSONArray media = new JSONArray().put(obj("video_id", v[0], "video_cover_url", v[2], "video_time", 9000));
        return createPost(uid, obj("type", "video", "content", content, "media", media)).id;
    }

    public synchronized void addLike(long uid, long postId) { like(uid, post(postId)); }

    public synchronized long addComment(long uid, long postId, long parentId, String text) {
        return comment(uid, post(postId), parentId, text).id;
    }

    public synchronized void addFollow(long from, long to) { follow(from, to); }

    public synchronized boolean follows(long from, long to) { return following(from).containsKey(to); }

    /** Every post as GET /content/travel_foot/{id} gives its item, newest first. */
    public synchronized List<JSONObject> posts() {
        List<JSONObject> out = new ArrayList<>();
        for (P p : posts.values()) out.add(0, detail(p, 0));
        return out;
    }

    /** All comments of a post, oldest first: {id, uid, content, parent_id, parent_uid, root_id, created_at}. */
    public synchronized List<JSONObject> comments(long postId) {
        List<JSONObject> out = new ArrayList<>();
        for (C c : comments.values()) if (c.postId == postId) out.add(put(commentJson(c), "root_id", c.rootId));
        return out;
    }

    /** uids that like the post, newest first. */
    public synchronized List<Long> likes(long postId) {
        P p = posts.get(postId);
        List<Long> out = new ArrayList<>();
        if (p != null) for (Long uid : p.likes.keySet()) out.add(0, uid);
        return out;
    }

    /** {reporter, type, to_uid, item_id, created_at}, oldest first. */
    public synchronized List<JSONObject> reports() { return new ArrayList<>(reports); }

    /** The bytes stored under an upload key (Qiniu key or video cloud file), or null. */
    public synchronized byte[] file(String key) { return files.get(key); }

    public synchronized List<String> fileKeys() { return new ArrayList<>(files.keySet()); }

    public synchronized long addSite(String name, String city, double lat, double lng) {
        long id = nextId++;
        sites.add(obj("id", id, "name", name, "city", city, "lat", lat, "lng", lng));
        return id;
    }

    public synchronized long addMusic(String title, String author, int seconds, byte[] mp3) {
        long id = nextId++;
        String key = "music_" + id + ".mp3";
        files.put(key, mp3);
        music.add(obj("id", id, "local_id", 0, "title", title, "author", author, "file_url", fileUrl(key), "path", "",
                "time", seconds, "size", mp3.length, "isFromVideo", false));
        return id;
    }

    /** A filter config entry; lookup (a lookup-table image) may be null for a filter without images. */
    public synchronized void addFilter(String name, String filterName, byte[] lookup) {
        JSONObject images = new JSONObject(), f = obj("name", filterName, "p1", 1);
        if (lookup != null) {
            String key = "lookup_" + (nextId++);
            files.put(key, lookup); // the app names the downloaded file after the URL's last segment: the key
            put(images, key, fileUrl(key));
            put(f, "image", key);
        }
        filters.add(obj("name", name, "adjust_able", 1, "images", images, "filters", new JSONArray().put(f)));
    }

    public synchronized long addOfficialNotice(String title, String text, String imgUrl, String skipUrl) {
        long id = nextId++;
        official.add(obj("id", id, "created_at", System.currentTimeMillis(),
                "content", obj("img_url", imgUrl, "text", text, "skip_url", skipUrl, "title", title)));
        return id;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.path = ex.getRequestURI().getRawPath();
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
            if (ctype.startsWith("multipart/")) {
                parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"), r);
            } else if (body.length > 0 && (ctype.contains("json") || body[0] == '{')) {
                try {
                    r.json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    for (Iterator<String> it = r.json.keys(); it.hasNext(); ) {
                        String k = it.next(); Object v = r.json.opt(k);
                        if (!(v instanceof JSONObject) && !(v instanceof JSONArray)) r.params.put(k, String.valueOf(v));
                    }
                } catch (JSONException e) {
                    throw new Refuse(400, "body is not JSON");
                }
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            }
            if (r.path.startsWith("/files/") && ("GET".equals(r.method) || "HEAD".equals(r.method))) {
                serveFile(ex, URLDecoder.decode(r.path.substring(7), "UTF-8"));
            } else if (r.path.equals("/") && "POST".equals(r.method)) {
                qiniuUpload(ex, r);
            } else if (r.path.startsWith("/app/share/")) {
                sharePage(ex, r);
            } else {
                JSONObject reply;
                int status = 200;
                synchronized (this) {
                    try {
                        session(ex, r);
                        if (r.path.equals("/vod/upload") && "POST".equals(r.method)) reply = vodUpload(r);
                        else if (r.path.startsWith("/app/")) reply = api(r, r.path.substring(4));
                        else throw new Refuse(404, "no such path: " + r.path);
                    } catch (Refuse e) {
                        reply = obj("code", e.code, "message", e.getMessage());
                        if (e.code == 404 && e.getMessage().startsWith("no such path")) status = 404;
                    }
                }
                if (r.newToken != null) ex.getResponseHeaders().add("token", r.newToken);
                if (!reply.has("code")) reply = put(reply, "code", 0);
                if (verbose) System.out.println("[stubserver] " + r.method + " " + r.path + " -> " + reply.optInt("code"));
                send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Refuse e) {
            send(ex, 200, "application/json; charset=utf-8",
                    obj("code", e.code, "message", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    obj("code", 500, "message", "server error: " + t).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void session(HttpExchange ex, Req r) {
        String token = ex.getRequestHeaders().getFirst("token");
        Long uid = token == null ? null : sessions.get(token);
        if (uid == null) return;
        r.uid = uid;
        if (renew.remove(uid)) {
            sessions.remove(token);
            r.newToken = newSession(uid);
        }
    }

    private static long need(Req r) {
        if (r.uid == 0) throw new Refuse(401, "please log in first");
        return r.uid;
    }

    private static final Pattern NUM = Pattern.compile("-?\\d+");

    /** Matches path against a pattern where {n} stands for a number and {s} for a segment; null if no match. */
    private static String[] match(String path, String pattern) {
        String[] a = path.split("/"), b = pattern.split("/");
        if (a.length != b.length) return null;
        List<String> vars = new ArrayList<>();
        for (int i = 0; i < a.length; i++) {
            if (b[i].equals("{n}") && NUM.matcher(a[i]).matches()) vars.add(a[i]);
            else if (b[i].equals("{s}") && !a[i].isEmpty()) vars.add(a[i]);
            else if (!b[i].equals(a[i])) return null;
        }
        return vars.toArray(new String[0]);
    }

    private JSONObject api(Req r, String path) {
        String m = r.method;
        boolean get = m.equals("GET") || m.equals("POST"), post = m.equals("POST"), del = m.equals("DELETE");
        String[] v;
        // ---- account
        if (post && path.equals("/user/auth/sessions")) return sessionsCreate(r);
        if (post && path.equals("/user/auth/verification_code")) return verificationCode(r);
        if (post && path.equals("/user/account/phone_num")) return bindPhone(r);
        if (get && path.equals("/user/user_base_info_dic")) {
            JSONObject items = new JSONObject();
            for (String s : r.p("uids").split(",")) {
                U u = NUM.matcher(s.trim()).matches() ? users.get(Long.parseLong(s.trim())) : null;
                if (u != null) put(items, String.valueOf(u.uid), userJson(u));
            }
            return obj("items", items);
        }
        if ((v = match(path, "/user/users/{n}")) != null && m.equals("GET")) {
            U u = user(Long.parseLong(v[0]), "user not found");
            return obj("item", put(userJson(u), "auth_bind_mask", u.mask));
        }
        if ((v = match(path, "/user/users/{n}")) != null && post) return updateUser(r, Long.parseLong(v[0]));
        // ---- friends
        if ((v = match(path, "/user/user_friends/{n}/count")) != null && get) {
            long uid = Long.parseLong(v[0]);
            return obj("follow_cnt", following(uid).size(), "fans_cnt", fans(uid).size());
        }
        if ((v = match(path, "/user/user_friends/{n}/one")) != null && get) {
            long to = r.l("to_uid", Long.parseLong(v[0]));
            return obj("item", obj("uid", r.uid, "to_uid", to, "status", status(r.uid, to)));
        }
        if ((v = match(path, "/user/user_friends/{n}")) != null && get) {
            long uid = Long.parseLong(v[0]);
            return obj("items", friendList(following(uid), r, uid));
        }
        if ((v = match(path, "/user/user_friends/{n}/fans")) != null && get) {
            long uid = Long.parseLong(v[0]);
            if (uid == r.uid && r.l("offset", 0) == 0) users.get(uid).seenFans = System.currentTimeMillis() + 1;
            return obj("items", friendList(fans(uid), r, uid));
        }
        if (path.equals("/user/user_friends") && (post || del)) {
            long me = need(r), to = r.l("to_uid", 0);
            user(to, "user not found");
            if (to == me) throw new Refuse(400, "you cannot follow yourself");
            if (post) follow(me, to); else following(me).remove(to);
            return obj("status", status(me, to));
        }
        // ---- posts
        if (path.equals("/content/travel_foot") && m.equals("POST") && r.json != null)
            return publish(r);
        if (path.equals("/content/travel_foot") && get) return obj("item", feed(r));
        if ((v = match(path, "/content/travel_foot/user_post_cnt/{n}")) != null && get) {
            int n = 0;
            for (P p : posts.values()) if (p.uid == Long.parseLong(v[0])) n++;
            return obj("item", n);
        }
        if ((v = match(path, "/content/travel_foot/{n}")) != null && get) {
            P p = post(Long.parseLong(v[0]));
            return obj("item", detail(p, r.uid), "share_url", shareUrl(p));
        }
        if ((v = match(path, "/content/travel_foot/{n}")) != null && del) {
            P p = post(Long.parseLong(v[0]));
            if (p.uid != need(r)) throw new Refuse(403, "only the author can delete this post");
            posts.remove(p.id);
            comments.values().removeIf(c -> c.postId == p.id);
            return obj();
        }
        // ---- likes
        if ((v = match(path, "/content/user_likes/{s}/{n}")) != null && get) {
            P p = post(v[0], Long.parseLong(v[1]));
            JSONArray items = new JSONArray();
            for (Map.Entry<Long, Long> e : reversed(p.likes)) {
                U u = users.get(e.getKey());
                if (u != null) items.put(obj("uid", u.uid, "created_at", e.getValue(), "user_info", userJson(u)));
            }
            return obj("items", items);
        }
        if (path.equals("/content/user_likes") && (post || del)) {
            long me = need(r);
            if (r.l("type", 6) != 6) throw new Refuse(400, "unknown like type " + r.p("type"));
            P p = post(r.l("item_id", 0));
            if (post) like(me, p); else p.likes.remove(me);
            return obj("like_cnt", p.likes.size(), "is_like", p.likes.containsKey(me) ? 1 : 0);
        }
        // ---- comments
        if ((v = match(path, "/content/{s}/{n}/comments")) != null && m.equals("POST") && r.params.containsKey("content"))
            return obj("item", commentJson(comment(need(r), post(v[0], Long.parseLong(v[1])), r.l("parent_id", 0), r.p("content"))));
        if ((v = match(path, "/content/{s}/{n}/comments")) != null && get) return commentPage(r, post(v[0], Long.parseLong(v[1])));
        if ((v = match(path, "/content/{s}/{n}/comments/{n}/sub_comments")) != null && get) {
            P p = post(v[0], Long.parseLong(v[1]));
            C top = comments.get(Long.parseLong(v[2]));
            if (top == null || top.postId != p.id) throw new Refuse(404, "comment not found");
            List<C> replies = replies(top.id);
            JSONArray items = new JSONArray();
            for (C c : page(replies, r)) items.put(commentJson(c));
            return obj("count", replies.size(), "items", items);
        }
        if ((v = match(path, "/content/{s}/{n}/comments/{n}")) != null && del) {
            long me = need(r);
            P p = post(v[0], Long.parseLong(v[1]));
            C c = comments.get(Long.parseLong(v[2]));
            if (c == null || c.postId != p.id) throw new Refuse(404, "comment not found");
            if (c.uid != me && p.uid != me) throw new Refuse(403, "you cannot delete this comment");
            comments.values().removeIf(x -> x.id == c.id || x.rootId == c.id);
            return obj();
        }
        // ---- reports
        if (path.equals("/content/prosecute") && post) {
            String type = r.p("type");
            if (!type.equals("travel_foot") && !type.equals("travel_foot_comment"))
                throw new Refuse(400, "unknown report type " + type);
            long item = r.l("item_id", 0);
            if (type.equals("travel_foot") ? !posts.containsKey(item) : !comments.containsKey(item))
                throw new Refuse(404, "reported item not found");
            reports.add(obj("reporter", r.uid, "type", type, "to_uid", r.l("to_uid", 0), "item_id", item,
                    "created_at", System.currentTimeMillis()));
            return obj();
        }
        // ---- sites, location
        if (path.equals("/content/travel_site/search") && get) return obj("item", searchSites(r));
        if (path.equals("/content/travel_site/recommend") && get) return obj("item", recommendSites(r));
        if (path.equals("/location") && get) return location(r.d("latitude", Double.NaN), r.d("longitude", Double.NaN));
        // ---- music, filters
        if (path.equals("/content/travel_music") && get) {
            JSONArray items = new JSONArray();
            for (JSONObject j : page(music, r)) items.put(j);
            return obj("item", items);
        }
        if (path.equals("/content/cynotor_filter") && get) return obj("items", new JSONArray(filters));
        // ---- notifications
        if (path.equals("/content/system_notify/count") && get) return notifyCount(need(r));
        if (path.equals("/content/system_notify/list") && get) return notifyList(need(r), r);
        if (path.equals("/content/system_notify_official") && get) {
            List<JSONObject> all = new ArrayList<>(official);
            Collections.reverse(all);
            return obj("items", new JSONArray(page(all, r)));
        }
        // ---- uploads
        if (path.equals("/file_upload_token") && get) return uploadToken(r);
        if (path.equals("/file_upload/tx_video") && get) return obj("signature", videoSignature(need(r)));
        throw new Refuse(404, "no such path: " + r.method + " " + r.path);
    }

    // ---------------------------------------------------------------- account

    private JSONObject sessionsCreate(Req r) {
        String code = r.p("wechat_code").trim();
        if (code.isEmpty()) throw new Refuse(400, "wechat_code is required");
        U u = null;
        for (U x : users.values()) if (code.equals(x.wechatCode)) u = x;
        if (u == null) {
            u = newUser("");
            u.name = "wx" + u.uid;
            u.wechatCode = code;
            u.mask = 2;
        }
        String token = newSession(u.uid);
        JSONObject account = userJson(u);
        put(account, "auth_bind_mask", u.mask);
        put(account, "im_token", hex(hmac(("im:" + u.uid).getBytes(StandardCharsets.UTF_8))).substring(0, 24));
        put(account, "store_api_key", hex(hmac(("store:" + u.uid).getBytes(StandardCharsets.UTF_8))).substring(0, 16));
        return obj("token", token, "account", account);
    }

    private JSONObject verificationCode(Req r) {
        String phone = r.p("phone_num").trim(), area = r.p("area_code").trim();
        if (!phone.matches("\\d{5,15}")) throw new Refuse(400, "invalid phone number");
        String code = String.format("%06d", random.nextInt(1000000));
        String hash = hex(hmac((area + phone + code).getBytes(StandardCharsets.UTF_8))).substring(0, 32);
        codes.put(phone, new String[]{code, hash, String.valueOf(System.currentTimeMillis() + 10 * 60 * 1000)});
        lastCodes.put(phone, code);
        System.out.println("[stubserver] SMS to +" + (area.isEmpty() ? "86" : area) + " " + phone
                + ": verification code " + code + (r.p("use_for").isEmpty() ? "" : " (" + r.p("use_for") + ")"));
        return obj("hash", hash);
    }

    private JSONObject bindPhone(Req r) {
        U u = users.get(need(r));
        String phone = r.p("phone_num").trim();
        String[] c = codes.get(phone);
        if (c == null) throw new Refuse(400, "no verification code was sent to this number");
        if (Long.parseLong(c[2]) < System.currentTimeMillis()) throw new Refuse(400, "verification code expired");
        if (!c[0].equals(r.p("code").trim())) throw new Refuse(400, "wrong verification code");
        for (U x : users.values())
            if (phone.equals(x.phone) && x != u) throw new Refuse(409, "this phone number is bound to another account");
        codes.remove(phone);
        u.phone = phone;
        u.mask |= 1;
        return obj("item", put(userJson(u), "auth_bind_mask", u.mask));
    }

    private JSONObject updateUser(Req r, long uid) {
        if (need(r) != uid) throw new Refuse(403, "you can only edit your own profile");
        U u = users.get(uid);
        if (r.params.containsKey("user_name")) {
            String name = r.p("user_name").trim();
            if (name.isEmpty()) throw new Refuse(400, "nickname must not be empty");
            u.name = name;
        }
        if (r.params.containsKey("user_sex")) u.sex = (int) r.l("user_sex", u.sex);
        if (r.params.containsKey("user_brithday")) u.birthday = r.l("user_brithday", u.birthday);
        if (r.params.containsKey("slogan")) u.slogan = r.p("slogan");
        if (r.params.containsKey("avatar")) {
            String key = r.p("avatar");
            if (!files.containsKey(key)) throw new Refuse(400, "avatar file not uploaded: " + key);
            u.avatar = fileUrl(key);
        }
        return obj("item", userJson(u));
    }

    private U newUser(String name) {
        U u = new U();
        u.uid = nextUid++;
        u.name = name;
        users.put(u.uid, u);
        return u;
    }

    private String newSession(long uid) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = hex(b);
        sessions.put(token, uid);
        return token;
    }

    private U user(long uid, String missing) {
        U u = users.get(uid);
        if (u == null) throw new Refuse(404, missing);
        return u;
    }

    private JSONObject userJson(U u) {
        return obj("uid", u.uid, "user_name", u.name, "user_sex", u.sex, "avatar_s", u.avatar, "avatar_m", u.avatar,
                "avatar_b", u.avatar, "user_role", u.role, "slogan", u.slogan, "user_brithday", u.birthday);
    }

    // ---------------------------------------------------------------- friends

    private LinkedHashMap<Long, Long> following(long uid) {
        return follows.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    private LinkedHashMap<Long, Long> fans(long uid) {
        LinkedHashMap<Long, Long> out = new LinkedHashMap<>();
        List<long[]> all = new ArrayList<>();
        for (Map.Entry<Long, LinkedHashMap<Long, Long>> e : follows.entrySet()) {
            Long t = e.getValue().get(uid);
            if (t != null) all.add(new long[]{e.getKey(), t});
        }
        all.sort((a, b) -> Long.compare(a[1], b[1]));
        for (long[] a : all) out.put(a[0], a[1]);
        return out;
    }

    /** 0: viewer does not follow target; 1: follows; 2: follows and is followed back. */
    private int status(long viewer, long target) {
        if (viewer == 0 || !following(viewer).containsKey(target)) return 0;
        return following(target).containsKey(viewer) ? 2 : 1;
    }

    private void follow(long from, long to) {
        if (following(from).containsKey(to)) return;
        following(from).put(to, System.currentTimeMillis());
        U f = users.get(from);
        notice(to, from, "subscribe", "user", from, 0, 0, f == null ? "" : f.name + " 关注了你", "");
    }

    private JSONArray friendList(LinkedHashMap<Long, Long> list, Req r, long owner) {
        long viewer = r.uid != 0 ? r.uid : owner;
        JSONArray items = new JSONArray();
        for (Map.Entry<Long, Long> e : page(reversed(list), r)) {
            U u = users.get(e.getKey());
            JSONObject j = obj("uid", e.getKey(), "status", status(viewer, e.getKey()), "createdAt", e.getValue());
            if (u != null) put(j, "user_info", userJson(u));
            items.put(j);
        }
        return items;
    }

    // ---------------------------------------------------------------- posts

    private P post(long id) {
        P p = posts.get(id);
        if (p == null) throw new Refuse(404, "post not found");
        return p;
    }

    private P post(String type, long id) {
        if (!type.equals("travel_foot")) throw new Refuse(404, "unknown content type " + type);
        return post(id);
    }

    private JSONObject publish(Req r) {
        long me = need(r);
        JSONObject body = r.json;
        if (body.optLong("uid", me) != me) throw new Refuse(403, "uid does not match the session");
        String rnd = body.optString("random", "");
        for (P p : posts.values())
            if (p.uid == me && !rnd.isEmpty() && rnd.equals(p.random)) return publishReply(p);
        return publishReply(createPost(me, body));
    }

    private JSONObject publishReply(P p) {
        JSONObject item = summary(p, p.uid);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < p.media.length(); i++) {
            JSONObject m = p.media.optJSONObject(i);
            ids.append(i > 0 ? "," : "").append(m.optString("file_id", m.optString("video_id")));
        }
        put(item, "media_ids", ids.toString());
        put(item, "site_id", p.site.optString("id"));
        put(item, "type", "video".equals(p.type) ? 2 : 1);
        put(item, "status", 1);
        return obj("item", item, "share_url", shareUrl(p));
    }

    private P createPost(long uid, JSONObject body) {
        String type = body.optString("type");
        if (!type.equals("photo") && !type.equals("video")) throw new Refuse(400, "type must be photo or video");
        JSONArray in = body.optJSONArray("media");
        if (in == null || in.length() == 0) throw new Refuse(400, "a post needs media");
        P p = new P();
        for (int i = 0; i < in.length(); i++) {
            JSONObject m = in.optJSONObject(i);
            if (m == null) throw new Refuse(400, "bad media entry");
            if (type.equals("photo")) {
                String key = m.optString("file_id");
                if (!files.containsKey(key)) throw new Refuse(400, "photo not uploaded: " + key);
                JSONObject size = m.optJSONObject("size");
                JSONArray labels = m.optJSONArray("lables");
                p.media.put(obj("file_id", key, "file_url", fileUrl(key), "extra",
                        obj("size", size != null ? size : obj("aspect_ratio", 1.0),
                                "lables", labels != null ? labels : new JSONArray())));
            } else {
                String vid = m.optString("video_id");
                if (!videos.containsKey(vid)) throw new Refuse(400, "video not uploaded: " + vid);
                String gif = m.optString("cover_gif_id");
                p.media.put(obj("video_id", vid, "video_url", m.optString("video_url", fileUrl(videos.get(vid))),
                        "video_cover_url", m.optString("video_cover_url"),
                        "cover_gif_url", files.containsKey(gif) ? fileUrl(gif) : "",
                        "video_time", m.optInt("video_time"),
                        "cover_size", m.has("cover_size") ? m.opt("cover_size") : obj("aspect_ratio", 1.0),
                        "video_size", m.has("video_size") ? m.opt("video_size") : obj("aspect_ratio", 1.0)));
            }
        }
        p.id = nextId++;
        p.uid = uid;
        p.type = type;
        p.content = body.optString("content", "");
        JSONObject site = body.optJSONObject("site_info");
        p.site = obj("id", site == null ? "" : site.optString("id", ""), "name", site == null ? "" : site.optString("name", ""));
        p.lat = body.optDouble("lat", 0);
        p.lng = body.optDouble("lng", 0);
        p.random = body.optString("random", "");
        p.created = System.currentTimeMillis();
        posts.put(p.id, p);
        return p;
    }

    private JSONObject cover(P p) {
        JSONObject m = p.media.optJSONObject(0);
        if ("video".equals(p.type)) return obj("file_url", m.optString("video_cover_url"), "size", m.opt("cover_size"));
        return obj("file_url", m.optString("file_url"), "size", m.optJSONObject("extra").opt("size"));
    }

    private JSONObject summary(P p, long viewer) {
        U u = users.get(p.uid);
        return obj("id", p.id, "uid", p.uid, "content", p.content, "like_cnt", p.likes.size(), "photo_cnt", p.media.length(),
                "cover_type", p.type, "is_like", p.likes.containsKey(viewer) ? 1 : 0, "media_type", "video".equals(p.type) ? 2 : 1,
                "good", p.good, "cover", cover(p), "user_info", u == null ? null : userJson(u), "created_at", p.created,
                "site_info", p.site);
    }

    private JSONObject detail(P p, long viewer) {
        JSONArray likeUsers = new JSONArray();
        for (Map.Entry<Long, Long> e : reversed(p.likes)) likeUsers.put(e.getKey());
        return obj("id", p.id, "uid", p.uid, "content", p.content, "like_cnt", p.likes.size(), "created_at", p.created,
                "good", p.good, "like_users", likeUsers, "is_like", p.likes.containsKey(viewer) ? 1 : 0, "site_info", p.site,
                "media_type", "video".equals(p.type) ? 2 : 1, "media", p.media, "lat", p.lat, "lng", p.lng);
    }

    private String shareUrl(P p) { return baseUrl() + "/share/travel_foot/" + p.id; }

    private JSONArray feed(Req r) {
        String show = r.p("show_type"), key = r.p("search_key").trim().toLowerCase(Locale.ROOT);
        long viewUid = r.l("view_uid", 0);
        List<P> list = new ArrayList<>();
        for (P p : posts.values()) {
            if (show.equals("view_user") && p.uid != viewUid) continue;
            if (show.equals("search")) {
                U u = users.get(p.uid);
                String hay = (p.content + " " + p.site.optString("name") + " " + (u == null ? "" : u.name)).toLowerCase(Locale.ROOT);
                if (key.isEmpty() || !hay.contains(key)) continue;
            }
            list.add(0, p);
        }
        JSONArray out = new JSONArray();
        for (P p : page(list, r)) out.put(summary(p, r.uid));
        return out;
    }

    private void like(long uid, P p) {
        if (p.likes.containsKey(uid)) return;
        p.likes.put(uid, System.currentTimeMillis());
        U u = users.get(uid);
        notice(p.uid, uid, "like", "travel_foot", p.id, 0, p.id, u == null ? "" : u.name + " 赞了你", cover(p).optString("file_url"));
    }

    // ---------------------------------------------------------------- comments

    private C comment(long uid, P p, long parentId, String text) {
        if (text.trim().isEmpty()) throw new Refuse(400, "comment must not be empty");
        C parent = null;
        if (parentId > 0) {
            parent = comments.get(parentId);
            if (parent == null || parent.postId != p.id) throw new Refuse(404, "replied comment not found");
        }
        C c = new C();
        c.id = nextId++;
        c.postId = p.id;
        c.uid = uid;
        c.content = text;
        c.created = System.currentTimeMillis();
        if (parent != null) {
            c.parentId = parent.id;
            c.parentUid = parent.uid;
            c.rootId = parent.rootId != 0 ? parent.rootId : parent.id;
        }
        comments.put(c.id, c);
        String cover = cover(p).optString("file_url");
        if (parent != null) notice(parent.uid, uid, "comment", "travel_foot_comment", c.id, c.rootId, p.id, text, cover);
        if (parent == null || parent.uid != p.uid) notice(p.uid, uid, "comment", "travel_foot", c.id, c.rootId, p.id, text, cover);
        return c;
    }

    private List<C> replies(long rootId) {
        List<C> out = new ArrayList<>();
        for (C c : comments.values()) if (c.rootId == rootId) out.add(c);
        return out;
    }

    private JSONObject commentJson(C c) {
        JSONObject j = obj("id", c.id, "uid", c.uid, "created_at", c.created, "content", c.content,
                "parent_uid", c.parentUid, "parent_id", c.parentId);
        if (c.rootId == 0) {
            List<C> replies = replies(c.id);
            JSONArray sub = new JSONArray();
            for (int i = 0; i < replies.size() && i < 2; i++) sub.put(commentJson(replies.get(i)));
            put(j, "sub_count", replies.size());
            put(j, "sub_comments", sub);
        }
        return j;
    }

    /** Top-level comments newest first; direction down = older than index_id, up = newer (the nearest ones). */
    private JSONObject commentPage(Req r, P p) {
        int total = 0, limit = (int) r.l("limit", 20);
        long index = r.l("index_id", 0);
        String dir = r.p("direction");
        List<C> tops = new ArrayList<>();
        for (C c : comments.values()) {
            if (c.postId != p.id) continue;
            total++;
            if (c.rootId == 0) tops.add(0, c);
        }
        List<C> sel = new ArrayList<>();
        if (dir.equals("up") && index > 0) {
            for (int i = tops.size() - 1; i >= 0 && sel.size() < limit; i--) if (tops.get(i).id > index) sel.add(0, tops.get(i));
        } else {
            for (C c : tops) if (sel.size() < limit && (!dir.equals("down") || index <= 0 || c.id < index)) sel.add(c);
        }
        JSONArray items = new JSONArray();
        for (C c : sel) items.put(commentJson(c));
        return obj("count", total, "items", items);
    }

    // ---------------------------------------------------------------- notifications

    private void notice(long to, long from, String kind, String subType, long itemId, long subId, long footId,
                        String content, String cover) {
        if (to == from || !users.containsKey(to)) return;
        N n = new N();
        n.id = nextId++; n.toUid = to; n.fromUid = from; n.kind = kind; n.subType = subType; n.itemId = itemId;
        n.subId = subId; n.footId = footId; n.content = content; n.cover = cover; n.created = System.currentTimeMillis();
        notices.add(n);
    }

    private JSONObject noticeJson(N n) {
        return obj("id", n.id, "sub_type", n.subType, "created_at", n.created, "item_id", n.itemId, "sub_id", n.subId,
                "from_uid", n.fromUid, "extra", obj("content", n.content, "cover_url", n.cover, "foot_id", n.footId));
    }

    private JSONObject notifyCount(long uid) {
        U u = users.get(uid);
        JSONObject item = new JSONObject();
        for (String kind : new String[]{"subscribe", "like", "comment"}) {
            long seen = kind.equals("subscribe") ? u.seenFans : kind.equals("like") ? u.seenLike : u.seenComment;
            int cnt = 0;
            String last = null;
            for (N n : notices)
                if (n.toUid == uid && n.kind.equals(kind) && n.created >= seen) { cnt++; last = n.content; }
            put(item, kind, obj("cnt", cnt, "content", last));
        }
        return obj("item", item);
    }

    private JSONObject notifyList(long uid, Req r) {
        String type = r.p("type");
        if (!type.equals("like") && !type.equals("comment")) throw new Refuse(400, "type must be like or comment");
        List<N> list = new ArrayList<>();
        for (N n : notices) if (n.toUid == uid && n.kind.equals(type)) list.add(0, n);
        if (r.l("offset", 0) == 0) {
            U u = users.get(uid);
            if (type.equals("like")) u.seenLike = System.currentTimeMillis() + 1; else u.seenComment = System.currentTimeMillis() + 1;
        }
        JSONArray items = new JSONArray();
        for (N n : page(list, r)) items.put(noticeJson(n));
        return obj("items", items);
    }

    // ---------------------------------------------------------------- sites and location

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private List<JSONObject> bySite(double lat, double lng, String key, String city) {
        boolean hasPos = !Double.isNaN(lat) && !Double.isNaN(lng) && !(lat == 0 && lng == 0);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : sites) {
            String name = s.optString("name").toLowerCase(Locale.ROOT), c = s.optString("city").toLowerCase(Locale.ROOT);
            if (!key.isEmpty() && !name.contains(key) && !c.contains(key)) continue;
            JSONObject j = obj("id", s.opt("id"), "name", s.opt("name"), "city", s.opt("city"), "lat", s.opt("lat"), "lng", s.opt("lng"));
            if (hasPos) put(j, "distance", km(lat, lng, s.optDouble("lat"), s.optDouble("lng")));
            out.add(j);
        }
        out.sort((a, b) -> {
            int ca = a.optString("city").equals(city) ? 0 : 1, cb = b.optString("city").equals(city) ? 0 : 1;
            return ca != cb ? ca - cb : Double.compare(a.optDouble("distance", 0), b.optDouble("distance", 0));
        });
        return out;
    }

    private JSONArray searchSites(Req r) {
        List<JSONObject> all = bySite(r.d("lat", Double.NaN), r.d("lng", Double.NaN),
                r.p("key").trim().toLowerCase(Locale.ROOT), "\u0000");
        return new JSONArray(page(all, r));
    }

    private JSONArray recommendSites(Req r) {
        List<JSONObject> all = bySite(r.d("lat", Double.NaN), r.d("lng", Double.NaN), "", r.p("city_name"));
        return new JSONArray(all.subList(0, Math.min(10, all.size())));
    }

    /** Reverse geocoding from the known sites: the nearest site within 2 km, else its city within 50 km, else the coordinates. */
    private JSONObject location(double lat, double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180)
            throw new Refuse(400, "latitude and longitude are required");
        List<JSONObject> near = bySite(lat, lng, "", "\u0000");
        String res = String.format(Locale.ROOT, "%s%.4f, %s%.4f", lat >= 0 ? "N" : "S", Math.abs(lat), lng >= 0 ? "E" : "W", Math.abs(lng));
        String city = "";
        if (!near.isEmpty()) {
            JSONObject s = near.get(0);
            double d = s.optDouble("distance");
            if (d <= 50) city = s.optString("city");
            if (d <= 2) res = (city.isEmpty() ? "" : city + " ") + s.optString("name");
            else if (d <= 50 && !city.isEmpty()) res = city;
        }
        return obj("res", res, "city", city, "latitude", lat, "longitude", lng);
    }

    // ---------------------------------------------------------------- uploads

    private JSONObject uploadToken(Req r) {
        long me = need(r);
        String useFor = r.p("use_for");
        if (!useFor.matches("[a-z_]+")) throw new Refuse(400, "use_for is required");
        byte[] b = new byte[4];
        random.nextBytes(b);
        String key = useFor + "_" + me + "_" + (nextId++) + "_" + hex(b);
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String policy = b64url(obj("scope", "cynotor:" + key, "deadline", deadline).toString().getBytes(StandardCharsets.UTF_8));
        String token = "stubak:" + b64url(hmac(policy.getBytes(StandardCharsets.UTF_8))) + ":" + policy;
        return obj("token", token, "file_id", key);
    }

    /** Qiniu form upload: multipart token, key, file, crc32, x:…; reply {key, hash} or {error} with an HTTP error. */
    private void qiniuUpload(HttpExchange ex, Req r) throws IOException {
        ex.getResponseHeaders().add("X-Reqid", hex(hmac(String.valueOf(System.nanoTime()).getBytes())).substring(0, 16));
        String[] t = r.p("token").split(":");
        String error = null;
        int status = 200;
        String key = r.p("key");
        Part file = r.parts.get("file");
        JSONObject policy = null;
        try {
            if (t.length == 3 && t[1].equals(b64url(hmac(t[2].getBytes(StandardCharsets.UTF_8)))))
                policy = new JSONObject(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        if (policy == null) { status = 401; error = "bad token"; }
        else if (policy.optLong("deadline") < System.currentTimeMillis() / 1000) { status = 401; error = "token out of date"; }
        else {
            String scopeKey = policy.optString("scope").substring("cynotor:".length());
            if (key.isEmpty()) key = scopeKey;
            if (!key.equals(scopeKey)) { status = 403; error = "key doesn't match with scope"; }
            else if (file == null) { status = 400; error = "file is required"; }
            else if (r.params.containsKey("crc32")) {
                CRC32 crc = new CRC32();
                crc.update(file.data);
                if (crc.getValue() != r.l("crc32", -1)) { status = 406; error = "crc32 not match"; }
            }
        }
        JSONObject reply;
        if (error != null) reply = obj("error", error);
        else {
            synchronized (this) { files.put(key, file.data); }
            reply = obj("key", key, "hash", etag(file.data));
            for (Map.Entry<String, String> e : r.params.entrySet()) if (e.getKey().startsWith("x:")) put(reply, e.getKey(), e.getValue());
        }
        if (verbose) System.out.println("[stubserver] qiniu upload " + key + " -> " + status);
        send(ex, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Qiniu's etag: urlsafe base64 of 0x16 + sha1 (one 4 MB block) or 0x96 + sha1 of the blocks' sha1s. */
    private static String etag(byte[] data) {
        try {
            int block = 4 << 20;
            MessageDigest all = MessageDigest.getInstance("SHA-1");
            List<byte[]> sums = new ArrayList<>();
            for (int off = 0; off < data.length || off == 0; off += block) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(data, off, Math.min(block, data.length - off));
                sums.add(md.digest());
                if (data.length == 0) break;
            }
            byte[] sha;
            byte prefix;
            if (sums.size() == 1) { sha = sums.get(0); prefix = 0x16; }
            else { for (byte[] s : sums) all.update(s); sha = all.digest(); prefix = (byte) 0x96; }
            byte[] out = new byte[sha.length + 1];
            out[0] = prefix;
            System.arraycopy(sha, 0, out, 1, sha.length);
            return b64url(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Video cloud signature: base64(hmac-sha1(plain) + plain), plain a query string with the uid and expiry. */
    private String videoSignature(long uid) {
        long now = System.currentTimeMillis() / 1000;
        String plain = "secretId=stub&currentTimeStamp=" + now + "&expireTime=" + (now + 86400) + "&random="
                + random.nextInt(Integer.MAX_VALUE) + "&uid=" + uid;
        byte[] p = plain.getBytes(StandardCharsets.UTF_8), mac = hmac(p), all = new byte[mac.length + p.length];
        System.arraycopy(mac, 0, all, 0, mac.length);
        System.arraycopy(p, 0, all, mac.length, p.length);
        return Base64.getEncoder().encodeToString(all);
    }

    private JSONObject vodUpload(Req r) {
        String plain = null;
        try {
            byte[] all = Base64.getDecoder().decode(r.p("signature").trim());
            byte[] p = java.util.Arrays.copyOfRange(all, 20, all.length);
            if (MessageDigest.isEqual(java.util.Arrays.copyOf(all, 20), hmac(p))) plain = new String(p, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        if (plain == null) throw new Refuse(1001, "invalid signature");
        Map<String, String> q = new HashMap<>();
        parseForm(plain, q);
        if (Long.parseLong(q.get("expireTime")) < System.currentTimeMillis() / 1000) throw new Refuse(1002, "signature expired");
        Part video = r.parts.get("video"), cover = r.parts.get("cover");
        if (video == null || video.data.length == 0) throw new Refuse(1003, "video file is required");
        String[] v = storeVideo(video.data, ext(video.filename, "mp4"), cover == null ? null : cover.data, ext(cover == null ? null : cover.filename, "jpg"));
        return obj("file_id", v[0], "video_url", v[1], "cover_url", v[2]);
    }

    /** Returns {file_id, video_url, cover_url}. */
    private String[] storeVideo(byte[] video, String vext, byte[] cover, String cext) {
        String id = String.valueOf(5285890000L + nextId++);
        String vk = "vod_" + id + "." + vext, ck = "vod_" + id + "_cover." + cext;
        files.put(vk, video);
        videos.put(id, vk);
        if (cover != null) files.put(ck, cover);
        return new String[]{id, fileUrl(vk), cover == null ? "" : fileUrl(ck)};
    }

    private static String ext(String filename, String def) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        String e = dot < 0 ? "" : filename.substring(dot + 1).toLowerCase(Locale.ROOT);
        return e.matches("[a-z0-9]{1,5}") ? e : def;
    }

    private String fileUrl(String key) { return uploadHost() + "/files/" + key; }

    private void serveFile(HttpExchange ex, String key) throws IOException {
        byte[] data;
        synchronized (this) { data = files.get(key); }
        if (data == null) { send(ex, 404, "text/plain", ("no file " + key).getBytes(StandardCharsets.UTF_8)); return; }
        int from = 0, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range.trim());
        if (m != null && m.lookingAt()) {
            from = (int) Math.min(Long.parseLong(m.group(1)), data.length);
            status = 206;
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        send(ex, status, mime(data, key), java.util.Arrays.copyOfRange(data, from, data.length));
    }

    private static String mime(byte[] d, String key) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') return "image/png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        if (d.length > 11 && d[4] == 'f' && d[5] == 't' && d[6] == 'y' && d[7] == 'p') return "video/mp4";
        if (key.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    private void sharePage(HttpExchange ex, Req r) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
        int status = 200;
        synchronized (this) {
            String[] v = match(r.path, "/app/share/travel_foot/{n}");
            P p = v == null ? null : posts.get(Long.parseLong(v[0]));
            if (p == null) { status = 404; html.append("<p>not found</p>"); }
            else {
                U u = users.get(p.uid);
                html.append("<h3>").append(esc(u == null ? "" : u.name)).append("</h3><p>").append(esc(p.content)).append("</p>");
                for (int i = 0; i < p.media.length(); i++) {
                    JSONObject m = p.media.optJSONObject(i);
                    if (m.has("video_url")) html.append("<video controls poster=\"").append(esc(m.optString("video_cover_url")))
                            .append("\" src=\"").append(esc(m.optString("video_url"))).append("\"></video>");
                    else html.append("<img width=\"100%\" src=\"").append(esc(m.optString("file_url"))).append("\">");
                }
            }
        }
        send(ex, status, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- plumbing

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                if (!k.isEmpty()) into.put(k, v);
            } catch (Exception ignored) {
            }
        }
    }

    private static void parseMultipart(byte[] body, String ctype, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype);
        if (!bm.find()) throw new Refuse(400, "multipart without boundary");
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            Matcher n = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher f = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            part.name = n.find() ? n.group(1) : "";
            part.filename = f.find() ? f.group(1) : null;
            part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            if (part.filename == null) r.params.put(part.name, new String(part.data, StandardCharsets.UTF_8));
            else r.parts.put(part.name, part);
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private byte[] hmac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64url(byte[] b) { return Base64.getUrlEncoder().encodeToString(b); }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static <T> List<T> page(List<T> all, Req r) {
        int offset = (int) Math.max(0, r.l("offset", 0)), limit = (int) Math.max(0, r.l("limit", 20));
        if (offset >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(offset, (int) Math.min(all.size(), (long) offset + limit)));
    }

    private static <K, V> List<Map.Entry<K, V>> reversed(LinkedHashMap<K, V> map) {
        List<Map.Entry<K, V>> out = new ArrayList<>(map.entrySet());
        Collections.reverse(out);
        return out;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    private static JSONObject put(JSONObject j, String k, Object v) {
        try {
            j.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return j;
    }
}
