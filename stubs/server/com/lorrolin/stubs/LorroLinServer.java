/*
 * Stand-in for the LorroLin server, which can't be had here: a small working replacement on the JDK's
 * HttpServer that answers every URL of both AppConfigs (form-encoded POSTs, JSON answers) from the state it
 * keeps (users, photos, likes, follows, reports, push tokens, pictures), and serves the picture addresses that
 * Helper and AppConfig build. It listens where the app's setting (host in lorrolin.properties) points.
 * The tests and the start run it in-process; alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.lorrolin.stubs.LorroLinServer
 */
package com.lorrolin.stubs;

import com.lorrolin.common.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LorroLinServer {
    static final int PER_PAGE = com.lorrolin.socialnetwork.utils.AppConfig.RESULT_PER_PAGE;
    private static final Pattern PICTURE = Pattern.compile("(.+)_(android|original|tiny|small)\\.(jpg|png|gif)");
    private static LorroLinServer running;

    static class Account {
        int id;
        String username, password, name = "", photoUrl = "";
    }

    static class Photo {
        int id, userId, width, height;
        String type, packageName;
        boolean isPublic;
        final Map<Integer, Integer> likes = new LinkedHashMap<>(); // user id -> when
    }

    static class Follow {
        int follower, followed, when;
    }

    private final String root;
    private final Map<Integer, Account> users = new TreeMap<>();
    private final TreeMap<Integer, Photo> photos = new TreeMap<>();
    private final List<Follow> follows = new ArrayList<>();
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>()); // "user photo reason"
    public final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<>()); // key -> "token user lang"
    private final Map<String, BufferedImage> pictures = new HashMap<>();
    private int clock, uploads;
    /** While set, every call of the API answers 500, as a failing server does. */
    public volatile boolean failing;
    /** While set, every call of the API is closed unanswered, as a server that can't be reached. */
    public volatile boolean unreachable;

    private LorroLinServer(String root) {
        this.root = root;
        reset();
    }

    /** Starts the server where the app's setting points, once per class loader; later calls return it. */
    public static synchronized LorroLinServer start() throws IOException {
        if (running == null) {
            URI host = URI.create(AppConfig.HOST);
            LorroLinServer server = new LorroLinServer(host.getPath());
            HttpServer http = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
            http.createContext(host.getPath(), server::handle);
            http.start();
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("LorroLin stub server at " + AppConfig.HOST);
    }

    /** Back to the first state: users anna (1), ben (2) and chloe (3), 36 photos, some follows and likes. */
    public synchronized void reset() {
        users.clear();
        photos.clear();
        follows.clear();
        reports.clear();
        tokens.clear();
        pictures.clear();
        clock = 0;
        failing = false;
        unreachable = false;
        String[][] seed = {{"anna", "Anna Berg"}, {"ben", "Ben Carter"}, {"chloe", ""}};
        for (String[] s : seed) {
            addUser(s[0], "secret").name = s[1];
        }
        users.get(1).photoUrl = "uploads/users/1";
        pictures.put("uploads/users/1", picture(120, 120, 1));
        pictures.put("images/default", picture(120, 120, 0));
        for (int id = 1; id <= 36; id++) {
            Photo photo = new Photo();
            photo.id = id;
            photo.userId = 1 + id % 3;
            photo.type = id % 10 == 0 ? "gif" : id % 4 == 0 ? "png" : "jpg";
            photo.width = 300;
            photo.height = 200 + id % 3 * 50;
            photo.isPublic = id % 7 != 0;
            photo.packageName = id % 4 == 2 ? "com.lorrolin.collage" : "null";
            photos.put(id, photo);
            pictures.put(picName(photo), picture(photo.width, photo.height, id));
        }
        follow(2, 1);
        follow(3, 1);
        follow(1, 2);
        photos.get(36).likes.put(2, ++clock);
        photos.get(36).likes.put(3, ++clock);
    }

    private Account addUser(String username, String password) {
        Account account = new Account();
        account.id = users.size() + 1;
        account.username = username;
        account.password = password;
        users.put(account.id, account);
        return account;
    }

    private void follow(int follower, int followed) {
        Follow follow = new Follow();
        follow.follower = follower;
        follow.followed = followed;
        follow.when = ++clock;
        follows.add(follow);
    }

    private boolean follows(int follower, int followed) {
        return follows.stream().anyMatch(f -> f.follower == follower && f.followed == followed);
    }

    private static String picName(Photo photo) {
        return "uploads/photos/" + photo.id;
    }

    private static BufferedImage picture(int width, int height, int seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(seed * 0.13f, 0.5f, 0.9f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        return image;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(root.length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (unreachable && "POST".equals(exchange.getRequestMethod())) {
            exchange.close();
            return;
        }
        int status = 200;
        byte[] answer;
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                answer = servePicture(path);
                if (answer == null) {
                    status = 404;
                    answer = new byte[0];
                }
            } else if (failing) {
                status = 500;
                answer = "{\"error\":true,\"error_msg\":\"Server failure\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
                if ("user/photo_upload".equals(path)) {
                    answer = upload(Integer.parseInt(params.get("user_id")), body,
                            exchange.getRequestHeaders().getFirst("Content-Type")).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    params.putAll(form(new String(body, StandardCharsets.UTF_8)));
                    answer = answer(path, params).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException | JSONException e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    // "a=1&b=2&" (Volley ends its form bodies with '&')
    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private synchronized byte[] servePicture(String path) throws IOException {
        Matcher m = PICTURE.matcher(path);
        BufferedImage image = m.matches() ? pictures.get(m.group(1)) : null;
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, m.group(3), out);
        return out.toByteArray();
    }

    // a multipart body with one part, the picture
    private synchronized JSONObject upload(int userId, byte[] body, String contentType) throws IOException, JSONException {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        int end = indexOf(body, ("\r\n--" + boundary + "--").getBytes(StandardCharsets.ISO_8859_1), start);
        BufferedImage image = start < 4 || end < 0 ? null : ImageIO.read(new ByteArrayInputStream(body, start, end - start));
        Account user = users.get(userId);
        if (image == null || user == null) {
            return new JSONObject().put("error", true).put("error_msg", "No picture");
        }
        user.photoUrl = "uploads/users/" + userId + "-" + ++uploads;
        pictures.put(user.photoUrl, image);
        return new JSONObject().put("error", false).put("photo_url", user.photoUrl);
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Answers one call of the API: path relative to the host, with its form parameters. */
    public synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "photo/feed": {
                int photoId = Integer.parseInt(p.getOrDefault("photo_id", "-1"));
                List<Photo> list = new ArrayList<>();
                for (Photo photo : photos.descendingMap().values()) {
                    if (photoId == -1 ? photo.isPublic : photo.id == photoId) {
                        list.add(photo);
                    }
                }
                JSONArray page = new JSONArray();
                for (Photo photo : page(list, p)) {
                    Account owner = users.get(photo.userId);
                    StringBuilder likeIds = new StringBuilder(",");
                    photo.likes.keySet().forEach(id -> likeIds.append(id).append(','));
                    page.put(new JSONObject().put("id", photo.id).put("user_id", photo.userId).put("type", photo.type)
                            .put("width", photo.width).put("height", photo.height).put("pic_name", picName(photo))
                            .put("like_count", photo.likes.size()).put("like_ids", likeIds.toString())
                            .put("package_name", photo.packageName).put("user_name", displayName(owner))
                            .put("user_photo", owner.photoUrl));
                }
                return photosAnswer(page);
            }
            case "photo/like": {
                Photo photo = photos.get(Integer.parseInt(p.get("photo_id")));
                int userId = Integer.parseInt(p.get("current_user_id"));
                if (photo == null || !users.containsKey(userId)) {
                    return error("No such photo");
                }
                if ("inc".equals(p.get("inc"))) {
                    photo.likes.put(userId, ++clock);
                } else {
                    photo.likes.remove(userId);
                }
                return new JSONObject().put("error", false).put("like_count", photo.likes.size());
            }
            case "photo/report":
                reports.add(p.get("user_id") + " " + p.get("photo_id") + " " + p.get("reason"));
                return ok();
            case "photo/delete":
                return photos.remove(Integer.parseInt(p.get("photo_id"))) == null ? error("No such photo") : ok();
            case "user/photos": {
                int userId = Integer.parseInt(p.get("user_id"));
                boolean isPublic = "1".equals(p.get("is_public"));
                List<Photo> list = new ArrayList<>();
                for (Photo photo : photos.descendingMap().values()) {
                    if (photo.userId == userId && photo.isPublic == isPublic) {
                        list.add(photo);
                    }
                }
                JSONArray page = new JSONArray();
                for (Photo photo : page(list, p)) {
                    page.put(new JSONObject().put("id", photo.id).put("user_id", photo.userId)
                            .put("pic_name", picName(photo)).put("type", photo.type));
                }
                return photosAnswer(page);
            }
            case "user/info": {
                int viewer = Integer.parseInt(p.get("user_id1"));
                Account user = users.get(Integer.parseInt(p.get("user_id2")));
                if (user == null) {
                    return error("No such user");
                }
                return new JSONObject().put("error", false).put("name", user.name).put("username", user.username)
                        .put("photo_url", user.photoUrl).put("fb_id", "")
                        .put("followers_count", follows.stream().filter(f -> f.followed == user.id).count())
                        .put("following_count", follows.stream().filter(f -> f.follower == user.id).count())
                        .put("post_count", photos.values().stream().filter(ph -> ph.userId == user.id && ph.isPublic).count())
                        .put("follow", follows(viewer, user.id));
            }
            case "user/follow": {
                int follower = Integer.parseInt(p.get("user_id1"));
                int followed = Integer.parseInt(p.get("user_id2"));
                if (follower == followed || !users.containsKey(follower) || !users.containsKey(followed)) {
                    return error("Cannot follow");
                }
                follows.removeIf(f -> f.follower == follower && f.followed == followed);
                if ("follow".equals(p.get("action"))) {
                    follow(follower, followed);
                }
                return ok();
            }
            case "user/following":
            case "user/followers": {
                int viewer = Integer.parseInt(p.get("logined_user_id"));
                int userId = Integer.parseInt(p.get("current_user_id"));
                boolean following = "user/following".equals(path);
                JSONArray list = new JSONArray();
                for (Follow f : follows) {
                    if ((following ? f.follower : f.followed) == userId) {
                        Account other = users.get(following ? f.followed : f.follower);
                        list.put(userJson(other, "user_id", "user_name", "user_photo_url")
                                .put("is_follow", follows(viewer, other.id) ? 1 : 0));
                    }
                }
                return new JSONObject().put("follow", list);
            }
            case "user/search": {
                String text = p.getOrDefault("text", "").toLowerCase();
                JSONArray list = new JSONArray();
                for (Account user : users.values()) {
                    if (!text.isEmpty() && (user.name.toLowerCase().contains(text) || user.username.toLowerCase().contains(text))) {
                        list.put(userJson(user, "id", "name", "photo_url"));
                    }
                }
                return new JSONObject().put("users", list);
            }
            case "user/notifications": {
                // who followed the user and who liked which of their photos, newest first
                int userId = Integer.parseInt(p.get("user_id"));
                TreeMap<Integer, JSONObject> byTime = new TreeMap<>();
                for (Follow f : follows) {
                    if (f.followed == userId) {
                        byTime.put(f.when, userJson(users.get(f.follower), "user_id", "user_name", "user_photo_url")
                                .put("type", "follow"));
                    }
                }
                for (Photo photo : photos.values()) {
                    if (photo.userId == userId) {
                        for (Map.Entry<Integer, Integer> like : photo.likes.entrySet()) {
                            byTime.put(like.getValue(), userJson(users.get(like.getKey()), "user_id", "user_name", "user_photo_url")
                                    .put("type", "like").put("photo_id", photo.id)
                                    .put("pic_name", picName(photo)).put("photo_type", photo.type));
                        }
                    }
                }
                return new JSONObject().put("notifications", new JSONArray(byTime.descendingMap().values()));
            }
            case "user/register": {
                String username = p.getOrDefault("username", "").trim();
                if (username.isEmpty()) {
                    return error("Username is empty");
                }
                if (taken(username, -1)) {
                    return error("Username " + username + " is already taken");
                }
                Account user = addUser(username, p.get("password"));
                if (!p.getOrDefault("token", "").isEmpty()) {
                    tokens.put(p.get("key"), p.get("token") + " " + user.id + " ");
                }
                return new JSONObject().put("error", false).put("id", user.id);
            }
            case "user/edit": {
                Account user = users.get(Integer.parseInt(p.get("user_id")));
                String username = p.getOrDefault("username", "").trim();
                if (user == null || username.isEmpty() || taken(username, user.id)) {
                    return error("Username " + username + " can't be taken");
                }
                user.name = p.getOrDefault("name", "");
                user.username = username;
                return ok();
            }
            case "user/token":
                tokens.put(p.get("user_key"), p.get("firebase_token") + " " + p.get("user_id") + " " + p.get("lang"));
                return ok();
            default:
                throw new IllegalArgumentException("No such call: " + path);
        }
    }

    private boolean taken(String username, int exceptId) {
        return users.values().stream().anyMatch(u -> u.id != exceptId && u.username.equalsIgnoreCase(username));
    }

    private static String displayName(Account user) {
        return user.name.isEmpty() ? user.username : user.name;
    }

    private static JSONObject userJson(Account user, String idKey, String nameKey, String photoKey) throws JSONException {
        return new JSONObject().put(idKey, user.id).put(nameKey, user.name).put("username", user.username)
                .put(photoKey, user.photoUrl).put("fb_id", "");
    }

    // page 1 is the first RESULT_PER_PAGE
    private static List<Photo> page(List<Photo> list, Map<String, String> p) {
        int page = Integer.parseInt(p.getOrDefault("page", "1"));
        int from = Math.min(list.size(), Math.max(0, (page - 1) * PER_PAGE));
        return list.subList(from, Math.min(list.size(), from + PER_PAGE));
    }

    // no "photos" when there are none: the app then shows its no-photo text
    private static JSONObject photosAnswer(JSONArray page) throws JSONException {
        return page.length() == 0 ? error("No photos") : new JSONObject().put("error", false).put("photos", page);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("error_msg", message);
    }
}
