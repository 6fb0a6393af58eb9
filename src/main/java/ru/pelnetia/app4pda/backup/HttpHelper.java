/*
 * Handles the app's network traffic: JSON calls to the app's own server, and fetching and regex
 * scraping of forum pages. HttpRequest collects query, POST and header values. sendRequest opens
 * the connection and can fall over between two numbered servers. fetchResponse reads the body and
 * cookies into an HttpResponse, and requestJson parses that body and routes it to a
 * JsonResponseListener. The forum methods build their URLs and patterns from parse rules held in
 * PrefHelper, and parseAppInfo turns a fetched page into a SoftwareInfo. Async methods start a new
 * Thread, and most of them post their results through the singleton's Handler.
 */
package ru.pelnetia.app4pda.backup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelnetia.app4pda.LineReader;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.items.DebugItem;
import ru.pelnetia.app4pda.items.DigestItem;
import ru.pelnetia.app4pda.items.DownloadFile;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.SoftwareInfo;
import ru.pelnetia.app4pda.items.TitledItem;
import ru.pelnetia.app4pda.util.AppUtils;
import ru.pelnetia.app4pda.util.RuleBasedHtmlReader;

/**
 * Singleton shared by all callers. It holds the application context, a weakly held PrefHelper, one
 * Handler and a CacheDatabase opened on demand, and every method reads its server choice and parse
 * rules through settings().
 */
public class HttpHelper {
    /**
     * The JVM's file.encoding property. It is the default charset of every HttpRequest and the
     * fallback when a response's Content-Type names no supported charset.
     */
    private static final String defaultCharset = System.getProperty("file.encoding");
    private final Context context;

    /**
     * Only weakly held, so settings() fetches PrefHelper again whenever the referent has been
     * cleared.
     */
    private WeakReference<PrefHelper> settingsRef;
    private static HttpHelper instance;
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that runs the
     * first getInstance call, and every handler.post callback below runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays null until fetchPost opens it for a full version with the forum cache turned on; once
     * set, it is kept for the life of the singleton.
     */
    private CacheDatabase cache;

    /**
     * getInstance passes the application context, so the singleton never holds an Activity.
     */
    private HttpHelper(Context context) {
        this.context = context;
        this.settingsRef = new WeakReference<>(PrefHelper.getInstance(context));
    }

    /**
     * Reads the whole stream with no consumer and no line separators, so the lines of the response
     * are joined directly together.
     */
    private String readStream(InputStream inputStream, String charsetName) throws IOException {
        return readStreamWithConsumer(inputStream, charsetName, null);
    }

    /**
     * Streams to lineConsumer when it is given; with a null consumer this behaves like readStream.
     */
    private String readStreamWithConsumer(InputStream inputStream, String charsetName, LineConsumer lineConsumer) throws IOException {
        return readStreamLines(inputStream, charsetName, lineConsumer, false);
    }

    /**
     * Works in two modes. With a consumer, each piece split at the consumer's delimiter goes to
     * onLine, onEnd follows the last piece, and "" is returned. Without one, the pieces are
     * concatenated, with a "\n" after each only when newLine is true.
     */
    private String readStreamLines(InputStream inputStream, String charsetName, LineConsumer lineConsumer, boolean newLine) throws IOException {
        // An unknown charsetName makes the InputStreamReader constructor throw
        // UnsupportedEncodingException, which is an IOException, before anything is read.
        LineReader reader = new LineReader(new InputStreamReader(inputStream, charsetName));
        StringBuilder result = new StringBuilder();
        String line;
        String delimiter = null;
        if (lineConsumer != null) {
            delimiter = lineConsumer.getDelimiter();
        }
        // The delimiter stays null when there is no consumer, so LineReader then splits by its own
        // default.
        while ((line = reader.readLine(delimiter)) != null) {
            if (lineConsumer != null) {
                lineConsumer.onLine(line);
            } else {
                result.append(line).append(newLine ? "\n" : "");
            }
        }
        // onEnd is reached only if every read and every onLine call returned normally.
        if (lineConsumer != null) {
            lineConsumer.onEnd();
        }
        return result.toString();
    }

    /**
     * Applies a stored rule set, with one rule per line written as pattern|:|replacement, through
     * regex replaceAll. Rules run in order, so each sees the output of the ones before it. A rule
     * with no replacement part deletes its matches; for example the line a+|:|b turns "caat" into
     * "cbt", and the line x removes every x.
     */
    private String applyReplaceRules(String text, String rule) {
        for (String s : settings().getParseRule(rule).split("\n")) {
            // The separator is escaped because | is a regex metacharacter; unescaped, the split
            // would cut between every character.
            String[] ps = s.split("\\|:\\|");
            // The replacement is a regex replacement too, so $1 in a rule inserts the first group
            // of the match.
            text = text.replaceAll(ps[0], ps.length > 1 ? ps[1] : "");
        }
        return text;
    }

    /**
     * Builds a Cookie header value from the Set-Cookie response headers by keeping only the
     * leading name=value of each cookie and following it with "; ". For example, "a=1; path=/"
     * gives "a=1; ". A cookie whose expires attribute lies in the past is dropped.
     */
    private String extractCookies(Map<String, List<String>> headerFields) {
        StringBuilder pdaCookie = new StringBuilder();
        if (headerFields != null) {
            List<String> cookies = headerFields.get("Set-Cookie");
            if (cookies != null) {
                for (String cookie : cookies) {
                    boolean experid = false;
                    // The first element, attributes[0], is always the name=value pair that gets
                    // kept.
                    String[] attributes = cookie.split(";");
                    if (attributes.length > 0) {
                        for (String attribute : attributes) {
                            // Only attributes that split into exactly two parts are checked, and
                            // the name is compared case-sensitively, so only a lowercase expires
                            // attribute takes effect.
                            String[] params = attribute.trim().split("=");
                            if (params.length == 2 && TextUtils.equals(params[0], "expires")) {
                                // Date.compareTo returns 1 only when the current time is later
                                // than the parsed expiry. The loop breaks after the first expires
                                // attribute, whichever way the comparison goes.
                                if (new Date().compareTo(AppUtils.parseDate(params[1], "EEE, d-MMM-yy HH:mm:ss zzz", new Locale("en"))) == 1) {
                                    experid = true;
                                }
                                break;
                            }
                        }
                        if (!experid) {
                            pdaCookie.append(attributes[0]).append("; ");
                        }
                    }
                }
            }
        }
        return pdaCookie.toString();
    }

    /**
     * A key present in the server-supplied JSON overrides the stored parse rule of the same name.
     * optString turns a non-string value into its string form.
     */
    private String getPattern(JSONObject response, String key) {
        if (response != null && response.has(key)) {
            return response.optString(key);
        } else {
            return settings().getParseRule(key);
        }
    }

    /**
     * Returns a connected connection, or null when offline or on failure. Only a request whose
     * failure stays on the master server and has no base URL gets a second attempt with the
     * toggled id. That attempt runs with tryBackupServer true, so the recursion is at most one
     * level deep.
     */
    private HttpURLConnection sendRequest(HttpRequest request, int serverId) {
        if (!NetworkUtils.isConnected(context)) {
            return null;
        }

        // The test server flag takes the place of the numbered server when the URL is built.
        boolean testServer = settings().isTestServerActive();
        // The server id only shapes URLs built without a base URL, so only those fall over to the
        // other server and promote it; a forum request (with a base URL) is tried once.
        boolean tryBackupServer = serverId != settings().getMasterServerId();
        boolean appServer = request.baseUrl == null || request.baseUrl.length() == 0;
        HttpURLConnection connection;
        // buildUrl also stores the URL that toString prints in the log line below.
        String urlString = request.buildUrl(testServer, serverId);

        log("[sendRequest] Отправляю запрос : " + request.toString());

        try {
            // Both branches open the same connection type for the URL's scheme; the HTTPS cast
            // only narrows the declared type.
            if (urlString.startsWith("https://")) {
                connection = (HttpsURLConnection) new URL(urlString).openConnection();
            } else {
                connection = (HttpURLConnection) new URL(urlString).openConnection();
            }

            // Request headers are applied before the User-Agent below, so a User-Agent header on
            // the request is replaced by the derived one.
            if (!request.hasNoHeaders()) {
                Map<String, String> headers = request.getHeaders();
                Set<String> keySet = headers.keySet();
                for (String key : keySet) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }

            connection.setDoInput(true);
            connection.setDoOutput(false);
            // Caching is allowed here, unlike in fetchPost, which turns caches off and adds
            // no-cache headers.
            connection.setUseCaches(true);
            // Each of the two 10-second timeouts ends in an IOException, which triggers the
            // failover below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Rewrites the system agent string: every product/version part followed by a
            // parenthesised comment becomes the app name and its version name, and $2 keeps the
            // comment. For example, "Dalvik/N (Linux; U; Android)" becomes the app name, a slash
            // and the version, then " (Linux; U; Android)".
            connection.setRequestProperty("User-Agent",
                    System.getProperty("http.agent").replaceAll("(.+?\\/.+?)( \\(.+?\\))",
                            "App&Game 4PDA/" + PackageHelper.getInstance(context).getVersionName(context.getPackageName()) + "$2"));

            // A null body means no POST parameters, and the request stays a GET.
            String requestBody = request.buildBody();

            if (requestBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Redirects are not followed for POSTs, so the caller reads the status and
                // Set-Cookie headers of the first response itself.
                connection.setInstanceFollowRedirects(false);
                // getOutputStream already connects, so the later connect() does nothing for a
                // POST. The writer's charset is the same one buildBody used.
                OutputStreamWriter streamWriter = new OutputStreamWriter(connection.getOutputStream(), request.getCharset());
                streamWriter.write(requestBody);
                streamWriter.flush();
                streamWriter.close();
            }

            // An unreachable host or a refused connection throws IOException here, which leads to
            // the catch below.
            connection.connect();
            // Reaching this point on a non-master id means the other server answered, so it is
            // stored as the master for all later requests.
            if (tryBackupServer) {
                log("[sendRequest] Резервный сервер (" + serverId + ") работает. Делаю его основным.");
                settings().setMasterServerId(serverId);
            }

            return connection;
        } catch (IOException ioex) {
            ioex.printStackTrace();

            // A MalformedURLException is an IOException too, so a bad app-server URL also gets one
            // attempt on the other server.
            if (!tryBackupServer && appServer) { // Основной сервер недоступен, пробуем резервный
                log("[sendRequest] Основной сервер (" + serverId + ") не доступен, делаю запрос на резервный сервер.");
                return sendRequest(request, PrefHelper.toggleIndex(serverId));
            }
        } catch (Exception e) {
            // Any other exception returns null without trying the other server.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills only the parts that apply: cookies whenever a connection opened, body for status codes
     * below 400, and error as "code - message" for 400 and above or as the exception message. When
     * there is no connection, all three stay null. The connection is always disconnected.
     */
    private HttpResponse fetchResponse(HttpRequest request, String charsetName, boolean newLine) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection connection = openConnection(request);
        if (connection != null) {
            // Cookies are taken before the status check, so error responses still yield them.
            response.cookies = extractCookies(connection.getHeaderFields());
            try {
                // getResponseCode can itself throw IOException, which ends in the generic catch
                // and sets error.
                if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    InputStream inputStream = connection.getInputStream();
                    String result;
                    try {
                        // The body is read in the charset given by the caller, not the one from
                        // the response headers.
                        result = readStreamLines(inputStream, charsetName, null, newLine);
                    } finally {
                        inputStream.close();
                    }
                    // Bodies longer than 400 characters are logged as their first 300 characters.
                    log("[sendRequest] Получил ответ : " + (result.length() > 400 ? result.substring(0, 300) : result));
                    response.body = result;
                } else {
                    log("[sendRequest] Error : " + connection.getResponseCode() + " - " + connection.getResponseMessage() + " from request :\n" + request.toString());
                    response.error = connection.getResponseCode() + " - " + connection.getResponseMessage();
                }
            } catch (Exception e) {
                log("[sendRequest] Error : " + e.getMessage() + " from request :\n" + request.toString());
                response.error = e.getMessage();
            } finally {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * The first call fixes the context and the Handler's thread, and later context arguments are
     * ignored.
     */
    public static HttpHelper getInstance(Context context) {
        if (instance == null) {
            instance = new HttpHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Logs only while extended logging is enabled; the setting is read on every call.
     */
    private void log(String msg) {
        if (settings().isExtendedLog()) {
            Log.d(HttpHelper.class.getSimpleName(), msg);
        }
    }

    /**
     * Wraps an error message in the same status/errors shape that requestJson reads from the
     * server. Double quotes become single quotes so the message cannot end the JSON string early.
     * For example, 404 - Not "Found" becomes {status: "error", "errors": [{"error": "404 - Not
     * 'Found'"}]}; the unquoted status key is accepted by org.json's lenient parser.
     */
    private String buildErrorJson(String error) {
        return "{status: \"error\", \"errors\": [{\"error\": \"" + (error != null ? error : "").replaceAll("\"", "'") + "\"}]}";
    }

    /**
     * Mutable builder for one request, in two kinds. Without baseUrl, the URL is a server template
     * plus scriptName and the body is JSON. With baseUrl, the URL is used as given and the body is
     * a URL-encoded form. Adding a key a second time joins its values with "|".
     */
    public static class HttpRequest {
        private String baseUrl;

        /**
         * Used only when there is no base URL; setScriptName replaces it.
         */
        private String scriptName = "getAppInfo.php";
        /**
         * builtUrl and builtBody stay null until buildUrl or buildBody runs, and toString only
         * prints them.
         */
        private String builtUrl;
        private String builtBody;

        /**
         * HashMap, so the order of parameters in the query and the body is unspecified.
         */
        private Map<String, String> params = new HashMap<>();
        private Map<String, String> postParams = new HashMap<>();
        private Map<String, String> headers = new HashMap<>();
        /**
         * Used both for URL-encoding and, in sendRequest, for writing the body.
         */
        private String charset = defaultCharset;
        /**
         * The {n} placeholder is replaced with the server id in buildUrl. The constructor can
         * override both templates from stored preferences.
         */
        private String serverUrl = "https://srv{n}.app-server.example/app4pda.v3/";
        private String testServerUrl = "https://test.app-server.example/app4pda.v3/";

        public HttpRequest(Context context) {
            this(context, false);
        }

        /**
         * Reads the server URLs from preferences, using the field values as defaults. Unless empty
         * is true, it adds the identification parameters. Because device_info is always added as a
         * POST parameter, every non-empty request has a body and is sent as a POST.
         */
        public HttpRequest(Context context, boolean empty) {
            PrefHelper instance = PrefHelper.getInstance(context);
            serverUrl = instance.getString("app_server_url", serverUrl);
            testServerUrl = instance.getString("test_server_url", testServerUrl);
            if (instance != null && !empty) {
                addParam("key", PrefHelper.appSignature);
                addParam("hash", PrefHelper.signatureHash);
                String googleMd5 = instance.getGoogleAccountHash();
                if (googleMd5 != null) {
                    addParam("email_hash", googleMd5);
                }
                String username = instance.getUsername();
                // username and user_id are sent only while logged in and with a non-empty
                // username.
                if (instance.isLoggedIn() && !TextUtils.isEmpty(username)) {
                    addParam("username", username);
                    addParam("user_id", instance.getUserId());
                }
                addPostParam("device_info", PrefHelper.deviceInfo);
                // The value is the version name, then "+" for a full version, then the code in
                // parentheses; for example name 1.2, code 7, full version gives "1.2+ (7)".
                addParam("app_ver", PrefHelper.versionName + (instance.isFullVersion() ? "+" : "") + " (" + PrefHelper.versionCode + ")");
            }
        }

        /**
         * Adds no parameters and reads no preferences, so forum requests built this way carry only
         * what the caller adds.
         */
        HttpRequest(String url) {
            baseUrl = url;
        }

        /**
         * A repeated key is joined rather than replaced: adding "a" and then "b" under one key
         * stores "a|b". This also applies to headers, so two values of one header are sent as one
         * value joined by "|".
         */
        private void appendParam(Map<String, String> map, String key, String value) {
            StringBuilder buffer = new StringBuilder();
            if (map.containsKey(key)) {
                buffer.append(map.get(key));
                buffer.append("|").append(value);
            } else {
                buffer.append(value);
            }
            map.put(key, buffer.toString());
        }

        public String getCharset() {
            return charset;
        }

        /**
         * The test server URL ignores serverId; only the normal template gets the id. The query is
         * appended as key=value& pairs, and the last character is then trimmed.
         */
        public String buildUrl(boolean testServer, int serverId) {
            StringBuilder url = new StringBuilder();
            if (baseUrl == null || baseUrl.length() == 0) {
                // With serverId 2, the {n} in the template becomes "2", followed by the script
                // name.
                url.append(testServer ? testServerUrl : serverUrl.replace("{n}", String.valueOf(serverId)));
                url.append(scriptName);
            } else {
                url.append(baseUrl);
            }
            if (params.size() > 0) {
                url.append("?");
                // An encoding failure, such as an unsupported charset, is swallowed, and the query
                // keeps only the pairs added before it.
                try {
                    for (String key : params.keySet()) {
                        String value = params.get(key);
                        url.append(URLEncoder.encode(key, charset)).append("=").append(URLEncoder.encode(value, charset)).append("&");
                    }
                } catch (Exception e) {
                }
                // Removes the trailing "&"; if encoding failed before the first pair, it removes
                // the lone "?" instead. For example, the single param id=5 gives base + "?id=5".
                if (url.length() > 1) {
                    url.setLength(url.length() - 1);
                }
            }
            builtUrl = url.toString();
            return builtUrl;
        }

        public void setScriptName(String scriptName) {
            this.scriptName = scriptName;
        }

        public void addParam(String key, int value) {
            addParam(key, String.valueOf(value));
        }

        public void addParam(String key, long value) {
            addParam(key, String.valueOf(value));
        }

        public void addParam(String key, String value) {
            appendParam(params, key, value);
        }

        /**
         * Returns null when there are no POST parameters, which keeps the request a GET. Otherwise
         * it returns a JSON object of string values for the app server, or a key=value&... form
         * for a base URL. The result is also stored for toString.
         */
        public String buildBody() {
            String body = null;
            if (postParams.size() > 0) {
                // Same base URL test as buildUrl, so the URL kind and the body format always
                // match.
                if (baseUrl == null || baseUrl.length() == 0) {
                    JSONObject buffer = new JSONObject();
                    try {
                        for (String key : postParams.keySet()) {
                            String value = postParams.get(key);
                            buffer.put(key, value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    builtBody = buffer.toString();
                    body = buffer.toString();
                } else {
                    // Encoded with the request charset; loginAsync sets Windows-1251, so Cyrillic
                    // values become that charset's percent-encoded bytes.
                    StringBuilder buffer = new StringBuilder();
                    try {
                        for (String key : postParams.keySet()) {
                            String value = postParams.get(key);
                            buffer.append(URLEncoder.encode(key, charset)).append("=").append(URLEncoder.encode(value, charset)).append("&");
                        }
                    } catch (Exception e) {
                    }
                    // Drops the trailing "&" of the last pair.
                    if (buffer.length() > 1) {
                        buffer.setLength(buffer.length() - 1);
                    }
                    builtBody = buffer.toString();
                    body = buffer.toString();
                }
            } else {
                builtBody = null;
            }
            return body;
        }

        public void setCharset(String charset) {
            this.charset = charset;
        }

        public void addPostParam(String key, String value) {
            appendParam(postParams, key, value);
        }

        public void addPostParam(String key, int value) {
            addPostParam(key, String.valueOf(value));
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public void addHeader(String key, String value) {
            appendParam(headers, key, value);
        }

        /**
         * sendRequest skips the header loop when this is true.
         */
        public boolean hasNoHeaders() {
            return headers.isEmpty();
        }

        /**
         * Used only for logging: the last built URL, followed directly by the body with no
         * separator. When body length plus 10 exceeds 200, meaning a body over 190 characters,
         * only its first 100 characters are shown. Before buildUrl has run, the URL part prints as
         * "null".
         */
        @Override
        public String toString() {
            String url = builtUrl;
            String body = builtBody;
            int length = body != null ? (body.length() + 10) : 0;
            return body == null ? url : url + (length > 200 ? (body.substring(0, 100)) : body);
        }

    }

    /**
     * Non-static inner class so that getBodyOrError can call the outer buildErrorJson.
     */
    class HttpResponse {
        String body;
        String error;
        String cookies;

        /**
         * Prefers the body, then the error wrapped as JSON, and finally "". requestJson treats ""
         * as empty content, which is what an offline request produces, since its connection was
         * null.
         */
        private String getBodyOrError() {
            return body != null ? body : (error != null ? buildErrorJson(error) : "");
        }
    }

    /**
     * Receives the response of fetchHtml in pieces split at getDelimiter. fetchHtml calls onEnd
     * after a full read and also when the request fails before or while reading, so the consumer
     * hears the end in those cases too.
     */
    interface LineConsumer {
        void onEnd();

        void onLine(String line);

        String getDelimiter();
    }

    /**
     * Returns the cached PrefHelper, or fetches it again and renews the weak reference once it has
     * been cleared.
     */
    final PrefHelper settings() {
        PrefHelper settings;
        if (settingsRef != null && settingsRef.get() != null) {
            settings = settingsRef.get();
        } else {
            settings = PrefHelper.getInstance(context);
            settingsRef = new WeakReference<>(settings);
        }
        return settings;
    }

    /**
     * code is the HTTP status, or 0 when there is no connection or an exception occurred.
     */
    public static interface ErrorCallback {

        public void onError(int code, String message);
    }

    /**
     * onPage carries debug items and an optional page HTML; onAppInfo carries the parsed result.
     */
    public static interface ParsedPageCallback extends ErrorCallback {

        public void onPage(List<ListItem> list, String name);

        public void onAppInfo(SoftwareInfo appInfo);
    }

    /**
     * onDesc comes first; onDate follows only when a post date was found.
     */
    public static interface PostDescCallback extends ErrorCallback {

        public void onDesc(String desc);

        public void onDate(Date date);
    }

    /**
     * fetchAttachFiles calls it from its worker thread, not through the Handler.
     */
    public static interface AttachFilesCallback {

        public void onAttachFiles(ArrayList<DownloadFile> files);
    }

    /**
     * Receives the decoded image source, or null when the pattern found nothing.
     */
    public static interface UserIconCallback {

        public void onUserIcon(String src);
    }

    /**
     * Blocking forum fetch, so it must run off the main thread. postId selects the URL rule: above
     * 0 finds that post, -1 opens the newest post, and 0 shows the topic. It returns the filtered
     * page HTML, or null with the error passed to callback.onError, or to a Toast when there is no
     * callback.
     */
    @SuppressLint("StringFormatMatches")
    public String fetchPost(final int topicId, int postId, boolean addCookie, final ErrorCallback callback) {
        String result = null;
        String errorHtml = "";
        int errorCode = 0;
        // With no network, the callback gets code 0 and the no-connection message; without a
        // callback nothing is shown.
        if (!NetworkUtils.isConnected(context)) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(0, context.getString(R.string.error_no_connection));

                    }
                });
            }
            return result;
        }
        HttpURLConnection connection = null;
        try {
            String forum = "";
            // The %...% markers are literal text inside the regex, so replaceAll swaps them for
            // the decimal ids.
            if (postId > 0) {
                forum = settings().getParseRule("forum_url_find_post");
                forum = forum.replaceAll("%topic_id%", String.valueOf(topicId));
                forum = forum.replaceAll("%post_id%", String.valueOf(postId));
            } else { // == 0 && == -1
                forum = postId == -1 ?
                        settings().getParseRule("forum_url_get_new_post") :
                        settings().getParseRule("forum_url_show_topic");
                forum = forum.replaceAll("%topic_id%", String.valueOf(topicId));
            }
            // The current millisecond time makes every URL unique. Together with the cache
            // settings and no-cache headers below, this keeps any cache from serving an old copy.
            // The rule URL is expected to contain a query already, since "&" is appended directly.
            forum += "&time=" + new Date().getTime();
            log(forum);
            URL url = new URL(forum);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setReadTimeout(10000);
            // A logged-in fetch sends the stored session cookies followed by the stored cookie
            // rule; otherwise only the rule is sent.
            if (addCookie) {
                connection.setRequestProperty("Cookie", settings().getCookieString() + ";" + settings().getParseRule("cookies_4pda"));
            } else {
                connection.setRequestProperty("Cookie", settings().getParseRule("cookies_4pda"));
            }
            connection.setRequestProperty("User-Agent", settings().getParseRule("agent_4pda"));
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            // The fixed If-Modified-Since value lies far in the past, so the server is not asked
            // for a not-modified answer.
            connection.setRequestProperty("If-Modified-Since", "Sat, 1 Jan 2000 00:00:00 GMT");
            connection.connect();
            // The charset is taken from the Content-Type header, for example "text/html;
            // charset=windows-1251" gives windows-1251. It keeps defaultCharset when the header is
            // missing or names an unsupported charset.
            String charsetName = defaultCharset;
            if (connection.getHeaderField("Content-Type") != null) {
                Pattern pattern = Pattern.compile("charset=([a-z\\d\\-]*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(connection.getHeaderField("Content-Type"));
                if (matcher.find() && Charset.isSupported(matcher.group(1))) {
                    charsetName = matcher.group(1);
                }
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // For -1 the connection has followed redirects, so getURL is the final address.
                // post_id_from_url takes the real post id from it, and without a match postId
                // stays -1.
                if (postId == -1) {
                    Pattern pattern = Pattern.compile(settings().getParseRule("post_id_from_url"));
                    Matcher matcher = pattern.matcher(connection.getURL().toString());
                    if (matcher.find()) {
                        postId = AppUtils.parseIntOrZero(matcher.group(1));
                    }
                }

                // RuleBasedHtmlReader passes on only the parts of the page selected by the rules
                // below.
                RuleBasedHtmlReader reader = new RuleBasedHtmlReader(new InputStreamReader(connection.getInputStream(), charsetName));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // For postId 123, %post_id% becomes "123" with its quotes; for 0 or -1 it is
                // removed, so the rules select no particular post.
                String parseRules = settings().getParseRule("app_parse_rules")
                    .replaceAll("%post_id%", postId > 0 ? "\"" + String.valueOf(postId) + "\"" : ""); // build specific id for post to parse
                // Rules are separated by "|" in the stored text and go to the reader together with
                // the shared pattern rule.
                reader.setRules(new ArrayList<>(Arrays.asList(parseRules.split("\\|"))), settings().getParseRule("app_parse_rules_pattern"));

                while ((line = reader.nextLine()) != null) {
                    // Each line is rewritten by the html_modify rule, and the lines are joined
                    // with no separator.
                    stringBuilder.append(line.replaceAll(settings().getParseRule("html_modify_pattern"), settings().getParseRule("html_modify_replacement")));
                }
                // The debug items are delivered even when the content turns out empty below.
                final List<ListItem> debugItems = reader.getDebugItems(context);
                final String pageHtml = reader.getPageHtml();
                // Only a ParsedPageCallback receives these debug items; other callbacks get
                // nothing here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback instanceof ParsedPageCallback) {
                            ((ParsedPageCallback) callback).onPage(debugItems, pageHtml);
                        }
                    }
                });

                if (stringBuilder.length() > 0) {
                    // The cache opens the first time a full version with the forum cache enabled
                    // gets content, and stays open even if those settings change later.
                    if (settings().isFullVersion() && cache == null && settings().isForumCache()) {
                        cache = CacheDatabase.getInstance(context);
                    }
                    if (cache != null && topicId > 0) {
                        // postId 0 is stored under -1, so the topic page and an unresolved
                        // newest-post page share one key. The bytes use the platform default
                        // charset.
                        cache.put(topicId, postId == 0 ? -1 : postId, stringBuilder.toString().getBytes());
                    }
                    result = stringBuilder.toString();
                    // The spoiler replacement runs after caching, so the cache keeps the page
                    // without it.
                    if (settings().isForumSpoilerByButton()) {
                        result = result.replaceAll(settings().getParseRule("forum_spoiler_pattern"),
                                settings().getParseRule("forum_spoiler_replace"));
                    }
                    return result;
                } else {
                    errorHtml = "Пустое содержимое";
                }
            } else {
                // On a 404 for a logged-in user fetched without cookies, it retries once with
                // cookies. The retry has addCookie set, so it cannot recurse again, and it reuses
                // any postId resolved above.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND && settings().isLoggedIn() && !addCookie) {
                    return fetchPost(topicId, postId, true, callback);
                } else {
                    // The status code goes to onError; exceptions leave the code at 0 and report
                    // the class name and message.
                    errorCode = connection.getResponseCode();
                    errorHtml = "(" + connection.getResponseCode() + ") " + connection.getResponseMessage();
                }
            }
        } catch (Exception e) {
            errorHtml = e.getClass().getSimpleName() + (e.getMessage() != null ? " : " + e.getMessage() : "");
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Every failure path ends here and returns null; a successful read returned earlier.
        if (errorHtml != null && errorHtml.length() > 0) {
            final int finalErrorCode = errorCode;
            final String finalErrorHtml = errorHtml;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(finalErrorCode, finalErrorHtml);
                    } else {
                        Toast.makeText(context, finalErrorHtml, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        return null;
    }

    /**
     * Out-parameter for fetchHtml that receives the raw Set-Cookie header of the response.
     */
    private class CookieHolder {
        String cookieHeader;
    }

    /**
     * Same as the four-argument form without collecting the response cookie.
     */
    public String fetchHtml(String url, boolean setCookie, LineConsumer lineConsumer) {
        return fetchHtml(url, setCookie, lineConsumer, null);
    }

    /**
     * Blocking GET. It returns the whole page text when there is no consumer, "" in consumer mode,
     * and "" on any failure. Only status 200 is read; other codes fall through to "" unless the
     * 404 retry applies.
     */
    public String fetchHtml(String url, boolean setCookie, LineConsumer lineConsumer, CookieHolder cookieHolder) {
        InputStream html = null;
        String charsetName = defaultCharset;
        HttpURLConnection connection = null;
        try {
            // Appends the timestamp with "?" or "&" as needed; for example "page?x=1" becomes
            // "page?x=1&time=" plus the current milliseconds.
            url += (url.contains("?") ? "&" : "?") + "time=" + (new Date()).getTime();

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.setReadTimeout(10000);
            if (setCookie) {
                connection.setRequestProperty("Cookie", settings().getCookieString());
            }
            // A fixed desktop browser User-Agent, unlike the rule-based one in fetchPost.
            connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0; Trident/4.0)");
            connection.connect();
            if (connection.getHeaderField("Content-Type") != null) {
                Pattern pattern = Pattern.compile("charset=([a-z\\d\\-]*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(connection.getHeaderField("Content-Type"));
                if (matcher.find() && Charset.isSupported(matcher.group(1))) {
                    charsetName = matcher.group(1);
                }
            }
            // Read before the status check, so the holder gets the header even for error
            // responses.
            if (cookieHolder != null) {
                cookieHolder.cookieHeader = connection.getHeaderField("Set-Cookie");
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                html = connection.getInputStream();
                try {
                    return readStreamWithConsumer(html, charsetName, lineConsumer);
                } finally {
                    html.close();
                }
            } else {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND && settings().isLoggedIn() && !setCookie) {
                    // Retries once with cookies, on the URL that already carries a time parameter,
                    // so a second one is appended. The retry passes no CookieHolder.
                    return fetchHtml(url, true, lineConsumer);
                }
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
        } catch (Exception e) {
            // Non-IO exceptions, such as an unsupported charset name from the header, are logged
            // as warnings instead of stack traces.
            Log.w("HttpHelper", "getHtmlFromSite() - " + e.getClass().getSimpleName() + (e.getMessage() != null ? " : " + e.getMessage() : ""));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Covers the failure paths, so a consumer waiting for onEnd is not left waiting.
        if (lineConsumer != null) {
            lineConsumer.onEnd();
        }
        return "";
    }

    /**
     * Reads the app server's response in the default charset, with lines joined directly.
     */
    HttpResponse fetch(HttpRequest request) {
        return fetchResponse(request, defaultCharset, false);
    }

    /**
     * Runs a series of patterns, each from data when present or else from the stored rules, over
     * html. Each pattern fills SoftwareInfo fields, adds one bit to flagsState and adds a
     * DebugItem recording whether it matched. Any exception, such as a bad pattern, returns null
     * without posting the debug items.
     */
    public SoftwareInfo parseAppInfo(int topicId, String html, JSONObject data, final ParsedPageCallback callback) {

        final List<ListItem> debugItems = new ArrayList<>();
        String str, app_name = "", app_version = "", app_desc_data_full = "", app_desc_short = "", app_developer = "", app_extra = "", app_changelog = "", app_desc_cut = "";
        int app_dt_upd = 0, app_type = 0;
        List<String> app_google_play = new ArrayList<>();

        // The header item is always first, which is why the later size check compares with 1.
        debugItems.add(new DigestItem(context.getString(R.string.debug_html_parse), 11));

        // Bits used: 2 app_type, 4 app_group, 8 name/desc/extra, 16 app_ver, 32 app_dt_upd, 64
        // app_scr, 128 apk_url, 256 google_play_url, 512 app_desc_shot, 1024 app_desc_full, 2048
        // post_id, 4096 post_update, 8192 guest page, 16384 app_desc_cut. Bit 1 is never set.
        try {
            // bit mask of the patterns that matched
            int flagsState = 0;
            // Reset before each pattern, so each bit reflects only its own match; each block adds
            // its bit at most once, so the sum equals a bitwise OR.
            boolean flag = false;
            java.util.regex.Pattern site_app_type = java.util.regex.Pattern.compile(getPattern(data, "app_type"));
            java.util.regex.Matcher app_type_m = site_app_type.matcher(html);
            // Only whether it matched counts: app_type becomes 1 on a match and stays 0 otherwise.
            if (app_type_m.find()) {
                flag = true;
                app_type = 1;
            }
            debugItems.add(new DebugItem("app_type", getPattern(data, "app_type"), flag));
            flagsState += flag ? 2 : 0;

            /* app_group */
            flag = false;
            java.util.regex.Pattern site_app_group = java.util.regex.Pattern.compile(getPattern(data, "app_group"));
            java.util.regex.Matcher app_group_m = site_app_group.matcher(html);
            if (app_group_m.find()) {
                flag = true;
                // Tags are stripped with a lazy <.*?> and single quotes become double quotes; for
                // example "<b>Dev's</b>" gives Dev"s.
                app_developer = app_group_m.group(1) != null ? app_group_m.group(1).replaceAll("\\<.*?\\>", "").replaceAll("'", "\"") : "";
            }
            debugItems.add(new DebugItem("app_group", getPattern(data, "app_group"), flag));
            flagsState += flag ? 4 : 0;

            /* app_name_desc_extra */
            flag = false;
            java.util.regex.Pattern site_app_extra = java.util.regex.Pattern.compile(getPattern(data, "app_name_desc_extra"));
            java.util.regex.Matcher app_extra_m = site_app_extra.matcher(html);
            if (app_extra_m.find()) {
                flag = true;
                // Groups are read as 3 extra, 2 changelog and 1 name, each HTML-decoded,
                // quote-converted and trimmed.
                app_extra = app_extra_m.group(3) != null ? Html.fromHtml(app_extra_m.group(3)).toString().replaceAll("'", "\"").trim() : "";
                app_changelog = app_extra_m.group(2) != null ? Html.fromHtml(app_extra_m.group(2)).toString().replaceAll("'", "\"").trim() : "";
                app_name = app_extra_m.group(1) != null ? Html.fromHtml(app_extra_m.group(1)).toString().replaceAll("'", "\"").trim() : "";
                app_changelog = app_changelog.replace("[Android OS]", "").trim();
            }
            debugItems.add(new DebugItem("app_name_desc_extra", getPattern(data, "app_name_desc_extra"), flag));
            flagsState += flag ? 8 : 0;

            /* app_dt_upd */
            flag = false;
            java.util.regex.Pattern site_app_dt_upd = java.util.regex.Pattern.compile(getPattern(data, "app_dt_upd"));
            java.util.regex.Matcher app_dt_upd_m = site_app_dt_upd.matcher(html);
            if (app_dt_upd_m.find()) {
                flag = true;
                str = app_dt_upd_m.group(1) != null ? app_dt_upd_m.group(1).replaceAll("\\<.*?\\>", "").replaceAll("'", "\"") : "";
                // The dd.MM.yyyy text is turned into a yyyyMMdd string and parsed as an int, so
                // later dates compare as larger numbers.
                app_dt_upd = AppUtils.parseIntOrZero(AppUtils.formatDate(AppUtils.parseDate(str, "dd.MM.yyyy"), context, "yyyyMMdd"));
            }
            debugItems.add(new DebugItem("app_date_update", getPattern(data, "app_dt_upd"), flag));
            flagsState += flag ? 32 : 0;

            /* google_play_url */
            flag = false;
            java.util.regex.Pattern site_google_play_url = java.util.regex.Pattern.compile(getPattern(data, "google_play_url"));
            java.util.regex.Matcher google_play_url_m = site_google_play_url.matcher(html);
            // Collects every match rather than the first, skipping duplicate URLs while keeping
            // the order in which they were found.
            while (google_play_url_m.find()) {
                flag = true;
                String playUrl = google_play_url_m.group(1);
                if (!app_google_play.contains(playUrl)) {
                    app_google_play.add(playUrl);
                }
            }
            debugItems.add(new DebugItem("google_play_url", getPattern(data, "google_play_url"), flag));
            flagsState += flag ? 256 : 0;

            /* app_scr */
            flag = false;
            java.util.regex.Pattern site_app_scr = java.util.regex.Pattern.compile(getPattern(data, "app_scr"));
            java.util.regex.Matcher app_scr_m = site_app_scr.matcher(html);
            ArrayList<TitledItem> screenshots = new ArrayList<>();
            // Each match becomes one TitledItem, with group 1 as its title and group 2 as its name
            // when present.
            while (app_scr_m.find()) {
                flag = true;
                TitledItem ui = new TitledItem();
                if (app_scr_m.group(1) != null) {
                    ui.setCustomTitle(app_scr_m.group(1));
                }
                if (app_scr_m.group(2) != null) {
                    ui.setName(app_scr_m.group(2));
                }
                screenshots.add(ui);
            }
            debugItems.add(new DebugItem("app_scr", getPattern(data, "app_scr"), flag));
            flagsState += flag ? 64 : 0;

            /* app_ver */
            flag = false;
            java.util.regex.Pattern site_app_ver = java.util.regex.Pattern.compile(getPattern(data, "app_ver"));
            java.util.regex.Matcher app_ver_m = site_app_ver.matcher(html);
            if (app_ver_m.find()) {
                flag = true;
                // Tags and quotes are removed before HTML decoding, and backslashes then become
                // slashes, so "1.0\beta" gives "1.0/beta".
                app_version = app_ver_m.group(1) != null ? Html.fromHtml(app_ver_m.group(1).replaceAll("\\<.*?\\>", "").replaceAll("'", "\"").trim()).toString().replace("\\", "/") : "";
            }
            debugItems.add(new DebugItem("app_ver", getPattern(data, "app_ver"), flag));
            flagsState += flag ? 16 : 0;

            /* apk_url */
            flag = false;
            java.util.regex.Pattern site_apk_url = java.util.regex.Pattern.compile(getPattern(data, "apk_url"));
            java.util.regex.Matcher apk_url_m = site_apk_url.matcher(html);
            ArrayList<DownloadFile> downloadFile = new ArrayList<>();
            // Every match sets the bit, but only a match with group 1 becomes a DownloadFile,
            // carrying group 2 as size and group 3 as checksum.
            while (apk_url_m.find()) {
                if (apk_url_m.group(1) != null) {
                    flag = true;
                    DownloadFile df = new DownloadFile();
                    df.setUrl(apk_url_m.group(1).replaceAll("\\<.*?\\>", "").replaceAll("'", "\""));
                    df.setSize(apk_url_m.group(2));
                    df.setChecksum(apk_url_m.group(3));
                    downloadFile.add(df);
                    df.setTopicId(topicId);
                } else {
                    flag = true;
                }
            }
            debugItems.add(new DebugItem("apk_url", getPattern(data, "apk_url"), flag));
            flagsState += flag ? 128 : 0;

            java.util.regex.Pattern logged_pattern = java.util.regex.Pattern.compile(getPattern(data, "app_user_guest"));
            java.util.regex.Matcher logged_matcher = logged_pattern.matcher(html);
            // A match of the guest pattern means the page was served to a guest; isLogged is its
            // negation and sets bit 8192.
            boolean isLogged = !logged_matcher.find();
            debugItems.add(new DebugItem("app_user_guest", getPattern(data, "app_user_guest"), !isLogged));
            flagsState += !isLogged ? 8192 : 0;

            Date post_update = null;
            flag = false;
            java.util.regex.Pattern site_post_update = java.util.regex.Pattern.compile(getPattern(data, "post_update"));
            java.util.regex.Matcher form_update_m = site_post_update.matcher(html);
            if (form_update_m.find()) {
                flag = true;
                // The post date is parsed with the stored forum date format.
                post_update = AppUtils.parseDate(form_update_m.group(1), settings().getParseRule("forum_date_format"));
                if (!isLogged) {
                    // Guest pages shift the time back by the local zone offset plus three hours;
                    // for example, with an offset of +5 h, 12:00 becomes 04:00.
                    post_update.setTime(post_update.getTime() - AppUtils.getTimezoneOffsetMillis() - 3 * 60 * 60 * 1000);
                }
            } else {
                // Without a match the date is the epoch, never null.
                post_update = new Date(0);
            }
            debugItems.add(new DebugItem("post_update", getPattern(data, "post_update"), flag));
            flagsState += flag ? 4096 : 0;

            /* app_desc_full */
            flag = false;
            java.util.regex.Pattern site_app_desc_full = java.util.regex.Pattern.compile(getPattern(data, "app_desc_full"));
            java.util.regex.Matcher app_desc_full_m = site_app_desc_full.matcher(html);
            if (app_desc_full_m.find()) {
                String desc_full = app_desc_full_m.group(1) != null ? app_desc_full_m.group(1) : "";
                // The short description and the cut part below are searched in the cleaned
                // description, not in the whole page.
                desc_full = applyReplaceRules(desc_full, "app_desc_clean_rules");

                // These two patterns run only when app_desc_full matched; otherwise neither their
                // debug items nor their bits are added.
                java.util.regex.Pattern site_app_desc_shot = java.util.regex.Pattern.compile(getPattern(data, "app_desc_shot"));
                java.util.regex.Matcher app_desc_shot_m = site_app_desc_shot.matcher(desc_full);
                flag = false;
                if (app_desc_shot_m.find()) {
                    flag = true;
                    str = app_desc_shot_m.group(1) != null ? app_desc_shot_m.group(1) : "";
                    app_desc_short = str;
                }
                debugItems.add(new DebugItem("app_desc_shot", getPattern(data, "app_desc_shot"), flag));
                flagsState += flag ? 512 : 0;

                java.util.regex.Pattern site_app_desc_cut = java.util.regex.Pattern.compile(getPattern(data, "app_desc_cut"));
                java.util.regex.Matcher app_desc_cut_m = site_app_desc_cut.matcher(desc_full);
                flag = false;
                if (app_desc_cut_m.find()) {
                    flag = true;
                    String comment = app_desc_cut_m.group(1) != null ? app_desc_cut_m.group(1) : "";
                    comment = applyReplaceRules(comment, "app_desc_cut_rules");
                    app_desc_cut = comment;
                }
                debugItems.add(new DebugItem("app_desc_cut", getPattern(data, "app_desc_cut"), flag));
                flagsState += flag ? 16384 : 0;

                // The full rules run last, so they do not change the text the two sub-patterns
                // saw.
                desc_full = applyReplaceRules(desc_full, "app_desc_full_rules");
                app_desc_data_full = desc_full;
                // flag was last set by app_desc_cut. Setting it to true here makes the 1024 bit
                // reflect the outer match alone.
                flag = true;
            }
            debugItems.add(new DebugItem("app_desc_full", getPattern(data, "app_desc_full"), flag));
            flagsState += flag ? 1024 : 0;

            int post_id = 0;
            java.util.regex.Pattern site_post_id = java.util.regex.Pattern.compile(getPattern(data, "post_id"));
            java.util.regex.Matcher site_post_id_m = site_post_id.matcher(html);
            flag = false;
            if (site_post_id_m.find()) {
                flag = true;
                // The post id reaches the result through setRating below.
                post_id = AppUtils.parseIntOrZero(site_post_id_m.group(1));
            }
            debugItems.add(new DebugItem("post_id", getPattern(data, "post_id"), flag));
            flagsState += flag ? 2048 : 0;

            SoftwareInfo info = new SoftwareInfo(topicId, app_name, app_google_play, app_changelog, app_version,
                    screenshots, app_desc_data_full, app_extra, downloadFile, app_developer, app_dt_upd, app_type, flagsState);
            // The whole page HTML is stored through setChangelog, and the short description
            // through setAuthor.
            info.setChangelog(html);
            info.setRating(post_id);
            info.setPostUpdate(post_update);
            info.setAuthor(app_desc_short);
            info.setDescCut(app_desc_cut);

            // debugItems already holds the header item, so only additions trigger the callback.
            if (debugItems.size() > 1 && callback != null) {
                // Posted with a null name, so the receiver can tell these items from the ones
                // fetchPost sends with the page HTML.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPage(debugItems, null);
                    }
                });
            }

            return info;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches a post on a new thread and extracts its body and date. Fetch errors reach
     * callback.onError inside fetchPost, because PostDescCallback is an ErrorCallback.
     */
    public void fetchPostDescAsync(final int topicId, final int postId, final PostDescCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String desc = null;

                // Read without cookies, unless fetchPost's 404 retry adds them.
                String forum_post = fetchPost(topicId, postId, false, callback);

                boolean isLogged = false;
                Date post_update = null;
                if (forum_post != null) {
                    java.util.regex.Pattern logged_pattern = java.util.regex.Pattern.compile(settings().getParseRule("app_user_guest"));
                    java.util.regex.Matcher logged_matcher = logged_pattern.matcher(forum_post);
                    isLogged = !logged_matcher.find();

                    // The begin and end rules are joined into one regex around a lazy group, so
                    // they are regex text and the group stops at the first end marker.
                    java.util.regex.Pattern site_post_body = java.util.regex.Pattern.compile(settings().getParseRule("forum_begin_msg_body") + "(.*?)" + settings().getParseRule("forum_end_msg_body"));
                    java.util.regex.Matcher form_body_m = site_post_body.matcher(forum_post);
                    if (form_body_m.find()) {
                        desc = form_body_m.group(1);

                        // The date is searched in the whole page, not just in the body, and gets
                        // the same guest shift as in parseAppInfo.
                        java.util.regex.Pattern form_update = java.util.regex.Pattern.compile(settings().getParseRule("post_date"));
                        java.util.regex.Matcher form_update_m = form_update.matcher(forum_post);
                        if (form_update_m.find()) {
                            post_update = AppUtils.parseDate(form_update_m.group(1), settings().getParseRule("forum_date_format"));
                            if (!isLogged) {
                                post_update.setTime(post_update.getTime() - AppUtils.getTimezoneOffsetMillis() - 3 * 60 * 60 * 1000);
                            }
                        }

                        desc = applyReplaceRules(desc, "app_desc_clean_rules");
                    }
                }

                // When no body matched, the callback hears nothing, not even an error.
                if (callback != null && desc != null) {
                    final String descText = desc;
                    final Date dateValue = post_update;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDesc(descText);
                            if (dateValue != null) {
                                callback.onDate(dateValue);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fetches the attachments page on a new thread and collects a DownloadFile from every apk_list
     * match in it. The callback runs on that worker thread when reading ends or fails.
     */
    public void fetchAttachFiles(final int topicId, final AttachFilesCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = settings().getParseRule("forum_url_get_attach_files");
                url = url.replaceAll("%topic_id%", String.valueOf(topicId));
                  // Streamed row by row, because the delimiter splits the page after each table
                  // row; each row is rewritten and matched on its own.
                  fetchHtml(url, false, new LineConsumer() {
                    ArrayList<DownloadFile> files = new ArrayList<DownloadFile>();

                    @Override
                    public void onEnd() {
                        // Uses DownloadFile's natural order; a failed fetch still delivers the
                        // list, possibly empty.
                        Collections.sort(files);
                        if (callback != null) {
                            callback.onAttachFiles(files);
                        }
                    }

                    @Override
                    public void onLine(String line) {
                        line = line.replaceAll(settings().getParseRule("html_modify_pattern"), settings().getParseRule("html_modify_replacement"));
                        // Compiled again for every row, so a changed rule takes effect mid-stream.
                        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(settings().getParseRule("apk_list"));
                        java.util.regex.Matcher matcher = pattern.matcher(line);
                        while (matcher.find()) {
                            DownloadFile file = new DownloadFile();
                            file.setUrl(matcher.group(1));
                            file.setTopicId(topicId);
                            file.setVariant(AppUtils.parseIntOrZero(matcher.group(5)));
                            // Groups 1, 3, 4 and 5 give url, date, size and variant; group 2 is
                            // not read.
                            file.setDate(AppUtils.parseDate(matcher.group(3), settings().getParseRule("forum_date_format")));
                            file.setSize(matcher.group(4));
                            files.add(file);
                        }
                    }

                    @Override
                    public String getDelimiter() {
                        return "</tr>";
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the topic page on a new thread. If parse is true, it first asks the app server for
     * per-topic patterns that override the stored rules in parseAppInfo.
     */
    public void fetchAppRules(final int topicId, final boolean parse, final ParsedPageCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Topic page mode (postId 0); errors already went to callback.onError inside
                // fetchPost.
                final String html = fetchPost(topicId, 0, false, callback);
                if (parse) {
                    HttpRequest request = new HttpRequest(context);
                    request.setScriptName("getAppRules.php");
                    request.addParam("app_url", topicId);

                    // requestJson runs on yet another thread; runOnCallerThread keeps onResponse
                    // there, so parsing stays off the main thread.
                    requestJson(request, new EmptyJsonListener() {
                        @Override
                        public boolean runOnCallerThread() {
                            return true;
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            // An ok response without a data object delivers nothing; a JSON parse
                            // failure arrives as onResponse(null) and also delivers nothing.
                            if (response != null && response.has("data")) {
                                JSONObject jsonObject = response.optJSONObject("data");
                                deliverResult(topicId, html, jsonObject, callback);
                            }
                        }

                        @Override
                        public void onErrors(JSONArray jsonArray) {
                            // On a server error it still parses, using the stored rules only.
                            deliverResult(topicId, html, null, callback);
                        }
                    });
                } else {
                    deliverResult(topicId, html, null, callback);
                }
            }
        }).start();
    }

    /**
     * Does nothing without a callback, so no parsing is done. A null html, meaning the fetch
     * failed, also skips onAppInfo.
     */
    private void deliverResult(final int topicId, final String html, JSONObject jsonObject, final ParsedPageCallback callback) {
        if (callback != null) {
            SoftwareInfo info = null;
            if (html != null) {
                info = parseAppInfo(topicId, html, jsonObject, callback);
            }
            if (info != null) {
                final SoftwareInfo finalInfo = info;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAppInfo(finalInfo);
                    }
                });
            }
        }
    }

    /**
     * Always starts from the stored master server; sendRequest decides on any failover.
     */
    private HttpURLConnection openConnection(final HttpRequest request) {
        return sendRequest(request, settings().getMasterServerId());
    }

    /**
     * The log and the comment travel in the JSON body together with the default identification
     * parameters.
     */
    public void sendCrashLog(String log, String comment, JsonResponseListener listener) {
        HttpRequest request = new HttpRequest(context);
        request.setScriptName("crashLog.php");
        request.addParam("package", context.getPackageName());
        request.addPostParam("crash_log", log);
        request.addPostParam("comment", comment);

        requestJson(request, listener);
    }

    /**
     * Posts the login form on a new thread. Success means a member_id cookie that is not
     * "deleted". The cookies found, or "" on failure, are stored in every case where a connection
     * opened.
     */
    public void loginAsync(final String username, final String password, final boolean hidden, final String captcha, final String captchaTime, final String captchaSig, final String cookie, final LoginCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Caution! When encoding data, we used Windows-1251(cp1251)
                HttpRequest request = new HttpRequest(settings().getParseRule("login_url"));
                // Both URL-encoding and body writing use this charset, because buildBody and
                // sendRequest read it from the request.
                request.setCharset("Windows-1251");
                request.addPostParam("return", "http://4pda.ru/forum/index.php?act=idx");
                request.addPostParam("login", username);
                request.addPostParam("password", password);
                request.addPostParam("hidden", hidden ? "1" : "0");
                request.addPostParam("captcha-time", captchaTime);
                request.addPostParam("captcha-sig", captchaSig);
                request.addPostParam("captcha", captcha);
                // The form needs this explicit type, because sendRequest sets none for a POST.
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                // Usually the cookie received with the captcha from fetchCaptcha.
                request.addHeader("Cookie", cookie);
                request.addHeader("Cookie2", "$Version=1");
                request.addHeader("Accept-Encoding", "identity");

                // A base URL means no failover; redirects are off for this POST, so the login
                // response's own cookies are read.
                HttpURLConnection connection = openConnection(request);
                String pdaCookie = "";
                String result = "";
                if (connection != null) {
                    pdaCookie = extractCookies(connection.getHeaderFields());
                    log("[forum auth] Get cookie: " + (pdaCookie.length() > 0 ? "received" : "empty"));
                    // Without a valid session cookie, the error text is read from the response
                    // body.
                    if (!pdaCookie.contains("member_id") || pdaCookie.contains("member_id=deleted")) {
                        pdaCookie = "";
                        try {
                            // For a status of 400 or above, getInputStream throws, and the
                            // exception message becomes the error.
                            InputStream inputStream = connection.getInputStream();
                            String responseBody;
                            try {
                                responseBody = readStream(inputStream, "windows-1251");
                            } finally {
                                inputStream.close();
                            }

                            // MULTILINE lets ^ and $ in the rule match at line boundaries.
                            // readStream removes line breaks, though, so the whole body is one
                            // line.
                            Pattern pattern = java.util.regex.Pattern.compile(settings().getParseRule("login_form_errors"), Pattern.MULTILINE);
                            Matcher matcher = pattern.matcher(responseBody);
                            if (matcher.find()) {
                                result = Html.fromHtml(matcher.group(1)).toString().trim();
                            } else {
                                // The page had no recognisable error message.
                                result = context.getString(R.string.error_unknown);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            result = e.getMessage();
                        }
                    }

                    // Overwrites any earlier session, so a failed login also clears it.
                    settings().setCookies(pdaCookie);
                    connection.disconnect();
                }

                final String finalPdaCookie = pdaCookie;
                final String finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // When no connection opened, only onLoginResult(false) is sent, since
                            // the result text is empty.
                            callback.onLoginResult(finalPdaCookie.length() > 0);
                            if (!TextUtils.isEmpty(finalResult)) {
                                callback.onLoginError(finalResult);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    public static interface LoginCallback {
        public void onLoginResult(boolean success);

        public void onLoginError(String result);
    }

    /**
     * Results of requestJson. onResponse follows runOnCallerThread, onNotices always goes through
     * the Handler, and onErrors is called directly on the worker thread.
     */
    public interface JsonResponseListener {
        /**
         * true makes onResponse run on requestJson's worker thread instead of the Handler's
         * thread.
         */
        boolean runOnCallerThread();

        void onResponse(JSONObject jsonObject);

        void onErrors(JSONArray errorsArray);

        void onNotices(JSONArray noticesArray);
    }

    /**
     * Base class with no effect, for listeners that override only what they need.
     */
    public static class EmptyJsonListener implements JsonResponseListener {

        @Override
        public boolean runOnCallerThread() {
            // Responses are delivered through the Handler by default.
            return false;
        }

        @Override
        public void onResponse(JSONObject jsonObject) {

        }

        public void onErrors(JSONArray jsonArray) {

        }

        public void onNotices(JSONArray jsonArray) {

        }
    }

    /**
     * Checks the session cookie on a new thread at most once per 24 hours. Both callbacks run on
     * that thread, not through the Handler.
     */
    public void checkCookie(final String cookie, @NonNull final CookieCheckCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The check runs only for a non-empty cookie when the last check is older than 24
                // hours; for example, it runs after 25 hours and is skipped after 23.
                if (!TextUtils.isEmpty(cookie) && settings().getLong("date_forum_cookie_checked", 0) < new Date().getTime() - 24 * 60 * 60 * 1000) {
                    // A base URL request, so no failover, and no default parameters.
                    HttpRequest request = new HttpRequest(settings().getParseRule("fav_url"));
                    request.addHeader("Cookie", cookie);
                    HttpURLConnection connection = openConnection(request);
                    if (connection != null) {
                        // The time is saved only once a connection opened, so an offline attempt
                        // is tried again on the next call.
                        settings().putLong("date_forum_cookie_checked", new Date().getTime());
                        try {
                            // Any status except 404 counts as valid; an IOException here calls
                            // neither branch.
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                                log("[check cookie] cookie valid");
                                callback.onCookieChecked(true);
                            } else {
                                log("[check cookie] cookie not valid");
                                callback.onCookieChecked(false);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            connection.disconnect();
                        }
                    }
                }
                // Reached whether the check ran, was skipped or failed with an IOException.
                callback.onFinished();
            }
        }).start();
    }

    public interface CookieCheckCallback {
        public void onCookieChecked(boolean isValid);

        public void onFinished(); // must be called always
    }

    /**
     * Loads the user's profile page on a new thread with cookies and posts the icon source, or
     * null, through the Handler.
     */
    public void fetchUserIcon(final String id, final UserIconCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The id is used as the replacement text, so the user_id marker becomes that
                // value.
                String url = settings().getParseRule("forum_url_show_user").replaceAll("%user_id%", id);

                // fetchHtml gives "" on failure, so a failed fetch finds no match and reports
                // null.
                final String form = fetchHtml(url, true, null).replaceAll(settings().getParseRule("html_modify_pattern"), settings().getParseRule("html_modify_replacement"));
                if (callback == null) {
                    return;
                }
                if (form != null) {
                    java.util.regex.Pattern form_user_icon_pattern = java.util.regex.Pattern.compile(settings().getParseRule("user_icon"));
                    final java.util.regex.Matcher matcher = form_user_icon_pattern.matcher(form);
                    if (matcher.find()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The matched source is HTML-decoded, so entities such as &amp;
                                // become plain characters.
                                callback.onUserIcon(Html.fromHtml(matcher.group(1)).toString());
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onUserIcon(null);
                            }
                        });
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUserIcon(null);
                        }
                    });
                }
            }
        }).start();
    }

    public static interface CaptchaCallback {
        public void onCaptcha(String captchaUrl, String captchaTime, String captchaSig, String cookie);
    }

    /**
     * Loads the login page on a new thread and extracts the captcha image URL, time and signature
     * from the captcha block. It posts them with the page's cookies, since loginAsync needs each
     * of these values. Any value not found is null, and an exception means no callback at all.
     */
    public void fetchCaptcha(final CaptchaCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A base URL request, so there are no default parameters and no failover.
                    HttpRequest request = new HttpRequest(settings().getParseRule("login_url"));
                    final HttpResponse response = fetch(request);
                    // A failed fetch has a null body, and the exception this causes is caught
                    // below without a callback.
                    final String html = response.body.replaceAll(settings().getParseRule("html_modify_pattern"), settings().getParseRule("html_modify_replacement"));
                    String imageUrl = null;
                    String captcha_time = null;
                    String captcha_sig = null;
                    // The three values are searched only inside the captcha block found here;
                    // without it, all three stay null.
                    Matcher form_captcha_m = Pattern.compile(settings().getParseRule("login_form_captcha_div")).matcher(html);
                    if (form_captcha_m.find()) {
                        String captchaDiv = form_captcha_m.group(1);
                        Matcher m = Pattern.compile(settings().getParseRule("login_form_captcha_time")).matcher(captchaDiv);
                        if (m.find()) {
                            captcha_time = m.group(1);
                        }
                        m = Pattern.compile(settings().getParseRule("login_form_captcha_sig")).matcher(captchaDiv);
                        if (m.find()) {
                            captcha_sig = m.group(1);
                        }
                        m = Pattern.compile(settings().getParseRule("login_form_captcha_url")).matcher(captchaDiv);
                        if (m.find()) {
                            imageUrl = m.group(1);
                        }
                    }
                    if (callback != null) {
                        final String captchaUrl = imageUrl;
                        final String captchaTime = captcha_time;
                        final String captchaSig = captcha_sig;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCaptcha(captchaUrl, captchaTime, captchaSig, response.cookies);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the request on a new thread and sorts the JSON reply: status "ok" goes to onResponse,
     * status "error" to onErrors, and a missing status or empty body gives a local error.
     * Unparseable JSON sends onResponse(null) through the Handler. Connection errors arrive as the
     * JSON made by buildErrorJson.
     */
    public void requestJson(final HttpRequest request, final JsonResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Offline or unconnected requests give an empty response, which ends in the
                    // empty-content branch below.
                    HttpResponse response = fetch(request);
                    if (response != null && response.getBodyOrError() != null && response.getBodyOrError().length() > 0) {
                        // With no listener, the request is still sent but its reply is ignored,
                        // including the meta settings.
                        if (listener == null) {
                            return;
                        }
                        // getBodyOrError is called again here and yields the same string as in the
                        // check above.
                        final JSONObject responseObject = new JSONObject(response.getBodyOrError());
                        if (responseObject.has("status")) {
                            if (responseObject.optString("status").equals("ok")) {
                                // On the caller thread, onResponse runs before the meta values
                                // below are stored; when posted, the order depends on when the
                                // Handler runs it.
                                if (listener.runOnCallerThread()) {
                                    listener.onResponse(responseObject);
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onResponse(responseObject);
                                        }
                                    });
                                }
                                // meta is read only for ok responses and updates the stored flags
                                // and device id even for an EmptyJsonListener.
                                if (responseObject.has("meta")) {
                                    JSONObject meta = responseObject.optJSONObject("meta");
                                    if (meta != null) {
                                        if (meta.has("moderator")) {
                                            settings().setFullVersionActive(meta.optBoolean("moderator"));
                                        }
                                        if (meta.has("licensed")) {
                                            settings().setFullVersion(meta.optBoolean("licensed"));
                                        }
                                        if (meta.has("uuid")) {
                                            settings().setDeviceId(meta.optString("uuid"));
                                        }
                                        if (meta.has("websocket_blocked")) {
                                            settings().put("websocket_blocked", Boolean.valueOf(meta.optBoolean("websocket_blocked")));
                                        }
                                    }
                                }

                                if (responseObject.has("notices")) {
                                    final JSONArray notices = responseObject.optJSONArray("notices");
                                    if (notices != null && notices.length() > 0) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onNotices(notices);
                                            }
                                        });

                                    }
                                }
                            } else if (responseObject.optString("status").equals("error")) {
                                // onErrors runs directly on this worker thread, not through the
                                // Handler.
                                JSONArray errors = responseObject.optJSONArray("errors");
                                AppUtils.containsError(errors);
                                listener.onErrors(errors);
                            }
                            // Warnings are shown for any response that has a status, each as a
                            // Toast on the Handler's thread.
                            if (responseObject.has("warning")) {
                                JSONArray warning = responseObject.optJSONArray("warning");
                                for (int i = 0; i < warning.length(); i++) {
                                    final JSONObject warn = warning.optJSONObject(i);
                                    if (warn.has("warning")) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context.getApplicationContext(), warn.optString("warning"), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            // A JSON object without a status field is reported as wrong content.
                            JSONArray errors = new JSONArray();
                            JSONObject error = new JSONObject();
                            error.put("error", context.getString(R.string.error_wrong_content));
                            errors.put(error);
                            AppUtils.containsError(errors);
                            listener.onErrors(errors);
                        }
                    } else {
                        // The empty-content error is built and checked even when no listener is
                        // set.
                        JSONArray errors = new JSONArray();
                        JSONObject error = new JSONObject();
                        error.put("error", context.getString(R.string.error_empty_content));
                        errors.put(error);
                        AppUtils.containsError(errors);
                        if (listener != null) {
                            listener.onErrors(errors);
                        }
                    }
                } catch (JSONException e) {
                    // Covers unparseable bodies and errors thrown while building the local errors.
                    e.printStackTrace();
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResponse(null);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Sends without a caller listener; the reply still updates the meta settings and shows any
     * warnings.
     */
    public void requestJsonDefault(HttpRequest request) {
        requestJson(request, new EmptyJsonListener());
    }

}
