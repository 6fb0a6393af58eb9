/*
 * Stand-in for Google Play's device API, which can't be had: a small Play on 127.0.0.1 (JDK
 * HttpServer) over a data folder, answering the calls that the app's Play client
 * (com.app.net.http.et) makes under the base address of the google_play_api_url setting:
 * - POST /auth: the sign-in (form Email, Passwd, service). A known account with its password gets
 *   "Auth=<token>", a new token for the account and the service (ac2dm or androidmarket). A wrong
 *   address or password is refused with 403 "Error=BadAuthentication". An account that the data
 *   marks with "captcha" is refused with 403 "Error=CaptchaRequired", CaptchaToken and CaptchaUrl
 *   (accounts/Captcha?ctoken=T, a PNG of its four digits) until a sign-in sends logintoken=T and logincaptcha with
 *   the code of that picture; a wrong code gets a new captcha.
 * - POST /checkin: an AndroidCheckinRequest. Without an id (field 2) a new device is made: the
 *   answer holds its android id (7) and security token (8). With the id and its security token
 *   (13) and the account cookies (11: "[email]", the ac2dm token), the device is tied to the
 *   account.
 * - /fdfe/*: need "Authorization: GoogleLogin auth=<androidmarket token>" (else 401 with the
 *   DF-DFERH-01 error text) and the checked-in device's id in hex in X-DFE-Device-Id (else 400).
 *   Each answer is a ResponseWrapper (1 payload, 2 commands with the error text at 2).
 *   uploadDeviceConfig keeps the device configuration; details?doc= answers the app's DocV2
 *   (404 for an unknown app); bulkDetails answers one entry per requested name, in order, empty
 *   for an unknown one; purchase (form doc, vc, ot) answers a download token (55) and the status
 *   (39.1: 1 bought or free, 3 payment needed); delivery?doc=&vc=&ot= answers the download data
 *   (status 1) of a free or paid-for app in its current version, else status 3 (not paid) or 2
 *   (no such version) without data.
 * - /img/<package>/<n>.png: the app's pictures (0 the icon, then the screenshots), solid PNGs.
 * No call marks a paid app as paid: only setPaid(), a test's own call, does.
 * The download URL of an app is the forum's address of the attachment named in the data
 * ({forum}/forum/dl/post/ID/NAME), where {forum} is setForumUrl() (this server's own address
 * until it is set).
 * Data folder: accounts.json ([{email, password, captcha}]), apps.json ([{package, title,
 * developer, developer_email, developer_site, version_code, version_name, size, downloads,
 * upload_date, recent_changes, category, app_type, description, promo, price_micros, currency,
 * formatted_price, rating, ratings[5], icon (colour), screenshots[colours], download{attachment,
 * name}}]).
 */
package ru.pelnetia.app4pda.stubs;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class PlayServer {
    public static final String EXPIRED = "Error retrieving information from server. [DF-DFERH-01]";

    /**
     * One received request: method, path, the query and form parameters, and the headers the
     * Play client sends.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String authorization;
        public final String deviceId;

        Request(String method, String path, Map<String, String> params, String authorization, String deviceId) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
            this.authorization = authorization;
            this.deviceId = deviceId;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    /**
     * A checked-in device: its android id, security token, account and configuration.
     */
    public static class Device {
        public final long androidId;
        final long securityToken;
        public volatile String email;
        public volatile byte[] configuration;

        Device(long androidId, long securityToken) {
            this.androidId = androidId;
            this.securityToken = securityToken;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, JSONObject> apps = new LinkedHashMap<>();
    /** token -> "service email" */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** captcha token -> "email code" */
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Set<String> captchaPassed = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());
    private final Map<Long, Device> devices = new ConcurrentHashMap<>();
    private volatile String forumUrl;

    private PlayServer(File dataDir) throws IOException, JSONException {
        JSONArray list = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "accounts.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getString("email").toLowerCase(), list.getJSONObject(i));
        }
        list = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "apps.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            apps.put(list.getJSONObject(i).getString("package"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public static PlayServer start(File dataDir) throws IOException {
        try {
            return new PlayServer(dataDir);
        } catch (JSONException e) {
            throw new IOException("Bad data file in " + dataDir + ": " + e.getMessage(), e);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void setForumUrl(String url) {
        forumUrl = url;
    }

    /** Marks a paid app as bought (or not) for every account. */
    public void setPaid(String packageName, boolean isPaid) {
        if (isPaid) {
            paid.add(packageName);
        } else {
            paid.remove(packageName);
        }
    }

    /** The requests received for a path (such as "/fdfe/details"), oldest first. */
    public List<Request> getRequests(String path) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                result.add(request);
            }
        }
        return result;
    }

    /** The tokens issued for an account and service, oldest first. */
    public List<String> getTokens(String email, String service) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            if (token.getValue().equals(service + " " + email.toLowerCase())) {
                result.add(token.getKey());
            }
        }
        return result;
    }

    /** The checked-in device with this android id in hex, or null. */
    public Device getDevice(String androidIdHex) {
        try {
            return devices.get(Long.parseLong(androidIdHex, 16));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** What a person reads off the captcha picture at this URL, or null when none such is open. */
    public String readCaptcha(String url) {
        String entry = url == null ? null : captchas.get(url.substring(url.indexOf("ctoken=") + 7));
        return entry != null ? entry.substring(entry.indexOf(' ') + 1) : null;
    }

    // HTTP

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String deviceId = exchange.getRequestHeaders().getFirst("X-DFE-Device-Id");
        requests.add(new Request(exchange.getRequestMethod(), path, params, authorization, deviceId));
        if (path.equals("/auth")) {
            auth(exchange, params);
        } else if (path.equals("/checkin")) {
            checkin(exchange, body);
        } else if (path.equals("/accounts/Captcha")) {
            String entry = captchas.get(String.valueOf(params.get("ctoken")));
            if (entry == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "image/png", captchaPng(entry.substring(entry.indexOf(' ') + 1)));
            }
        } else if (path.matches("/img/[\\w.]+/\\d+\\.png")) {
            String[] parts = path.split("/");
            JSONObject app = apps.get(parts[2]);
            int n = Integer.parseInt(parts[3].replace(".png", ""));
            JSONArray shots = app != null ? app.optJSONArray("screenshots") : null;
            String color = app == null ? null : n == 0 ? app.optString("icon") : shots != null && n <= shots.length() ? shots.getString(n - 1) : null;
            if (color == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "image/png", png(Integer.parseInt(color.substring(1), 16)));
            }
        } else if (path.startsWith("/fdfe/")) {
            fdfe(exchange, path.substring(6), params, body, authorization, deviceId);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    // sign-in and check-in

    private void auth(HttpExchange exchange, Map<String, String> params) throws IOException {
        String email = String.valueOf(params.get("Email")).toLowerCase();
        JSONObject account = accounts.get(email);
        if (account == null || !account.optString("password").equals(params.get("Passwd"))) {
            sendText(exchange, 403, "Error=BadAuthentication\n");
            return;
        }
        if (account.optBoolean("captcha") && !captchaPassed.contains(email)) {
            String entry = params.get("logintoken") != null ? captchas.remove(params.get("logintoken")) : null;
            if (entry == null || !entry.equals(email + " " + params.get("logincaptcha"))) {
                String captchaToken = newToken();
                captchas.put(captchaToken, email + " " + (1000 + random.nextInt(9000)));
                sendText(exchange, 403, "Error=CaptchaRequired\nCaptchaToken=" + captchaToken + "\nCaptchaUrl=accounts/Captcha?ctoken=" + captchaToken + "\n");
                return;
            }
            captchaPassed.add(email);
        }
        String token = newToken();
        tokens.put(token, params.get("service") + " " + email);
        sendText(exchange, 200, "SID=" + newToken() + "\nAuth=" + token + "\n");
    }

    private void checkin(HttpExchange exchange, byte[] body) throws IOException {
        Map<Integer, List<Object>> request = parse(body);
        long id = request.containsKey(2) ? (Long) request.get(2).get(0) : 0;
        Device device;
        if (id == 0) {
            device = new Device(random.nextLong() & Long.MAX_VALUE | 1L << 56, random.nextLong());
            devices.put(device.androidId, device);
        } else {
            device = devices.get(id);
            List<Object> cookies = request.get(11);
            if (device == null || !request.containsKey(13) || (Long) request.get(13).get(0) != device.securityToken) {
                send(exchange, 400, "text/plain", "Unknown device".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (cookies != null && cookies.size() == 2) {
                String email = new String((byte[]) cookies.get(0), StandardCharsets.UTF_8).replaceAll("[\\[\\]]", "").toLowerCase();
                if (!("ac2dm " + email).equals(tokens.get(new String((byte[]) cookies.get(1), StandardCharsets.UTF_8)))) {
                    send(exchange, 403, "text/plain", "Bad account cookie".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                device.email = email;
            }
        }
        Proto answer = new Proto().bool(1, true).fixed64(7, device.androidId).fixed64(8, device.securityToken);
        send(exchange, 200, "application/x-protobuffer", answer.bytes());
    }

    // fdfe

    private void fdfe(HttpExchange exchange, String call, Map<String, String> params, byte[] body, String authorization,
                      String deviceId) throws IOException, JSONException {
        String token = authorization != null && authorization.startsWith("GoogleLogin auth=") ? authorization.substring(17) : "";
        String owner = tokens.get(token);
        if (owner == null || !owner.startsWith("androidmarket ")) {
            sendWrapper(exchange, 401, null, EXPIRED);
            return;
        }
        Device device = getDevice(deviceId);
        if (device == null) {
            sendWrapper(exchange, 400, null, "Unknown device");
            return;
        }
        JSONObject app = params.containsKey("doc") ? apps.get(params.get("doc")) : null;
        switch (call) {
            case "uploadDeviceConfig":
                List<Object> configuration = parse(body).get(1);
                device.configuration = configuration != null ? (byte[]) configuration.get(0) : new byte[0];
                sendWrapper(exchange, 200, new Proto().msg(28, new Proto().str(1, newToken())), null);
                return;
            case "bulkDetails":
                Proto bulk = new Proto();
                List<Object> names = parse(body).get(1);
                for (int i = 0; names != null && i < names.size(); i++) {
                    JSONObject entry = apps.get(new String((byte[]) names.get(i), StandardCharsets.UTF_8));
                    bulk.msg(1, entry != null ? new Proto().msg(1, doc(entry)) : new Proto());
                }
                sendWrapper(exchange, 200, new Proto().msg(19, bulk), null);
                return;
            case "details":
            case "purchase":
            case "delivery":
                break;
            default:
                sendWrapper(exchange, 404, null, "Not found");
                return;
        }
        if (app == null) {
            sendWrapper(exchange, 404, null, "Item not found.");
        } else if (call.equals("details")) {
            sendWrapper(exchange, 200, new Proto().msg(2, new Proto().msg(4, doc(app))), null);
        } else {
            boolean entitled = app.optLong("price_micros") == 0 || paid.contains(app.getString("package"));
            boolean version = String.valueOf(app.getInt("version_code")).equals(params.get("vc"));
            if (call.equals("purchase")) {
                Proto buy = new Proto().msg(39, new Proto().int32(1, entitled ? 1 : 3));
                if (entitled) {
                    buy.str(55, newToken());
                }
                sendWrapper(exchange, 200, new Proto().msg(4, buy), null);
            } else {
                Proto delivery = new Proto().int32(1, !entitled ? 3 : !version ? 2 : 1);
                if (entitled && version) {
                    JSONObject download = app.getJSONObject("download");
                    String url = (forumUrl != null ? forumUrl : getBaseUrl()) + "/forum/dl/post/" + download.getInt("attachment") + "/"
                            + URLEncoder.encode(download.getString("name"), "UTF-8").replace("+", "%20");
                    delivery.msg(2, new Proto().int64(1, app.getLong("size")).str(3, url));
                }
                sendWrapper(exchange, 200, new Proto().msg(21, delivery), null);
            }
        }
    }

    /** The app's DocV2, with the fields the client reads. */
    private Proto doc(JSONObject app) throws JSONException {
        String pkg = app.getString("package");
        Proto offer = new Proto().int64(1, app.optLong("price_micros")).str(2, app.optString("currency"))
                .str(3, app.optString("formatted_price")).int32(8, 1);
        Proto details = new Proto().str(1, app.optString("developer")).int32(3, app.getInt("version_code"))
                .str(4, app.optString("version_name")).int64(9, app.optLong("size")).str(11, app.optString("developer_email"))
                .str(12, app.optString("developer_site")).str(13, app.optString("downloads")).str(14, pkg)
                .str(15, app.optString("recent_changes")).str(16, app.optString("upload_date"))
                .msg(17, new Proto().int32(1, 0).int32(2, app.getInt("version_code")).int64(3, app.optLong("size")));
        JSONArray ratings = app.optJSONArray("ratings");
        Proto rating = new Proto().float32(2, (float) app.optDouble("rating"));
        for (int i = 0; ratings != null && i < ratings.length() && i < 5; i++) {
            rating.int64(4 + i, ratings.getLong(i));
        }
        Proto doc = new Proto().str(1, pkg).str(5, app.optString("title")).str(6, app.optString("developer"))
                .msg(8, offer).msg(9, new Proto().int32(5, 1))
                .msg(10, new Proto().int32(1, 4).str(5, getBaseUrl() + "/img/" + pkg + "/0.png"));
        JSONArray shots = app.optJSONArray("screenshots");
        for (int i = 0; shots != null && i < shots.length(); i++) {
            doc.msg(10, new Proto().int32(1, 1).str(5, getBaseUrl() + "/img/" + pkg + "/" + (i + 1) + ".png"));
        }
        return doc.msg(13, new Proto().msg(1, details)).msg(14, rating)
                .msg(15, new Proto().msg(53, new Proto().str(1, app.optString("app_type")).str(2, app.optString("category"))))
                .str(23, app.optString("description")).str(27, app.optString("promo"));
    }

    private String newToken() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    // protobuf

    /**
     * A message written field by field in wire format.
     */
    private static class Proto {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final CodedOutputStream out = CodedOutputStream.newInstance(bytes);

        Proto str(int field, String value) {
            try {
                out.writeString(field, value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Proto int32(int field, int value) {
            return int64(field, value);
        }

        Proto int64(int field, long value) {
            try {
                out.writeInt64(field, value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Proto bool(int field, boolean value) {
            return int64(field, value ? 1 : 0);
        }

        Proto fixed64(int field, long value) {
            try {
                out.writeFixed64(field, value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Proto float32(int field, float value) {
            try {
                out.writeFloat(field, value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Proto msg(int field, Proto value) {
            try {
                out.writeByteArray(field, value.bytes());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        byte[] bytes() {
            try {
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        }
    }

    /** The fields of a message: varints and fixed values as Long, the rest as byte[]. */
    private static Map<Integer, List<Object>> parse(byte[] body) throws IOException {
        Map<Integer, List<Object>> fields = new LinkedHashMap<>();
        CodedInputStream in = CodedInputStream.newInstance(body);
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            Object value;
            switch (WireFormat.getTagWireType(tag)) {
                case WireFormat.WIRETYPE_VARINT:
                    value = in.readInt64();
                    break;
                case WireFormat.WIRETYPE_FIXED64:
                    value = in.readFixed64();
                    break;
                case WireFormat.WIRETYPE_FIXED32:
                    value = (long) in.readFixed32();
                    break;
                case WireFormat.WIRETYPE_LENGTH_DELIMITED:
                    value = in.readByteArray();
                    break;
                default:
                    in.skipField(tag);
                    continue;
            }
            int field = WireFormat.getTagFieldNumber(tag);
            if (!fields.containsKey(field)) {
                fields.put(field, new ArrayList<Object>());
            }
            fields.get(field).add(value);
        }
        return fields;
    }

    // HTTP helpers

    /** A ResponseWrapper: the payload at 1 and, with an error text, the commands at 2. */
    private static void sendWrapper(HttpExchange exchange, int code, Proto payload, String error) throws IOException {
        Proto wrapper = new Proto();
        if (payload != null) {
            wrapper.msg(1, payload);
        }
        if (error != null) {
            wrapper.msg(2, new Proto().str(2, error));
        }
        send(exchange, code, "application/x-protobuf", wrapper.bytes());
    }

    private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The code in seven-segment digits, black on white (segments a..g from the high bit). */
    private static byte[] captchaPng(String code) throws IOException {
        int[] masks = {0x7E, 0x30, 0x6D, 0x79, 0x33, 0x5B, 0x5F, 0x70, 0x7F, 0x7B};
        int[][] segments = {{2, 0, 10, 2}, {12, 2, 2, 10}, {12, 14, 2, 10}, {2, 24, 10, 2}, {0, 14, 2, 10}, {0, 2, 2, 10}, {2, 12, 10, 2}};
        BufferedImage image = new BufferedImage(20 * code.length() + 8, 36, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(java.awt.Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            int mask = masks[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((mask & (0x40 >> s)) != 0) {
                    g.fillRect(6 + 20 * i + segments[s][0], 5 + segments[s][1], segments[s][2], segments[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
    }
}
