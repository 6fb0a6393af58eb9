/*
 * Stand-in for the app's own API server (the "app4pda.v3" scripts), which can't be had. It listens
 * on 127.0.0.1 on a port chosen at start, loads its data from a small data folder (apps = package
 * links, topics, groups, charts, files, devices with their favourites and histories, licences,
 * moderator queues, notices) into memory, and changes that data on the
 * calls that set or delete. Each script answers in the envelope that HttpHelper.requestJson reads:
 * {"status":"ok"|"error", "data":..., "meta":{...}, "notices":[...], "errors":[{"error":...}]}.
 * "meta" is one object: licensed and moderator (always false: this server grants no licence and
 * no moderator role), uuid (the calling device), and on paged lists found_rows, page, limit_rows.
 * checkLicense.php never answers VALID.
 *
 * Requests are read as the app builds them: query parameters plus a body that is a JSON object of
 * strings (app-server requests), a form, or a multipart upload (uploadIcon.php). A key sent twice
 * arrives joined as "a|b". The calling device is known by its device_info body parameter.
 * The forum parse rules (settings[] of getAppInfo.php, and getAppRules.php with a topic's own
 * "rules" laid over them) are the forum stand-in's, read from <data>/../forum/rules.json with
 * "{base}" filled in from setForumPort(int).
 * It is the icon server too: GET icons/<name>.png answers with the icon that uploadIcon.php stored
 * under that name, else with <data>/icons/<name>.png, else 404; a row lists a package whose icon it
 * holds with that icon's icon_ver (the uploaded version_code, 1 for a data file).
 * Icon URLs in topics.json may hold "{app_port}", this server's port (icons/notes-lite.png is not
 * held, so the app reports it as dead).
 * E-mail hashes compare without regard to case (the app sends them upper-case). A second
 * complaint of one user about one link gets a "warning" instead of being counted again. The
 * moderators' complaint list comes in the order sent as "sorting"; a negative "ext" lists the
 * checked complaints.
 */
package ru.pelnetia.app4pda.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers the app's script calls from in-memory copies of the data files, which are read once at
 * start and never written back. For each non-icon request, serve takes the last path segment as
 * the script name, merges the query pairs with the JSON, form or multipart body into one parameter
 * map, and logs the request. It then calls answer while holding this object's lock, so the pooled
 * handler threads take turns changing the shared lists. answer first resolves the calling device,
 * registering a new one, and then dispatches by script. A JSONException becomes an error envelope,
 * and an unknown script gets a 404 with an empty body.
 */
public class AppServer {
    public static final String PATH = "/app4pda.v3/";
    public static final int LIMIT_ROWS = 20;
    private static final String[] TOPIC_FIELDS = {"topic_id", "name", "description", "ver", "forum_upd", "date_upd",
            "date_check", "post_upd", "date_create", "type", "icon", "icon_ver", "custom_rules", "debug_info", "extra",
            "group_id", "mod_email", "mod_date_action"};

    /**
     * One received request: the script name, the HTTP method and all parameters (query and body).
     */
    public static class Request {
        public final String script;
        public final String method;
        public final Map<String, String> params;

        Request(String script, String method, Map<String, String> params) {
            this.script = script;
            this.method = method;
            this.params = Collections.unmodifiableMap(params);
        }

        public String get(String key) {
            return params.get(key);
        }

        @Override
        public String toString() {
            return method + " " + script + " " + params;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> icons = new HashMap<>();
    private final Map<String, Integer> iconVersions = new HashMap<>();
    private final File iconDir;
    private final Random random = new Random();
    private volatile int forumPort;
    private volatile int limitRows = LIMIT_ROWS;

    private final List<JSONObject> topics;
    private final List<JSONObject> apps;
    private final List<JSONObject> groups;
    private final JSONObject charts;
    private final List<JSONObject> files;
    private final List<JSONObject> devices;
    private final List<JSONObject> licenses;
    private final List<JSONObject> complaints;
    private final List<JSONObject> notices;
    private final JSONObject rules;
    /** The dt_upd of every parse rule. */
    private static final long RULES_DT_UPD = 1790000000L;

    private AppServer(File dataDir) throws IOException, JSONException {
        topics = readList(dataDir, "topics.json");
        apps = readList(dataDir, "apps.json");
        groups = readList(dataDir, "groups.json");
        charts = new JSONObject(read(dataDir, "charts.json"));
        files = readList(dataDir, "files.json");
        devices = readList(dataDir, "devices.json");
        licenses = readList(dataDir, "licenses.json");
        complaints = readList(dataDir, "moderators.json");
        notices = readList(dataDir, "notices.json");
        rules = new JSONObject(read(new File(dataDir.getParentFile(), "forum"), "rules.json"));
        iconDir = new File(dataDir, "icons");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public static AppServer start(File dataDir) throws IOException {
        try {
            return new AppServer(dataDir);
        } catch (JSONException e) {
            throw new IOException("Bad data file in " + dataDir + ": " + e.getMessage(), e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void setForumPort(int port) {
        forumPort = port;
    }

    /**
     * The rows of one page of a paged list (LIMIT_ROWS unless set).
     */
    public void setLimitRows(int rows) {
        limitRows = rows;
    }

    public List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * The requests received for one script, oldest first.
     */
    public List<Request> getRequests(String script) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests) {
            if (request.script.equals(script)) {
                result.add(request);
            }
        }
        return result;
    }

    public void clearRequests() {
        requests.clear();
    }

    // HTTP

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(PATH + "icons/") && path.endsWith(".png")) {
            String name = path.substring(PATH.length() + 6, path.length() - 4);
            File file = new File(iconDir, name + ".png");
            byte[] icon;
            synchronized (this) {
                icon = icons.get(name);
            }
            icon = icon == null && file.isFile() ? Files.readAllBytes(file.toPath()) : icon;
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(icon != null ? 200 : 404, icon != null ? icon.length : -1);
            exchange.getResponseBody().write(icon != null ? icon : new byte[0]);
            exchange.close();
            return;
        }
        String script = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] upload = null;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            upload = readUpload(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(text);
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        put(params, key, json.optString(key));
                    }
                } catch (JSONException e) {
                    parseForm(text, params);
                }
            } else {
                parseForm(text, params);
            }
        }
        requests.add(new Request(script, exchange.getRequestMethod(), params));

        JSONObject reply;
        try {
            synchronized (this) {
                reply = answer(script, new Params(params), upload);
            }
        } catch (JSONException e) {
            reply = error(e.getMessage());
        }
        byte[] out = reply != null ? reply.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply != null ? 200 : 404, out.length > 0 ? out.length : -1);
        OutputStream stream = exchange.getResponseBody();
        stream.write(out);
        stream.close();
    }

    private JSONObject answer(String script, Params p, byte[] upload) throws JSONException {
        JSONObject device = callingDevice(p);
        switch (script) {
            case "getAppInfo.php":
                return getAppInfo(p, device);
            case "setAppInfo.php":
                return setAppInfo(p, device);
            case "setMarketInfo.php":
                return setMarketInfo(p, device);
            case "getFileInfo.php":
                return getFileInfo(p, device);
            case "setFileInfo.php":
                return setFileInfo(p, device);
            case "getAppRules.php":
                JSONObject topic = topic(p.integer("app_url"));
                JSONObject data = new JSONObject();
                for (JSONObject setting : objects(settingsSince(0))) {
                    data.put(setting.getString("name"), setting.getString("value"));
                }
                JSONObject custom = topic != null ? topic.optJSONObject("rules") : null;
                for (Iterator<String> keys = custom != null ? custom.keys() : null; keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, custom.getString(key));
                }
                return ok(device).put("data", data);
            case "moderators.php":
                return moderators(p, device);
            case "devices.php":
                return devicesScript(p, device);
            case "checkLicense.php":
                return checkLicense(p, device);
            case "registerGCM.php":
                if (device == null || p.get("reg_id") == null) {
                    return error("Устройство не определено");
                }
                device.put("gcm_reg_id", p.get("reg_id"));
                return ok(device);
            case "uploadIcon.php":
                if (upload == null || p.get("uploadedfile") == null) {
                    return error("Файл не получен");
                }
                String name = p.get("uploadedfile").replaceAll("\\.png$", "");
                icons.put(name, upload);
                iconVersions.put(name, Math.max(1, p.integer("version_code")));
                return ok(device);
            default:
                return null;
        }
    }

    // getAppInfo.php

    private JSONObject getAppInfo(Params p, JSONObject device) throws JSONException {
        JSONObject reply = ok(device);
        if (p.has("settings_dt_upd")) {
            reply.put("settings", settingsSince(p.longValue("settings_dt_upd")));
        }
        if (p.has("notice_update")) {
            JSONArray list = new JSONArray();
            for (JSONObject notice : notices) {
                if (notice.optLong("date") > p.longValue("notice_update")) {
                    list.put(notice);
                }
            }
            if (list.length() > 0) {
                reply.put("notices", list);
            }
        }
        if (p.has("group_type")) {
            JSONArray data = new JSONArray();
            for (JSONObject group : groups) {
                int counter = 0;
                for (JSONObject topic : topics) {
                    counter += visible(topic) && topic.optInt("group_id") == group.optInt("id") ? 1 : 0;
                }
                data.put(new JSONObject(group.toString()).put("counter", counter));
            }
            reply.put("data", data);
        } else if (p.has("app_chart")) {
            List<JSONObject> rows = new ArrayList<>();
            JSONArray ids = charts.optJSONArray(String.valueOf(p.integer("app_chart")));
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject topic = topic(ids.optInt(i));
                if (visible(topic)) {
                    rows.add(row(topic, null, device));
                }
            }
            paged(reply, rows, p.integer("page"), "data");
        } else if (p.has("digest_light")) {
            reply.put("data", digestLight(p.integer("digest_light") - 1, p.integer("app_type"), device));
        } else if (p.has("old_install")) {
            paged(reply, installHistory(device), p.integer("page"), "data");
        } else if (p.has("app_name")) {
            paged(reply, sorted(cloneSearch(p.get("app_name")), p.integer("sorting"), device), p.integer("page"), "data");
        } else if (p.has("sorting") || p.has("search_name") || p.has("group_id")) {
            catalog(reply, p, device);
        } else if (p.has("app_url")) {
            JSONArray data = new JSONArray();
            for (String id : p.list("app_url")) {
                JSONObject topic = topic(parseInt(id));
                if (topic != null) {
                    data.put(row(topic, null, device));
                }
            }
            reply.put("data", data);
        } else if (p.has("links") || p.has("packages")) {
            reply.put("data", installedApps(p, device));
            if (p.has("ext") && device != null) {
                JSONArray favorites = new JSONArray();
                for (JSONObject favorite : objects(device.optJSONArray("favorites"))) {
                    JSONObject topic = topic(favorite.optInt("topic_id"));
                    if (topic != null) {
                        favorites.put(row(topic, link(favorite.optString("pack_name"), topic.optInt("topic_id")), device));
                    }
                }
                reply.put("favorites", favorites);
            }
        } else if (p.has("package")) {
            JSONArray data = new JSONArray();
            JSONObject link = primaryLink(p.get("package"));
            if (link != null && topic(link.optInt("topic_id")) != null) {
                data.put(row(topic(link.optInt("topic_id")), link, device));
            }
            reply.put("data", data);
        }
        return reply;
    }

    private JSONArray settingsSince(long seconds) throws JSONException {
        JSONArray result = new JSONArray();
        for (Iterator<String> keys = rules.keys(); RULES_DT_UPD > seconds && keys.hasNext(); ) {
            String name = keys.next();
            result.put(new JSONObject().put("name", name)
                    .put("value", rules.getString(name).replace("{base}", "http://127.0.0.1:" + forumPort))
                    .put("dt_upd", RULES_DT_UPD));
        }
        return result;
    }

    /**
     * The apps of a list refresh or an install report: "links" are topicId:package:minSdk:
     * sourceType:installer, "packages" are package names. The calling device's install history
     * (of packages that have a topic) is kept unless action holds no_save.
     */
    private JSONArray installedApps(Params p, JSONObject device) throws JSONException {
        List<String> actions = p.list("action");
        Map<String, Integer> packages = new LinkedHashMap<>();
        for (String link : p.list("links")) {
            String[] parts = link.split(":");
            if (parts.length > 1) {
                packages.put(parts[1], parseInt(parts[0]));
            }
        }
        for (String name : p.list("packages")) {
            packages.put(name, 0);
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, Integer> entry : packages.entrySet()) {
            JSONObject link = entry.getValue() > 0 ? link(entry.getKey(), entry.getValue()) : null;
            if (link == null) {
                link = primaryLink(entry.getKey());
            }
            JSONObject topic = link != null ? topic(link.optInt("topic_id")) : null;
            if (topic == null) {
                continue;
            }
            if (device != null && !actions.contains("no_save")
                    && (actions.contains("install") || actions.contains("uninstall") || p.has("ext"))) {
                recordInstall(device, entry.getKey(), topic.optInt("topic_id"), !actions.contains("uninstall"));
            }
            data.put(row(topic, link, device));
        }
        return data;
    }

    private void recordInstall(JSONObject device, String packageName, int topicId, boolean installed) throws JSONException {
        JSONArray installs = device.getJSONArray("installs");
        for (JSONObject install : objects(installs)) {
            if (install.optString("pack_name").equals(packageName)) {
                if (installed && install.optInt("installed") == 0) {
                    install.put("install_date", System.currentTimeMillis());
                }
                install.put("installed", installed ? 1 : 0);
                install.put("topic_id", topicId);
                return;
            }
        }
        installs.put(new JSONObject().put("pack_name", packageName).put("topic_id", topicId)
                .put("install_date", System.currentTimeMillis()).put("installed", installed ? 1 : 0));
    }

    private void catalog(JSONObject reply, Params p, JSONObject device) throws JSONException {
        String name = p.get("search_name");
        int groupId = p.integer("group_id");
        int page = p.integer("page");
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> linked = new ArrayList<>();
        String packageName = p.get("package");
        for (JSONObject topic : topics) {
            if (!visible(topic) || groupId > 0 && topic.optInt("group_id") != groupId) {
                continue;
            }
            if (packageName != null && link(packageName, topic.optInt("topic_id")) != null) {
                linked.add(row(topic, link(packageName, topic.optInt("topic_id")), device).put("linked", 1));
            } else if (p.has("app_url") ? p.list("app_url").contains(topic.optString("topic_id"))
                    : name != null ? nameScore(topic, name) > 0 : packageName == null) {
                found.add(row(topic, null, device).put("score", name != null ? nameScore(topic, name) : 0));
            }
        }
        paged(reply, sorted(found, p.integer("sorting"), device), page, "data");
        // The linked topics of the app being linked come first, on the first page only.
        if (page == 0 && linked.size() > 0) {
            JSONArray data = reply.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                linked.add(data.getJSONObject(i));
            }
            reply.put("data", new JSONArray(linked));
        }
    }

    private int nameScore(JSONObject topic, String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        String name = topic.optString("name").toLowerCase(Locale.ROOT);
        if (q.length() == 0) {
            return 0;
        }
        if (name.equals(q)) {
            return 3;
        }
        if (name.startsWith(q)) {
            return 2;
        }
        if (name.contains(q)) {
            return 1;
        }
        for (JSONObject link : apps) {
            if (link.optInt("topic_id") == topic.optInt("topic_id") && link.optString("pack_name").toLowerCase(Locale.ROOT).contains(q)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Similar apps: the words of app_name found in a topic's name or description. Words marked
     * with ">" (the app's names) weigh double; words under three letters are ignored.
     */
    private List<JSONObject> cloneSearch(String query) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject topic : topics) {
            if (!visible(topic)) {
                continue;
            }
            String text = (topic.optString("name") + " " + topic.optString("description")).toLowerCase(Locale.ROOT);
            int score = 0;
            for (String word : query.split("\\s+")) {
                int weight = word.startsWith(">") ? 2 : 1;
                word = word.replaceAll("^>+", "").toLowerCase(Locale.ROOT);
                if (word.length() >= 3 && text.contains(word)) {
                    score += weight;
                }
            }
            if (score > 0) {
                rows.add(row(topic, null, null).put("score", score));
            }
        }
        return rows;
    }

    /**
     * Sorting as the app offers it: 0 name, 1 update date, 2 match, 3 installs now, 4 installs
     * ever, 5 downloads.
     */
    private List<JSONObject> sorted(List<JSONObject> rows, final int sorting, JSONObject device) {
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int result;
                switch (sorting) {
                    case 1:
                        result = Long.compare(b.optLong("forum_upd"), a.optLong("forum_upd"));
                        break;
                    case 2:
                        result = b.optInt("score") - a.optInt("score");
                        break;
                    case 3:
                        result = b.optInt("installed") - a.optInt("installed");
                        break;
                    case 4:
                        result = b.optInt("installed") + b.optInt("removed") - a.optInt("installed") - a.optInt("removed");
                        break;
                    case 5:
                        result = b.optInt("downloaded") - a.optInt("downloaded");
                        break;
                    default:
                        result = 0;
                }
                return result != 0 ? result : a.optString("name").compareToIgnoreCase(b.optString("name"));
            }
        });
        for (JSONObject row : rows) {
            row.remove("score");
        }
        return rows;
    }

    /**
     * One page of the light digest: the topics of one type, newest update first, after a header
     * with the dates they span. The app counts these pages from 1.
     */
    private JSONArray digestLight(int page, int appType, JSONObject device) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject topic : topics) {
            if (visible(topic) && topic.optInt("app_type") == appType) {
                list.add(row(topic, null, device));
            }
        }
        List<JSONObject> rows = slice(sorted(list, 1, device), page);
        JSONArray data = new JSONArray();
        if (rows.size() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
            String range = format.format(new Date(rows.get(rows.size() - 1).optLong("forum_upd"))) + " - "
                    + format.format(new Date(rows.get(0).optLong("forum_upd")));
            data.put(new JSONObject().put("search_header", range).put("group_name", ""));
            for (JSONObject row : rows) {
                data.put(row);
            }
        }
        return data;
    }

    private List<JSONObject> installHistory(JSONObject device) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject owner : accountDevices(device)) {
            for (JSONObject install : objects(owner.optJSONArray("installs"))) {
                JSONObject topic = topic(install.optInt("topic_id"));
                JSONObject row = topic != null ? row(topic, link(install.optString("pack_name"), topic.optInt("topic_id")), device)
                        : new JSONObject().put("date_upd", 0).put("date_check", 0);
                rows.add(owned(row.put("pack_name", install.optString("pack_name"))
                        .put("install_date", install.optLong("install_date")).put("installed", install.optInt("installed")), owner));
            }
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("install_date"), a.optLong("install_date"));
            }
        });
        return rows;
    }

    // setAppInfo.php, setMarketInfo.php

    private JSONObject setAppInfo(Params p, JSONObject device) throws JSONException {
        List<String> actions = p.list("action");
        JSONObject reply = ok(device);
        if (actions.contains("set") && p.has("app_info")) {
            for (String entry : p.list("app_info")) {
                storeAppInfo(entry);
            }
        } else if (actions.contains("hide")) {
            JSONObject topic = topic(p.integer("app_url"));
            if (topic == null) {
                return error("Тема не найдена");
            }
            topic.put("not_found", 1).put("mod_date_action", System.currentTimeMillis());
        } else if (p.has("app_fav")) {
            if (device == null) {
                return error("Устройство не определено");
            }
            JSONArray favorites = device.getJSONArray("favorites");
            for (int i = favorites.length() - 1; i >= 0; i--) {
                if (favorites.getJSONObject(i).optString("pack_name").equals(p.get("app_fav"))) {
                    favorites.remove(i);
                }
            }
            if (actions.contains("add")) {
                favorites.put(new JSONObject().put("pack_name", p.get("app_fav")).put("topic_id", p.integer("app_url")));
            }
        } else if (p.has("app_url") && p.has("package") && (actions.contains("add") || actions.contains("del"))) {
            setLink(p.integer("app_url"), p.get("package"), actions.contains("add"));
        } else if (actions.contains("del") && p.has("package")) {
            JSONObject owner = p.has("device_key") ? deviceById(p.get("device_key")) : device;
            JSONArray removed = new JSONArray();
            if (owner != null) {
                JSONArray installs = owner.getJSONArray("installs");
                for (int i = installs.length() - 1; i >= 0; i--) {
                    String name = installs.getJSONObject(i).optString("pack_name");
                    if (p.list("package").contains(name)) {
                        // named as the app keys its install history rows: package:topic
                        removed.put(name + ":" + installs.getJSONObject(i).optInt("topic_id"));
                        installs.remove(i);
                    }
                }
            }
            reply.put("removed", removed);
        } else if (p.has("icon_url") && p.has("app_url")) {
            JSONObject topic = topic(p.integer("app_url"));
            if (topic != null) {
                topic.put("icon", p.get("icon_url"));
            }
        } else {
            return error("Неизвестное действие");
        }
        return reply;
    }

    /**
     * An app_info entry is topicId#base64(info)#time[#tags]; the info is the app's
     * SoftwareInfo.toString(): key='value' or key=value fields joined by "|;".
     */
    private void storeAppInfo(String entry) throws JSONException {
        String[] parts = entry.split("#");
        int topicId = parseInt(parts[0]);
        if (topicId <= 0 || parts.length < 2) {
            return;
        }
        JSONObject topic = topic(topicId);
        if (topic == null) {
            topic = new JSONObject().put("topic_id", topicId).put("app_type", 0).put("group_id", 0)
                    .put("date_create", System.currentTimeMillis());
            topics.add(topic);
        }
        String info = new String(Base64.getMimeDecoder().decode(parts[1].trim()), StandardCharsets.UTF_8);
        for (String field : info.split("\\|;")) {
            int eq = field.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = field.substring(0, eq);
            String value = field.substring(eq + 1).replaceAll("^'(.*)'$", "$1");
            if (key.equals("name") || key.equals("extra") || key.equals("description") || key.equals("ver")) {
                topic.put(key, value);
            } else if (key.equals("post_upd") || key.equals("debug_info")) {
                topic.put(key, parseLong(value));
            } else if (key.equals("forum_update") && parseInt(value) > 0) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    topic.put("forum_upd", format.parse(value).getTime());
                } catch (java.text.ParseException e) {
                    // an unreadable date keeps the stored one
                }
            }
        }
        long now = System.currentTimeMillis();
        topic.put("date_upd", parts.length > 2 && parseLong(parts[2].trim()) > 0 ? parseLong(parts[2].trim()) : now);
        topic.put("date_check", now);
        if (parts.length > 3) {
            topic.put("tags", parts[3]);
        }
    }

    private JSONObject setMarketInfo(Params p, JSONObject device) throws JSONException {
        for (String entry : p.list("play_store_data")) {
            String[] parts = entry.split("#");
            if (parts.length < 3) {
                continue;
            }
            for (JSONObject link : apps) {
                if (link.optString("pack_name").equals(parts[0])) {
                    link.put("play_store_data", parts[1].replaceAll("\\s", "")).put("play_store_update", parseLong(parts[2]));
                }
            }
        }
        return ok(device);
    }

    // getFileInfo.php, setFileInfo.php

    private JSONObject getFileInfo(Params p, JSONObject device) throws JSONException {
        JSONObject reply = ok(device);
        if (p.has("topic_id")) {
            JSONArray data = new JSONArray();
            for (JSONObject file : files) {
                if (file.optInt("topic_id") == p.integer("topic_id")) {
                    data.put(new JSONObject(file.toString()));
                }
            }
            return reply.put("data", data);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject owner : accountDevices(device)) {
            for (JSONObject download : objects(owner.optJSONArray("downloads"))) {
                JSONObject file = file(download.optInt("file_id"));
                if (file != null) {
                    JSONObject row = new JSONObject(file.toString()).put("download_date", download.optLong("download_date"));
                    JSONObject topic = topic(file.optInt("topic_id"));
                    if (topic != null) {
                        row.put("icon", topic.optString("icon")).put("icon_ver", topic.optInt("icon_ver"));
                    }
                    rows.add(owned(row, owner));
                }
            }
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("download_date"), a.optLong("download_date"));
            }
        });
        return paged(reply, rows, p.integer("page"), "all_files");
    }

    private JSONObject setFileInfo(Params p, JSONObject device) throws JSONException {
        JSONObject reply = ok(device);
        if (p.list("action").contains("del")) {
            JSONObject owner = p.has("device_key") ? deviceById(p.get("device_key")) : device;
            JSONArray removed = new JSONArray();
            if (owner != null) {
                JSONArray downloads = owner.getJSONArray("downloads");
                for (int i = downloads.length() - 1; i >= 0; i--) {
                    String id = downloads.getJSONObject(i).optString("file_id");
                    if (p.list("files_id").contains(id)) {
                        downloads.remove(i);
                        removed.put(id);
                    }
                }
            }
            return reply.put("removed", removed);
        }
        int fileId = p.integer("file_id");
        if (fileId == 0 || !p.has("package")) {
            return error("Нет данных о файле");
        }
        JSONObject file = file(fileId);
        if (file == null) {
            file = new JSONObject().put("file_id", fileId).put("downloads_count", 0);
            files.add(file);
        }
        file.put("topic_id", p.integer("topic_id")).put("post_id", p.integer("post_id"))
                .put("pack_name", p.get("package")).put("app_name", p.get("app_name")).put("file_name", p.get("file_name"))
                .put("version_name", p.get("version_name")).put("version_code", p.integer("version_code"))
                .put("file_size", p.longValue("file_size")).put("min_sdk", p.integer("sdk")).put("flags", p.integer("flags"))
                .put("crc32", p.longValue("crc32")).put("signature", p.get("signature"))
                .put("downloads_count", file.optInt("downloads_count") + 1);
        if (device != null && !p.list("action").contains("no_save")) {
            device.getJSONArray("downloads").put(new JSONObject().put("file_id", fileId)
                    .put("download_date", p.has("download_date") ? p.longValue("download_date") : System.currentTimeMillis()));
        }
        return reply;
    }

    // moderators.php

    private JSONObject moderators(Params p, JSONObject device) throws JSONException {
        List<String> actions = p.list("action");
        String action = actions.isEmpty() ? "" : actions.get(0);
        JSONObject reply = ok(device);
        int topicId = p.integer("app_url");
        String packageName = p.get("package");
        String moderator = p.has("email") ? p.get("email") : p.get("username");
        int ext = Math.abs(p.integer("ext"));
        switch (action) {
            case "get":
                List<JSONObject> rows = new ArrayList<>();
                if (ext >= 1 && ext <= 3) {
                    boolean checked = p.integer("ext") < 0;
                    for (JSONObject complaint : complaints) {
                        JSONObject topic = topic(complaint.optInt("topic_id"));
                        if (topic != null && complaint.optInt("ext") == ext && (complaint.optInt("checked") == 1) == checked
                                && complaint.optInt("hidden") == p.integer("hidden") && topic.optInt("app_type") == p.integer("app_type")) {
                            rows.add(complaintRow(complaint, topic, device));
                        }
                    }
                    // The moderator's order: 0 the topic's update, 1 the complaint's arrival (newest first), 2 the name.
                    if (p.integer("sorting") == 1) {
                        Collections.reverse(rows);
                    } else {
                        rows = sorted(rows, p.integer("sorting") == 2 ? 0 : 1, device);
                    }
                } else if (ext == 4 || ext == 5) {
                    for (JSONObject topic : topics) {
                        if (topic.optInt(ext == 4 ? "hidden" : "not_found") == 1) {
                            rows.add(row(topic, null, device).put("mod_date_action", topic.optLong("mod_date_action"))
                                    .put("mod_email", topic.optString("mod_email")));
                        }
                    }
                    rows = p.integer("sorting") == 1 ? sortedByModDate(rows) : sorted(rows, 0, device);
                } else {
                    for (JSONObject link : apps) {
                        if (packageName != null ? link.optString("pack_name").equals(packageName) : link.optInt("topic_id") == topicId) {
                            JSONObject topic = topic(link.optInt("topic_id"));
                            if (topic != null) {
                                rows.add(row(topic, link, device).put("link_status", link.optInt("link_status"))
                                        .put("link_blocked", link.optInt("link_blocked")).put("app_ver", topic.optString("ver")));
                            }
                        }
                    }
                }
                return paged(reply, rows, p.integer("page"), "data");
            case "set":
                if (topic(topicId) == null) {
                    return error("Тема не найдена");
                }
                int kind = p.has("ext") ? ext : packageName != null ? 1 : 3;
                JSONObject complaint = null;
                for (JSONObject c : complaints) {
                    if (c.optInt("topic_id") == topicId && c.optString("pack_name").equals(packageName != null ? packageName : "")
                            && c.optInt("ext") == kind && c.optInt("checked") == 0) {
                        complaint = c;
                    }
                }
                if (complaint == null) {
                    complaint = new JSONObject().put("topic_id", topicId).put("pack_name", packageName != null ? packageName : "")
                            .put("ext", kind).put("complaints", 0).put("checked", 0).put("hidden", 0).put("task_status", 0)
                            .put("users", "").put("comment", "");
                    complaints.add(complaint);
                }
                String user = p.has("username") ? p.get("username") : p.has("email_hash") ? p.list("email_hash").get(0) : "";
                if (user.length() > 0 && Arrays.asList(complaint.optString("users").split(", ")).contains(user)) {
                    return reply.put("warning", new JSONArray().put(new JSONObject().put("warning", "Вы уже сообщали об этой привязке")));
                }
                complaint.put("complaints", complaint.optInt("complaints") + 1)
                        .put("comment", p.has("comment") ? p.get("comment") : complaint.optString("comment"))
                        .put("users", complaint.optString("users").length() > 0 ? complaint.optString("users") + ", " + user : user);
                return reply;
            case "checked":
            case "hidden":
            case "unhidden":
                if (!p.has("ext")) {
                    for (JSONObject link : apps) {
                        if (packageName != null ? link.optString("pack_name").equals(packageName) : link.optInt("topic_id") == topicId) {
                            link.put("link_status", 1);
                        }
                    }
                    return reply;
                }
                for (JSONObject c : complaints) {
                    if (c.optInt("ext") == ext && (topicId == 0 || c.optInt("topic_id") == topicId)
                            && (packageName == null || c.optString("pack_name").equals(packageName))) {
                        if (action.equals("checked")) {
                            c.put("checked", 1).put("moderator", moderator != null ? moderator : "");
                        } else {
                            c.put("hidden", action.equals("hidden") ? 1 : 0);
                        }
                    }
                }
                return reply;
            case "hide":
            case "show":
                JSONObject topic = topic(topicId);
                if (topic == null) {
                    return error("Тема не найдена");
                }
                topic.put("hidden", action.equals("hide") ? 1 : 0).put("mod_email", moderator != null ? moderator : "")
                        .put("mod_date_action", System.currentTimeMillis());
                if (action.equals("show")) {
                    topic.put("not_found", 0);
                }
                return reply;
            case "block":
            case "unblock":
                for (String entry : p.list("links")) {
                    String[] parts = entry.split(":");
                    JSONObject link = parts.length > 1 ? link(parts[1], parseInt(parts[0])) : null;
                    if (link != null) {
                        link.put("link_blocked", action.equals("block") ? 1 : 0).put("link_status", 1);
                    }
                }
                return reply;
            case "add":
            case "del":
                if (packageName == null || topic(topicId) == null) {
                    return error("Нет темы или пакета");
                }
                JSONObject link = link(packageName, topicId);
                if (link == null && action.equals("add")) {
                    link = setLink(topicId, packageName, true);
                }
                if (link != null) {
                    link.put("link_types", action.equals("add") ? link.optInt("link_types") | 64 : link.optInt("link_types") & ~64);
                }
                return reply;
            default:
                return error("Неизвестное действие");
        }
    }

    private JSONObject complaintRow(JSONObject complaint, JSONObject topic, JSONObject device) throws JSONException {
        JSONObject row = row(topic, link(complaint.optString("pack_name"), topic.optInt("topic_id")), device);
        for (String key : new String[]{"pack_name", "comment", "users", "complaints", "checked", "task_status", "app_ver", "file_ver"}) {
            row.put(key, complaint.opt(key));
        }
        JSONObject best = primaryLink(complaint.optString("pack_name"));
        row.put("app_name", topic.optString("name")).put("best_package_name", best != null ? best.optString("pack_name") : "")
                .put("moderator", complaint.optInt("checked") == 1 ? complaint.opt("moderator") : JSONObject.NULL);
        return row;
    }

    private List<JSONObject> sortedByModDate(List<JSONObject> rows) {
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("mod_date_action"), a.optLong("mod_date_action"));
            }
        });
        return rows;
    }

    private JSONObject setLink(int topicId, String packageName, boolean add) throws JSONException {
        JSONObject link = link(packageName, topicId);
        if (add && link == null && topicId > 0) {
            link = new JSONObject().put("pack_name", packageName).put("topic_id", topicId).put("link_types", 1)
                    .put("link_priority_u", 0).put("link_priority_d", 0).put("link_status", 0).put("link_blocked", 0);
            apps.add(link);
        } else if (!add && link != null) {
            apps.remove(link);
        }
        return link;
    }

    // devices.php, checkLicense.php

    private JSONObject devicesScript(Params p, JSONObject device) throws JSONException {
        if (device == null) {
            return error("Устройство не определено");
        }
        List<String> actions = p.list("action");
        String action = actions.isEmpty() ? "" : actions.get(0);
        JSONObject reply = ok(device);
        List<JSONObject> account = accountDevices(device);
        if (action.equals("getDevices")) {
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < account.size(); i++) {
                JSONObject d = account.get(i);
                rows.add(new JSONObject().put("_id", devices.indexOf(d) + 1).put("device_id", d.optString("device_id"))
                        .put("name", d.optString("name")).put("android_version", d.optString("android_version"))
                        .put("app_version", d.optString("app_version")).put("last_active", d.optLong("last_active"))
                        .put("install_apps", d.getJSONArray("installs").length())
                        .put("download_files", d.getJSONArray("downloads").length())
                        .put("fav_apps", d.getJSONArray("favorites").length())
                        .put("current_device", d == device ? 1 : 0).put("license_email", d.optString("license_email")));
            }
            return paged(reply, rows, p.integer("page"), "data");
        }
        List<JSONObject> targets = new ArrayList<>();
        for (String key : p.list("device_keys")) {
            JSONObject target = deviceById(new String(Base64.getMimeDecoder().decode(key.trim()), StandardCharsets.UTF_8));
            if (target != null && account.contains(target)) {
                targets.add(target);
            }
        }
        JSONArray removed = new JSONArray();
        JSONArray data = new JSONArray();
        for (JSONObject target : targets) {
            switch (action) {
                case "del":
                    if (target != device) {
                        devices.remove(target);
                        removed.put(target.optString("device_id"));
                    }
                    break;
                case "del_favs":
                    target.put("favorites", new JSONArray());
                    break;
                case "del_installs":
                    target.put("installs", new JSONArray());
                    break;
                case "del_downloads":
                    target.put("downloads", new JSONArray());
                    break;
                case "copy_favs":
                    JSONArray favorites = device.getJSONArray("favorites");
                    for (JSONObject favorite : objects(target.getJSONArray("favorites"))) {
                        boolean known = false;
                        for (JSONObject own : objects(favorites)) {
                            known |= own.optString("pack_name").equals(favorite.optString("pack_name"));
                        }
                        if (!known) {
                            favorites.put(new JSONObject(favorite.toString()));
                        }
                    }
                    data = new JSONArray().put(new JSONObject().put("device_id", device.optString("device_id"))
                            .put("favs", favorites.length()));
                    break;
                default:
                    return error("Неизвестное действие");
            }
        }
        if (action.equals("del")) {
            reply.put("removed", removed);
        }
        if (action.equals("copy_favs")) {
            reply.put("data", data);
        }
        return reply;
    }

    /**
     * Licences are only listed and unlinked here. A verify request gets a request code, but no
     * response key is ever right, so no answer says VALID.
     */
    private JSONObject checkLicense(Params p, JSONObject device) throws JSONException {
        List<String> actions = p.list("action");
        String action = actions.isEmpty() ? "" : actions.get(0);
        List<String> hashes = p.list("email_hash");
        String emailHash = hashes.isEmpty() ? null : hashes.get(hashes.size() - 1);
        List<JSONObject> owned = new ArrayList<>();
        for (JSONObject license : licenses) {
            if (license.optString("email_hash").equalsIgnoreCase(emailHash)
                    || emailHash == null && device != null && license.optString("email").equals(device.optString("license_email"))) {
                owned.add(license);
            }
        }
        JSONObject reply = ok(device);
        switch (action) {
            case "verify":
                if (owned.isEmpty()) {
                    return error("Лицензия для этого аккаунта не найдена");
                }
                return reply.put("data", new JSONObject().put("license_status", "CODE_SENT")
                        .put("request_code", Integer.toHexString(random.nextInt() | 0x10000000))
                        .put("request_date", System.currentTimeMillis() / 1000L).put("request_timeout", 300));
            case "register":
                return error("Неверный код подтверждения");
            case "get":
                JSONArray list = new JSONArray();
                for (JSONObject license : owned) {
                    int active = 0;
                    for (JSONObject d : devices) {
                        active += d.optString("license_email").equals(license.optString("email")) ? 1 : 0;
                    }
                    list.put(new JSONObject().put("license_id", license.optInt("license_id")).put("email", license.optString("email"))
                            .put("date_buys", license.optLong("date_buys")).put("no_buys", license.optLong("no_buys"))
                            .put("all_devices", license.optInt("all_devices")).put("active_devices", active)
                            .put("history", license.optString("history")));
                }
                return reply.put("data", new JSONObject().put("license_status", owned.isEmpty() ? "NOT_FOUND" : "NOT_VERIFIED")
                        .put("licenses", list));
            case "unregister":
                JSONObject target = p.has("device_key") ? deviceById(p.get("device_key")) : device;
                if (target == null) {
                    return error("Устройство не найдено");
                }
                target.put("license_email", "");
                return reply.put("data", new JSONObject().put("license_status", "UNREGISTERED"));
            default:
                return error("Неизвестное действие");
        }
    }

    // data

    /**
     * The device named by the request's device_info (the same info gives the same id), registered
     * on its first call. Requests without device_info have no device.
     */
    private JSONObject callingDevice(Params p) throws JSONException {
        String info = p.get("device_info");
        if (info == null || info.length() == 0) {
            return null;
        }
        String id = UUID.nameUUIDFromBytes(info.getBytes(StandardCharsets.UTF_8)).toString();
        JSONObject device = deviceById(id);
        if (device == null) {
            JSONObject json;
            try {
                json = new JSONObject(info);
            } catch (JSONException e) {
                json = new JSONObject();
            }
            device = new JSONObject().put("device_id", id)
                    .put("name", (json.optString("manufacturer") + " " + json.optString("model")).trim())
                    .put("android_version", json.optString("release")).put("email_hash", "").put("license_email", "")
                    .put("favorites", new JSONArray()).put("installs", new JSONArray()).put("downloads", new JSONArray());
            devices.add(device);
        }
        device.put("last_active", System.currentTimeMillis());
        if (p.has("app_ver")) {
            device.put("app_version", p.get("app_ver"));
        }
        if (p.has("email_hash")) {
            device.put("email_hash", p.list("email_hash").get(0));
        }
        return device;
    }

    private List<JSONObject> accountDevices(JSONObject device) {
        List<JSONObject> result = new ArrayList<>();
        if (device != null) {
            String emailHash = device.optString("email_hash");
            for (JSONObject d : devices) {
                if (d == device || emailHash.length() > 0 && emailHash.equalsIgnoreCase(d.optString("email_hash"))) {
                    result.add(d);
                }
            }
        }
        return result;
    }

    private JSONObject owned(JSONObject row, JSONObject owner) throws JSONException {
        return row.put("device_key", owner.optString("device_id")).put("device_name", owner.optString("name"))
                .put("email_hash", owner.optString("email_hash"));
    }

    private JSONObject deviceById(String id) {
        for (JSONObject device : devices) {
            if (device.optString("device_id").equals(id)) {
                return device;
            }
        }
        return null;
    }

    private JSONObject topic(int topicId) {
        for (JSONObject topic : topics) {
            if (topic.optInt("topic_id") == topicId) {
                return topic;
            }
        }
        return null;
    }

    private boolean visible(JSONObject topic) {
        return topic != null && topic.optInt("hidden") == 0;
    }

    private JSONObject file(int fileId) {
        for (JSONObject file : files) {
            if (file.optInt("file_id") == fileId) {
                return file;
            }
        }
        return null;
    }

    private JSONObject link(String packageName, int topicId) {
        for (JSONObject link : apps) {
            if (link.optInt("topic_id") == topicId && link.optString("pack_name").equals(packageName)) {
                return link;
            }
        }
        return null;
    }

    /**
     * The package's best link: unblocked first, then by link type bits, in data order.
     */
    private JSONObject primaryLink(String packageName) {
        JSONObject best = null;
        for (JSONObject link : apps) {
            if (link.optString("pack_name").equals(packageName) && (best == null
                    || best.optInt("link_blocked") > link.optInt("link_blocked")
                    || best.optInt("link_blocked") == link.optInt("link_blocked") && (link.optInt("link_types") & 64) > (best.optInt("link_types") & 64))) {
                best = link;
            }
        }
        return best;
    }

    /**
     * A topic as the app's items read it, with the link's package fields (the topic's first link
     * when none is given) and counts from the devices' histories.
     */
    private JSONObject row(JSONObject topic, JSONObject link, JSONObject device) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : TOPIC_FIELDS) {
            if (topic.has(key)) {
                row.put(key, topic.get(key));
            }
        }
        int topicId = topic.optInt("topic_id");
        if (topic.has("icon")) {
            row.put("icon", topic.optString("icon").replace("{app_port}", String.valueOf(getPort())));
        }
        row.put("date_upd", topic.optLong("date_upd")).put("date_check", topic.optLong("date_check"));
        String groupName = "";
        for (JSONObject group : groups) {
            if (group.optInt("id") == topic.optInt("group_id")) {
                groupName = group.optString("name");
            }
        }
        // The app reads a topic's kind (0 apps, 1 games, 2 emulators) as "type".
        row.put("group_name", groupName).put("type", topic.optInt("app_type"));
        boolean blocked = false;
        for (JSONObject l : apps) {
            if (l.optInt("topic_id") == topicId) {
                blocked |= l.optInt("link_blocked") == 1;
                if (link == null) {
                    link = l;
                }
            }
        }
        row.put("links_blocked", blocked ? 1 : 0).put("pack_name", link != null ? link.optString("pack_name") : "");
        if (link != null) {
            if (iconVersion(link.optString("pack_name")) > 0) {
                row.put("icon_ver", iconVersion(link.optString("pack_name")));
            }
            // The package's best link (AppInfo2 offers to unlink a topic that isn't it).
            JSONObject best = primaryLink(link.optString("pack_name"));
            row.put("best_link", best.optInt("topic_id")).put("best_link_types", best.optInt("link_types"));
            for (String key : new String[]{"link_types", "link_priority_u", "link_priority_d", "play_store_data", "play_store_update"}) {
                if (link.has(key)) {
                    row.put(key, link.get(key));
                }
            }
        }
        int installed = 0, removed = 0, downloaded = 0, complaintCount = 0;
        boolean favorite = false;
        for (JSONObject d : devices) {
            for (JSONObject install : objects(d.optJSONArray("installs"))) {
                if (install.optInt("topic_id") == topicId) {
                    installed += install.optInt("installed");
                    removed += 1 - install.optInt("installed");
                }
            }
            for (JSONObject download : objects(d.optJSONArray("downloads"))) {
                JSONObject file = file(download.optInt("file_id"));
                downloaded += file != null && file.optInt("topic_id") == topicId ? 1 : 0;
            }
        }
        if (device != null) {
            for (JSONObject f : objects(device.optJSONArray("favorites"))) {
                favorite |= f.optInt("topic_id") == topicId;
            }
        }
        for (JSONObject c : complaints) {
            complaintCount += c.optInt("topic_id") == topicId && c.optInt("checked") == 0 ? c.optInt("complaints") : 0;
        }
        return row.put("installed", installed).put("removed", removed).put("downloaded", downloaded)
                .put("complaints", complaintCount).put("is_favorite", favorite ? 1 : 0)
                .put("new_app", topic.optLong("date_check") > 0 ? 0 : 1);
    }

    /** The version of the icon held under that name: the uploaded version_code, 1 for a data file, 0 for none. */
    private int iconVersion(String name) {
        return iconVersions.containsKey(name) ? iconVersions.get(name) : new File(iconDir, name + ".png").isFile() ? 1 : 0;
    }

    private List<JSONObject> slice(List<JSONObject> rows, int page) {
        int from = Math.min(Math.max(page, 0) * limitRows, rows.size());
        return rows.subList(from, Math.min(from + limitRows, rows.size()));
    }

    private JSONObject paged(JSONObject reply, List<JSONObject> rows, int page, String key) throws JSONException {
        reply.put(key, new JSONArray(slice(rows, page)));
        reply.getJSONObject("meta").put("found_rows", rows.size()).put("page", Math.max(page, 0)).put("limit_rows", limitRows);
        return reply;
    }

    private JSONObject ok(JSONObject device) throws JSONException {
        JSONObject meta = new JSONObject().put("licensed", false).put("moderator", false);
        if (device != null) {
            meta.put("uuid", device.optString("device_id"));
        }
        return new JSONObject().put("status", "ok").put("meta", meta);
    }

    private JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error")
                    .put("errors", new JSONArray().put(new JSONObject().put("error", String.valueOf(message))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // parsing helpers

    private static class Params {
        private final Map<String, String> map;

        Params(Map<String, String> map) {
            this.map = map;
        }

        boolean has(String key) {
            return map.containsKey(key);
        }

        String get(String key) {
            return map.get(key);
        }

        int integer(String key) {
            return parseInt(map.get(key));
        }

        long longValue(String key) {
            return parseLong(map.get(key));
        }

        /**
         * The values of a key sent several times (joined with "|"), without empty ones.
         */
        List<String> list(String key) {
            List<String> result = new ArrayList<>();
            if (map.containsKey(key)) {
                for (String value : map.get(key).split("\\|")) {
                    if (value.trim().length() > 0) {
                        result.add(value.trim());
                    }
                }
            }
            return result;
        }
    }

    private static int parseInt(String value) {
        return (int) parseLong(value);
    }

    private static long parseLong(String value) {
        try {
            return value != null ? Long.parseLong(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void put(Map<String, String> params, String key, String value) {
        params.put(key, params.containsKey(key) ? params.get(key) + "|" + value : value);
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
                put(params, key, eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "");
            } catch (IOException | IllegalArgumentException e) {
                // a pair that can't be decoded is left out
            }
        }
    }

    /**
     * The first file part of a multipart body; its file name goes to params under the part name.
     */
    private static byte[] readUpload(byte[] body, String boundary, Map<String, String> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n", header);
        int end = text.indexOf("\r\n--" + boundary, start);
        if (header < 0 || start < 0 || end < 0) {
            return null;
        }
        String disposition = text.substring(text.lastIndexOf("Content-Disposition", header), start);
        String name = disposition.replaceAll("(?s).*name=\"([^\"]*)\";.*", "$1");
        put(params, name, disposition.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
        byte[] data = new byte[end - start - 4];
        System.arraycopy(body, start + 4, data, 0, data.length);
        return data;
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static List<JSONObject> readList(File dir, String name) throws IOException, JSONException {
        return new ArrayList<>(objects(new JSONArray(read(dir, name))));
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                result.add(object);
            }
        }
        return result;
    }
}
