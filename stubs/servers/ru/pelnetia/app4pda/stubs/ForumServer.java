/*
 * Stand-in for the 4pda forum, for tests: a small forum on 127.0.0.1 (a plain HTTP/1.1 server
 * over a ServerSocket, one request a connection, header names sent as the forum writes them) that
 * serves, from a data folder, what HttpHelper, DownloadService and the image loaders fetch from
 * the forum. The page layout is its own; the app finds every URL and pattern through the parse
 * rules in <data>/rules.json ("{base}" stands for getBaseUrl()), which the app-server stand-in
 * hands on. Served, all in windows-1251 as the forum does:
 * - index.php?showtopic=T: the topic page, every post in one block ending with "<!-- /post -->";
 *   &view=findpost&p=P the same page for one of its posts; &view=getnewpost a redirect to the
 *   findpost address of the newest post. "[attachment=ID]" in a post becomes a link to the file
 *   with its size and CRC32, or a screenshot link for a picture. A topic marked members_only
 *   answers 404 to a guest.
 * - index.php?act=attach&code=showtopic&tid=T: the topic's attachments, one table row each.
 * - dl/post/ID/NAME: the attached file, with Range requests (206, or 416 past the end).
 * - index.php?act=login: the login form with a captcha bound to a guest session cookie; a POST
 *   with the login fields checks captcha, name and password and sets member_id and pass_hash.
 * - index.php?act=fav: the favourites of the member whose cookie is sent, 404 without a session.
 * - index.php?showuser=U: the user page with its avatar (uploads/av-U.png).
 * Data folder: users.json ([{id, name, password, avatar_color, favourites[]}]),
 * topics/T.json ({title, members_only, posts[{id, author, date}], attachments[{id, post, name,
 * date, file | color, title}]}), posts/P.html (post bodies), files/ (attached data files).
 * Pictures (captcha, avatars, screenshots given by colour) are PNGs drawn here in memory.
 */
package ru.pelnetia.app4pda.stubs;

import com.sun.net.httpserver.Headers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Runs a small HTTP server in one class: a daemon thread accepts sockets, and each connection goes
 * to a pooled daemon thread. That thread builds an Exchange from the request, then dispatch
 * records it as a Request and routes it by path and query to a handler. Each handler rereads the
 * data folder and answers through send, and a failure before the head went out becomes a 500 page.
 * Login state (sessions, captchas, lastCaptchaSig) is shared across those threads through
 * concurrent maps and a volatile field.
 */
public class ForumServer {
    private static final Charset PAGE_CHARSET = Charset.forName("windows-1251");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String INDEX = "/forum/index.php";
    private static final String DOWNLOAD = "/forum/dl/post/";
    private static final long CAPTCHA_LIFETIME_MS = 10 * 60 * 1000;
    private static final Pattern ATTACHMENT_TAG = Pattern.compile("\\[attachment=(\\d+)\\]");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /**
     * Seven-segment masks (segments a..g from the high bit) for the captcha digits.
     */
    private static final int[] DIGIT_SEGMENTS = {0x7E, 0x30, 0x6D, 0x79, 0x33, 0x5B, 0x5F, 0x70, 0x7F, 0x7B};

    /**
     * One request as the server received it.
     */
    public static final class Request {
        public final String method;
        public final String path;
        /** The raw query string, or null. */
        public final String query;
        public final Map<String, List<String>> headers;
        /** The body as bytes read one to one into chars (forms arrive percent-encoded). */
        public final String body;

        Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /**
         * The header's values joined with "; ", or null when it was not sent. Names are matched
         * without regard to case.
         */
        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    StringBuilder value = new StringBuilder();
                    for (String s : entry.getValue()) {
                        value.append(value.length() > 0 ? "; " : "").append(s);
                    }
                    return value.toString();
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    /**
     * One request read off its connection, and the response written back over it. Header names
     * go out with each word capitalised ("Set-Cookie"), as the forum sends them.
     */
    private static final class Exchange {
        private final Socket socket;
        private final String method;
        private final URI uri;
        private final Headers requestHeaders = new Headers();
        private final byte[] body;
        private final Headers responseHeaders = new Headers();
        boolean sent;

        /**
         * The request body is read only by its Content-Length, and a body sent with chunked
         * transfer encoding is not decoded; com.sun.net.httpserver decodes chunked request bodies.
         * Only this one request is read, so there is no keep-alive as that server has.
         */
        Exchange(Socket socket) throws IOException {
            this.socket = socket;
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            method = requestLine[0];
            uri = URI.create(requestLine[1]);
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                requestHeaders.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            String length = requestHeaders.getFirst("Content-Length");
            body = new byte[length != null ? Integer.parseInt(length) : 0];
            new DataInputStream(in).readFully(body);
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toString("ISO-8859-1");
        }

        String getRequestMethod() {
            return method;
        }

        URI getRequestURI() {
            return uri;
        }

        Headers getRequestHeaders() {
            return requestHeaders;
        }

        InputStream getRequestBody() {
            return new ByteArrayInputStream(body);
        }

        Headers getResponseHeaders() {
            return responseHeaders;
        }

        /**
         * The status line and headers; a negative length means no body.
         */
        void sendResponseHeaders(int status, long length) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                StringBuilder name = new StringBuilder(entry.getKey());
                // Headers (com.sun.net.httpserver) stores a name with only its first letter upper
                // case, so "Set-Cookie" is held as "Set-cookie", and the library's own server
                // sends it that way. This loop also upper-cases each letter after a dash, so
                // "Set-cookie" goes out as "Set-Cookie".
                for (int i = 0; i < name.length(); i++) {
                    if (i == 0 || name.charAt(i - 1) == '-') {
                        name.setCharAt(i, Character.toUpperCase(name.charAt(i)));
                    }
                }
                for (String value : entry.getValue()) {
                    head.append(name).append(": ").append(value).append("\r\n");
                }
            }
            head.append("Content-Length: ").append(Math.max(length, 0)).append("\r\nConnection: close\r\n\r\n");
            socket.getOutputStream().write(head.toString().getBytes("ISO-8859-1"));
            sent = true;
        }

        /**
         * Returns the socket's own stream, unlike HttpExchange, whose stream enforces the declared
         * length. Nothing here checks the bytes written against Content-Length, and closing this
         * stream closes the socket.
         */
        OutputStream getResponseBody() throws IOException {
            return socket.getOutputStream();
        }

        private static String reason(int status) {
            switch (status) {
                case 200:
                    return "OK";
                case 206:
                    return "Partial Content";
                case 302:
                    return "Found";
                case 404:
                    return "Not Found";
                case 416:
                    return "Range Not Satisfiable";
                default:
                    return "Internal Server Error";
            }
        }
    }

    private static final class Captcha {
        final String code;
        final long time;
        final String session;
        final long issued = System.currentTimeMillis();

        Captcha(String code, long time, String session) {
            this.code = code;
            this.time = time;
            this.session = session;
        }
    }

    private final File dataDir;
    private final ServerSocket server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    /** pass_hash cookie value -> member id. */
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** captcha-sig -> captcha issued with the login form. */
    private final Map<String, Captcha> captchas = new ConcurrentHashMap<>();
    private volatile String lastCaptchaSig;

    private ForumServer(File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ForumServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        baseUrl = "http://127.0.0.1:" + server.getLocalPort();
    }

    /**
     * Starts a forum on a free port of 127.0.0.1 over the given data folder. The folder is read
     * on every request, so files changed there show at once.
     */
    public static ForumServer start(File dataDir) throws IOException {
        final ForumServer forum = new ForumServer(dataDir);
        forum.executor.execute(new Runnable() {
            @Override
            public void run() {
                forum.accept();
            }
        });
        return forum;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * "http://127.0.0.1:<port>", the value of {base} in the rules.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        executor.shutdownNow();
    }

    private void accept() {
        while (!server.isClosed()) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Exchange exchange = null;
                    try {
                        exchange = new Exchange(socket);
                        dispatch(exchange);
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            if (exchange != null && !exchange.sent) {
                                sendHtml(exchange, 500, page("Ошибка", "<div class=\"errors\">" + escape(String.valueOf(e)) + "</div>"));
                            }
                        } catch (IOException ignored) {
                        }
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            });
        }
    }

    /**
     * The requests received so far, oldest first.
     */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        requests.clear();
    }

    /**
     * The parse rules of rules.json with {base} replaced by this server's address, in file order.
     */
    public Map<String, String> getParseRules() throws IOException {
        Map<String, String> rules = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(readText(new File(dataDir, "rules.json")));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                rules.put(key, json.getString(key).replace("{base}", baseUrl));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return rules;
    }

    /**
     * What a person reads off a captcha picture: the code of the captcha with this image URL or
     * captcha-sig, or null when none such is open.
     */
    public String readCaptcha(String urlOrSig) {
        if (urlOrSig == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("[?&]sig=([0-9a-f]+)").matcher(urlOrSig);
        Captcha captcha = captchas.get(matcher.find() ? matcher.group(1) : urlOrSig);
        return captcha != null ? captcha.code : null;
    }

    /**
     * The image URL of the captcha issued last, or null before any login form was served.
     */
    public String getLastCaptchaUrl() {
        String sig = lastCaptchaSig;
        return sig != null ? captchaUrl(sig) : null;
    }

    // dispatch

    private void dispatch(Exchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] bodyBytes = readAll(exchange.getRequestBody());
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            headers.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        requests.add(new Request(method, path, query, Collections.unmodifiableMap(headers), new String(bodyBytes, "ISO-8859-1")));

        Map<String, String> params = parseForm(query, UTF8);
        Map<String, String> cookies = parseCookies(exchange.getRequestHeaders());
        Integer member = memberOf(cookies);

        if (path.equals(INDEX)) {
            if (params.containsKey("showtopic")) {
                showTopic(exchange, params, member);
            } else if ("attach".equals(params.get("act"))) {
                showAttachments(exchange, params, member);
            } else if ("login".equals(params.get("act"))) {
                Map<String, String> form = parseForm(new String(bodyBytes, "ISO-8859-1"), PAGE_CHARSET);
                if (form.containsKey("login")) {
                    login(exchange, form, cookies);
                } else {
                    sendLoginForm(exchange, cookies, null, "");
                }
            } else if ("fav".equals(params.get("act"))) {
                showFavourites(exchange, member);
            } else if (params.containsKey("showuser")) {
                showUser(exchange, parseId(params.get("showuser")));
            } else {
                sendHtml(exchange, 404, page("Ошибка", "<div class=\"errors\">Страница не найдена</div>"));
            }
        } else if (path.startsWith(DOWNLOAD)) {
            download(exchange, path.substring(DOWNLOAD.length()), member);
        } else if (path.equals("/forum/captcha.png")) {
            Captcha captcha = captchas.get(String.valueOf(params.get("sig")));
            if (captcha != null) {
                send(exchange, 200, "image/png", captchaPng(captcha.code), null);
            } else {
                sendHtml(exchange, 404, page("Ошибка", "<div class=\"errors\">Код устарел</div>"));
            }
        } else if (path.matches("/forum/uploads/av-\\d+\\.png")) {
            JSONObject user = findUser(parseId(path.replaceAll("\\D", "")));
            if (user != null) {
                send(exchange, 200, "image/png", solidPng(64, 64, parseColor(user.optString("avatar_color"), 0x607D8B)), null);
            } else {
                sendHtml(exchange, 404, page("Ошибка", "<div class=\"errors\">Нет такого изображения</div>"));
            }
        } else {
            sendHtml(exchange, 404, page("Ошибка", "<div class=\"errors\">Страница не найдена</div>"));
        }
    }

    // topics and posts

    private void showTopic(Exchange exchange, Map<String, String> params, Integer member) throws IOException, JSONException {
        int topicId = parseId(params.get("showtopic"));
        JSONObject topic = readTopic(topicId);
        if (topic == null || (topic.optBoolean("members_only") && member == null)) {
            sendHtml(exchange, 404, page("Ошибка", "<div class=\"errors\">Тема не найдена или доступна только участникам</div>"));
            return;
        }
        JSONArray posts = topic.getJSONArray("posts");
        String view = params.get("view");
        if ("getnewpost".equals(view)) {
            int newest = posts.getJSONObject(posts.length() - 1).getInt("id");
            Headers headers = new Headers();
            headers.add("Location", findPostUrl(topicId, newest));
            send(exchange, 302, "text/html; charset=windows-1251", new byte[0], headers);
            return;
        }
        if ("findpost".equals(view) && postIndex(posts, parseId(params.get("p"))) < 0) {
            sendHtml(exchange, 404, page("Ошибка", "<div class=\"errors\">Сообщение не найдено</div>"));
            return;
        }
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"topic-title\">").append(escape(topic.getString("title"))).append("</div>\n");
        html.append(userBar(member)).append("\n");
        for (int i = 0; i < posts.length(); i++) {
            appendPost(html, topicId, topic, posts.getJSONObject(i), member);
        }
        sendHtml(exchange, 200, page(topic.getString("title"), html.toString()));
    }

    private void appendPost(StringBuilder html, int topicId, JSONObject topic, JSONObject post, Integer member) throws IOException, JSONException {
        int postId = post.getInt("id");
        JSONObject author = findUser(post.optInt("author"));
        html.append("<div class=\"post\" data-post=\"").append(postId).append("\">\n");
        html.append("<div class=\"post-head\"><a class=\"author\" href=\"").append(baseUrl).append(INDEX).append("?showuser=")
                .append(post.optInt("author")).append("\">").append(escape(author != null ? author.getString("name") : "Гость"))
                .append("</a> <span class=\"post-date\">").append(escape(post.getString("date"))).append("</span> <a class=\"post-link\" href=\"")
                .append(findPostUrl(topicId, postId)).append("\">#").append(postId).append("</a></div>\n");
        html.append("<div class=\"post-body\">\n");
        html.append(expandAttachments(readText(dataFile("posts/" + postId + ".html")).replace("{base}", baseUrl).trim(), topic));
        html.append("\n</div>\n");
        if (member != null) {
            html.append("<div class=\"post-foot\"><a class=\"reply\" href=\"").append(baseUrl).append(INDEX)
                    .append("?act=post&code=reply&t=").append(topicId).append("&p=").append(postId).append("\">Ответить</a></div>\n");
        } else {
            html.append("<div class=\"post-foot\"><a class=\"guest-reply\" href=\"").append(baseUrl).append(INDEX)
                    .append("?act=login\">Войдите, чтобы ответить</a></div>\n");
        }
        html.append("</div><!-- /post -->\n");
    }

    /**
     * "[attachment=ID]" becomes a screenshot link for a picture and a file link with size and
     * CRC32 for any other file; an id the topic doesn't hold stays as it is.
     */
    private String expandAttachments(String body, JSONObject topic) throws IOException, JSONException {
        Matcher matcher = ATTACHMENT_TAG.matcher(body);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            JSONObject attachment = findAttachment(topic, parseId(matcher.group(1)));
            String link = matcher.group();
            if (attachment != null) {
                String url = attachmentUrl(attachment);
                String name = escape(attachment.getString("name"));
                if (isPicture(attachment)) {
                    link = "<a class=\"scr\" title=\"" + escape(attachment.optString("title", attachment.getString("name")))
                            + "\" href=\"" + url + "\"><img src=\"" + url + "\" alt=\"" + name + "\"></a>";
                } else {
                    byte[] data = attachmentData(attachment);
                    link = "<a class=\"attach\" href=\"" + url + "\">" + name + "</a> (<span class=\"size\">"
                            + formatSize(data != null ? data.length : 0) + "</span>, CRC32: <span class=\"crc\">"
                            + String.format("%08X", crc32(data)) + "</span>)";
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(link));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private void showAttachments(Exchange exchange, Map<String, String> params, Integer member) throws IOException, JSONException {
        int topicId = parseId(params.get("tid"));
        JSONObject topic = readTopic(topicId);
        if (!"showtopic".equals(params.get("code")) || topic == null || (topic.optBoolean("members_only") && member == null)) {
            sendHtml(exchange, 404, page("Ошибка", "<div class=\"errors\">Тема не найдена или доступна только участникам</div>"));
            return;
        }
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"topic-title\">Прикреплённые файлы: ").append(escape(topic.getString("title"))).append("</div>\n");
        html.append("<table class=\"attachments\">\n");
        html.append("<tr><th>Файл</th><th>Дата</th><th>Размер</th><th>Сообщение</th></tr>\n");
        JSONArray attachments = topic.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            byte[] data = attachmentData(attachment);
            int postId = attachment.getInt("post");
            html.append("<tr><td class=\"att-name\"><a href=\"").append(attachmentUrl(attachment)).append("\">")
                    .append(escape(attachment.getString("name"))).append("</a></td><td class=\"att-date\">")
                    .append(escape(attachment.getString("date"))).append("</td><td class=\"att-size\">")
                    .append(formatSize(data != null ? data.length : 0)).append("</td><td class=\"att-post\"><a href=\"")
                    .append(findPostUrl(topicId, postId)).append("\">#").append(postId).append("</a></td></tr>\n");
        }
        html.append("</table>\n");
        sendHtml(exchange, 200, page(topic.getString("title"), html.toString()));
    }

    private void download(Exchange exchange, String rest, Integer member) throws IOException, JSONException {
        int attachmentId = parseId(rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest);
        JSONObject topic = null;
        JSONObject attachment = null;
        File[] topicFiles = dataFile("topics").listFiles();
        for (int i = 0; topicFiles != null && i < topicFiles.length && attachment == null; i++) {
            if (topicFiles[i].getName().matches("\\d+\\.json")) {
                topic = readTopic(parseId(topicFiles[i].getName().replace(".json", "")));
                attachment = topic != null ? findAttachment(topic, attachmentId) : null;
            }
        }
        byte[] data = attachment != null && (!topic.optBoolean("members_only") || member != null) ? attachmentData(attachment) : null;
        if (data == null) {
            sendHtml(exchange, 404, page("Ошибка", "<div class=\"errors\">Файл не найден</div>"));
            return;
        }
        String name = attachment.getString("name");
        Headers headers = new Headers();
        headers.add("Accept-Ranges", "bytes");
        headers.add("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
        String contentType = isPicture(attachment) ? "image/png" : name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range != null ? RANGE.matcher(range.trim()) : null;
        if (matcher != null && matcher.matches()) {
            long start = Long.parseLong(matcher.group(1));
            long end = matcher.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(matcher.group(2)), data.length - 1);
            if (start >= data.length || start > end) {
                headers.add("Content-Range", "bytes */" + data.length);
                send(exchange, 416, "text/plain", new byte[0], headers);
                return;
            }
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(data, (int) start, part, 0, part.length);
            headers.add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            send(exchange, 206, contentType, part, headers);
        } else {
            send(exchange, 200, contentType, data, headers);
        }
    }

    // login, favourites, users

    private void sendLoginForm(Exchange exchange, Map<String, String> cookies, String error, String login) throws IOException {
        Headers headers = new Headers();
        String session = cookies.get("session_id");
        if (session == null || session.isEmpty()) {
            session = randomHex(8);
            headers.add("Set-Cookie", "session_id=" + session + "; path=/");
        }
        String code = String.valueOf(1000 + random.nextInt(9000));
        long time = System.currentTimeMillis() / 1000;
        String sig = randomHex(16);
        dropOldCaptchas();
        captchas.put(sig, new Captcha(code, time, session));
        lastCaptchaSig = sig;

        StringBuilder html = new StringBuilder();
        if (error != null) {
            html.append("<div class=\"errors\">").append(escape(error)).append("</div>\n");
        }
        html.append("<form action=\"").append(baseUrl).append(INDEX).append("?act=login\" method=\"post\">\n");
        html.append("<input type=\"hidden\" name=\"return\" value=\"").append(baseUrl).append(INDEX).append("?act=idx\">\n");
        html.append("Имя: <input type=\"text\" name=\"login\" value=\"").append(escape(login)).append("\"><br>\n");
        html.append("Пароль: <input type=\"password\" name=\"password\"><br>\n");
        html.append("<input type=\"checkbox\" name=\"hidden\" value=\"1\"> Скрытый вход<br>\n");
        html.append("<div class=\"captcha\"><img src=\"").append(captchaUrl(sig)).append("\" alt=\"captcha\">")
                .append("<input type=\"hidden\" name=\"captcha-time\" value=\"").append(time).append("\">")
                .append("<input type=\"hidden\" name=\"captcha-sig\" value=\"").append(sig).append("\">")
                .append(" Код с картинки: <input type=\"text\" name=\"captcha\"></div>\n");
        html.append("<input type=\"submit\" value=\"Войти\">\n</form>\n");
        send(exchange, 200, "text/html; charset=windows-1251", page("Вход", html.toString()).getBytes(PAGE_CHARSET), headers);
    }

    /**
     * The captcha is good once: it must have been issued to the guest session whose cookie comes
     * back, with the same time, within its lifetime, and be answered right.
     */
    private void login(Exchange exchange, Map<String, String> form, Map<String, String> cookies) throws IOException, JSONException {
        String login = form.get("login");
        Captcha captcha = captchas.remove(String.valueOf(form.get("captcha-sig")));
        boolean captchaOk = captcha != null
                && String.valueOf(captcha.time).equals(form.get("captcha-time"))
                && captcha.session.equals(cookies.get("session_id"))
                && System.currentTimeMillis() - captcha.issued < CAPTCHA_LIFETIME_MS
                && captcha.code.equals(String.valueOf(form.get("captcha")).trim());
        if (!captchaOk) {
            sendLoginForm(exchange, cookies, "Неверно введён код с картинки", login);
            return;
        }
        JSONObject user = null;
        JSONArray users = readUsers();
        for (int i = 0; i < users.length(); i++) {
            JSONObject candidate = users.getJSONObject(i);
            if (candidate.getString("name").equalsIgnoreCase(login.trim())) {
                user = candidate;
            }
        }
        if (user == null || !user.getString("password").equals(form.get("password"))) {
            sendLoginForm(exchange, cookies, "Неверное имя пользователя или пароль", login);
            return;
        }
        int memberId = user.getInt("id");
        String passHash = randomHex(16);
        sessions.put(passHash, memberId);
        SimpleDateFormat format = new SimpleDateFormat("EEE, d-MMM-yy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expires = format.format(new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000));
        Headers headers = new Headers();
        headers.add("Set-Cookie", "member_id=" + memberId + "; expires=" + expires + "; path=/");
        headers.add("Set-Cookie", "pass_hash=" + passHash + "; expires=" + expires + "; path=/");
        String html = userBar(memberId) + "\n<div class=\"message\">Спасибо, " + escape(user.getString("name")) + ", вы вошли на форум</div>\n";
        send(exchange, 200, "text/html; charset=windows-1251", page("Вход", html).getBytes(PAGE_CHARSET), headers);
    }

    private void showFavourites(Exchange exchange, Integer member) throws IOException, JSONException {
        JSONObject user = member != null ? findUser(member) : null;
        if (user == null) {
            sendHtml(exchange, 404, page("Избранное", "<div class=\"errors\">Для просмотра избранного войдите на форум</div>"));
            return;
        }
        StringBuilder html = new StringBuilder(userBar(member)).append("\n<ul class=\"favourites\">\n");
        JSONArray favourites = user.optJSONArray("favourites");
        for (int i = 0; favourites != null && i < favourites.length(); i++) {
            JSONObject topic = readTopic(favourites.getInt(i));
            if (topic != null) {
                html.append("<li><a href=\"").append(baseUrl).append(INDEX).append("?showtopic=").append(favourites.getInt(i))
                        .append("\">").append(escape(topic.getString("title"))).append("</a></li>\n");
            }
        }
        html.append("</ul>\n");
        sendHtml(exchange, 200, page("Избранное", html.toString()));
    }

    private void showUser(Exchange exchange, int userId) throws IOException, JSONException {
        JSONObject user = findUser(userId);
        if (user == null) {
            sendHtml(exchange, 404, page("Ошибка", "<div class=\"errors\">Пользователь не найден</div>"));
            return;
        }
        String html = "<div class=\"user-name\">" + escape(user.getString("name")) + "</div>\n"
                + "<div class=\"user-avatar\"><img src=\"" + baseUrl + "/forum/uploads/av-" + userId + ".png\" alt=\"\"></div>\n";
        sendHtml(exchange, 200, page(user.getString("name"), html));
    }

    private String userBar(Integer member) throws IOException, JSONException {
        JSONObject user = member != null ? findUser(member) : null;
        if (user == null) {
            return "<div class=\"user-bar\">Гость | <a href=\"" + baseUrl + INDEX + "?act=login\">Вход</a></div>";
        }
        return "<div class=\"user-bar\">" + escape(user.getString("name")) + " | <a href=\"" + baseUrl + INDEX + "?act=fav\">Избранное</a></div>";
    }

    private Integer memberOf(Map<String, String> cookies) {
        String passHash = cookies.get("pass_hash");
        Integer member = passHash != null ? sessions.get(passHash) : null;
        return member != null && String.valueOf(member).equals(cookies.get("member_id")) ? member : null;
    }

    private void dropOldCaptchas() {
        Iterator<Captcha> iterator = captchas.values().iterator();
        while (iterator.hasNext()) {
            if (System.currentTimeMillis() - iterator.next().issued >= CAPTCHA_LIFETIME_MS) {
                iterator.remove();
            }
        }
    }

    private String captchaUrl(String sig) {
        return baseUrl + "/forum/captcha.png?sig=" + sig;
    }

    // data folder

    private File dataFile(String relative) throws IOException {
        File file = new File(dataDir, relative).getCanonicalFile();
        if (!file.getPath().startsWith(dataDir.getPath() + File.separator)) {
            throw new IOException("Outside the data folder: " + relative);
        }
        return file;
    }

    private JSONObject readTopic(int topicId) throws IOException, JSONException {
        File file = dataFile("topics/" + topicId + ".json");
        return topicId > 0 && file.isFile() ? new JSONObject(readText(file)) : null;
    }

    private JSONArray readUsers() throws IOException, JSONException {
        File file = dataFile("users.json");
        return file.isFile() ? new JSONArray(readText(file)) : new JSONArray();
    }

    private JSONObject findUser(int userId) throws IOException, JSONException {
        JSONArray users = readUsers();
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("id") == userId) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject findAttachment(JSONObject topic, int attachmentId) throws JSONException {
        JSONArray attachments = topic.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            if (attachments.getJSONObject(i).getInt("id") == attachmentId) {
                return attachments.getJSONObject(i);
            }
        }
        return null;
    }

    private static int postIndex(JSONArray posts, int postId) throws JSONException {
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getInt("id") == postId) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isPicture(JSONObject attachment) {
        return !attachment.has("file");
    }

    /**
     * The attached file's bytes, or a picture of the given colour; null when the file is missing.
     */
    private byte[] attachmentData(JSONObject attachment) throws IOException {
        if (isPicture(attachment)) {
            return solidPng(attachment.optInt("width", 90), attachment.optInt("height", 160), parseColor(attachment.optString("color"), 0x9E9E9E));
        }
        File file = dataFile(attachment.optString("file"));
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private String attachmentUrl(JSONObject attachment) throws JSONException {
        try {
            return baseUrl + DOWNLOAD + attachment.getInt("id") + "/" + java.net.URLEncoder.encode(attachment.getString("name"), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String findPostUrl(int topicId, int postId) {
        return baseUrl + INDEX + "?showtopic=" + topicId + "&view=findpost&p=" + postId;
    }

    // HTTP helpers

    private static String page(String title, String content) {
        return "<!DOCTYPE html>\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\">"
                + "<title>" + escape(title) + "</title></head>\n<body>\n" + content + "</body></html>\n";
    }

    private static void sendHtml(Exchange exchange, int status, String html) throws IOException {
        send(exchange, status, "text/html; charset=windows-1251", html.getBytes(PAGE_CHARSET), null);
    }

    private static void send(Exchange exchange, int status, String contentType, byte[] body, Headers extra) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", contentType);
        if (extra != null) {
            for (Map.Entry<String, List<String>> entry : extra.entrySet()) {
                for (String value : entry.getValue()) {
                    headers.add(entry.getKey(), value);
                }
            }
        }
        boolean noBody = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Map<String, String> parseForm(String text, Charset charset) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.length() > 0) {
                    form.put(URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, charset.name()),
                            eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), charset.name()) : "");
                }
            }
        }
        return form;
    }

    private static Map<String, String> parseCookies(Headers headers) {
        Map<String, String> cookies = new HashMap<>();
        List<String> values = headers.get("Cookie");
        for (int i = 0; values != null && i < values.size(); i++) {
            for (String part : values.get(i).split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    private static int parseId(String text) {
        try {
            return text != null ? Integer.parseInt(text.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " Б";
        }
        if (bytes < 1024 * 1024) {
            return String.format(new Locale("ru"), "%.1f КБ", bytes / 1024f);
        }
        return String.format(new Locale("ru"), "%.2f МБ", bytes / (1024f * 1024f));
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        if (data != null) {
            crc.update(data);
        }
        return crc.getValue();
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    // pictures

    private static int parseColor(String text, int fallback) {
        try {
            return text != null && text.matches("#[0-9a-fA-F]{6}") ? Integer.parseInt(text.substring(1), 16) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static byte[] solidPng(int width, int height, int rgb) throws IOException {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, rgb);
        return png(width, height, pixels);
    }

    /**
     * The code in dark seven-segment digits on a light ground.
     */
    private static byte[] captchaPng(String code) throws IOException {
        int digitWidth = 14, digitHeight = 26, stroke = 3, gap = 6;
        int width = code.length() * (digitWidth + gap) + gap, height = digitHeight + 2 * gap;
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, 0xE0E0E0);
        for (int i = 0; i < code.length(); i++) {
            int segments = DIGIT_SEGMENTS[code.charAt(i) - '0'];
            int x = gap + i * (digitWidth + gap), y = gap, half = digitHeight / 2;
            int[][] rects = {
                    {x, y, digitWidth, stroke}, {x + digitWidth - stroke, y, stroke, half}, {x + digitWidth - stroke, y + half, stroke, half},
                    {x, y + digitHeight - stroke, digitWidth, stroke}, {x, y + half, stroke, half}, {x, y, stroke, half},
                    {x, y + half - stroke / 2, digitWidth, stroke}};
            for (int s = 0; s < 7; s++) {
                if ((segments & (0x40 >> s)) != 0) {
                    for (int dy = 0; dy < rects[s][3]; dy++) {
                        for (int dx = 0; dx < rects[s][2]; dx++) {
                            pixels[(rects[s][1] + dy) * width + rects[s][0] + dx] = 0x263238;
                        }
                    }
                }
            }
        }
        return png(width, height, pixels);
    }

    /**
     * An 8-bit RGB PNG of the given pixels (0xRRGGBB), rows unfiltered.
     */
    private static byte[] png(int width, int height, int[] pixels) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
        for (int y = 0; y < height; y++) {
            deflater.write(0);
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                deflater.write(pixel >> 16 & 0xFF);
                deflater.write(pixel >> 8 & 0xFF);
                deflater.write(pixel & 0xFF);
            }
        }
        deflater.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        writeChunk(out, "IHDR", header.toByteArray());
        writeChunk(out, "IDAT", raw.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream chunk = new DataOutputStream(out);
        chunk.writeInt(data.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        chunk.write(typeBytes);
        chunk.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        chunk.writeInt((int) crc.getValue());
    }
}
