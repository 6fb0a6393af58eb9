/*
 * Runs a store session over an HttpTransport. Setters fill the shared state first: transport,
 * client info, locale, gsf id and token. Sign-in then returns tokens, the double check-in returns
 * the gsf id, and store calls send both in their headers. The code needs this order: sign in for
 * ac2dm, check in twice, set the gsf id, sign in for androidmarket, set the token, then call the
 * store. Each store answer passes through execute, and each store call's HTTP failure passes
 * through error, which turns a 401 into an AuthException so the caller can renew the token.
 */
package com.app.net.http;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.pelnetia.app4pda.auth.ClientInfo;

/**
 * Store API client. Signs in with ClientLogin ({base}/auth), registers the device with two
 * check-ins ({base}/checkin) and then calls the store ({base}/fdfe/...) with the token and the
 * gsf id. The base address comes from the device-info provider.
 */
public class et {
    /**
     * Set through a(HttpTransport) before any call. Sign-in, check-in and store requests all go
     * through it, so any call made while it is null fails with a NullPointerException.
     */
    private HttpTransport transport;
    /**
     * Supplies the base address, user agent, SDK and Play services versions, check-in request and
     * device configuration. loginParams, checkin and fdfeUrl all dereference it, so it must be set
     * before any of them runs.
     */
    private ClientInfo clientInfo;
    /**
     * Defaults to the JVM locale. Its lowercased country and its language go into sign-in, and
     * "language-country" becomes Accept-Language, for example "en-US" for Locale.US.
     */
    private Locale locale = Locale.getDefault();
    /**
     * Hex android id from the check-in. Every store request sends it as X-DFE-Device-Id, and store
     * sign-in sends it as androidId when it is not null.
     */
    private String gsfId;
    /**
     * Store token, read by fdfeHeaders at each request, so replacing it with a(String) affects
     * only later calls.
     */
    private String token;

    /**
     * Patch formats of a delivery request, sent as the "pf" parameter.
     */
    public enum a_2 {
        /**
         * Only the number 2 goes on the wire as "pf"; the constant's name is never sent.
         */
        GZIPPED_GDIFF(2);

        private final int value;

        a_2(int value) {
            this.value = value;
        }
    }

    public et() {
    }

    public void a(HttpTransport transport) {
        this.transport = transport;
    }

    public void a(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void a(Locale locale) {
        this.locale = locale;
    }

    /**
     * Give it the hex id that a(email, ac2dmToken) returns, before store sign-in, if androidId is
     * to be sent.
     */
    public void b(String gsfId) {
        this.gsfId = gsfId;
    }

    /**
     * Takes the androidmarket token from a(email, password, ...); nothing sends it until the next
     * store call builds its headers.
     */
    public void a(String token) {
        this.token = token;
    }

    /**
     * Signs in for the "ac2dm" service and returns its token, which the second check-in needs.
     */
    public String b(String email, String password, String captchaToken, String captchaAnswer) throws HttpResponseException {
        Map<String, String> params = loginParams(email, password, captchaToken, captchaAnswer);
        params.put("service", "ac2dm");
        // login copies this app value into the "app" header as well.
        params.put("app", "com.google.android.gsf");
        params.put("add_account", "1");
        return login(params);
    }

    /**
     * Signs in for the store ("androidmarket") and returns the token sent with every store call.
     */
    public String a(String email, String password, String captchaToken, String captchaAnswer) throws HttpResponseException {
        Map<String, String> params = loginParams(email, password, captchaToken, captchaAnswer);
        params.put("service", "androidmarket");
        params.put("app", "com.android.vending");
        // Without a gsf id the sign-in goes out without androidId, so the check-in must run first
        // for the store token to be tied to the device.
        if (gsfId != null) {
            params.put("androidId", gsfId);
        }
        return login(params);
    }

    /**
     * Checks the device in twice and returns the android id (the gsf id) in hex. The second
     * check-in ties the id to the account through the ac2dm token.
     */
    public String a(String email, String ac2dmToken) throws HttpResponseException {
        // Both check-ins start from this one base request, so the second differs only in id,
        // security token and the two account cookies.
        AndroidCheckinRequest request = clientInfo.getCheckinRequest();
        RecordMessage first = checkin(request.toByteArray());
        // A zero id means the server assigned none. Stopping here keeps the second check-in from
        // going out with id 0.
        if (first.getTimestamp() == 0) {
            throw new HttpResponseException("Check-in returned no android id");
        }
        // The email, wrapped in brackets, is the first cookie and the ac2dm token is the second;
        // the order of the addAccountCookie calls sets their order in the request.
        AndroidCheckinRequest second = request.toBuilder()
                .setId(first.getTimestamp())
                .setSecurityToken(first.getUpdatedAt())
                .addAccountCookie("[" + email + "]")
                .addAccountCookie(ac2dmToken)
                .build();
        // The second answer is not read. Only a failure matters, and it propagates as
        // HttpResponseException.
        checkin(second.toByteArray());
        // An id of 255 returns "ff". toHexString treats the long as unsigned, so a negative id
        // gives 16 hex digits.
        return Long.toHexString(first.getTimestamp());
    }

    /**
     * Sends the device configuration, so the store answers for this device.
     */
    public ProtoDecoder a() throws HttpResponseException {
        // The configuration is read from clientInfo at each call, so a different clientInfo
        // uploads a different device.
        UploadDeviceConfigRequest request = UploadDeviceConfigRequest.newBuilder()
                .setDeviceConfiguration(clientInfo.getDeviceConfiguration())
                .build();
        try {
            return post("uploadDeviceConfig", request.toByteArray());
        } catch (HttpResponseException e) {
            throw e;
        } catch (IOException e) {
            throw new HttpResponseException(e.getMessage(), e);
        }
    }

    public DetailsResponse c(String packageName) throws IOException {
        Map<String, String> params = new HashMap<>();
        // The package name goes out as "doc". Through get, a 401 arrives as AuthException and an
        // error text in the answer arrives as HttpResponseException.
        params.put("doc", packageName);
        return get("details", params).getResponse().getDetailsResponse();
    }

    /**
     * The answer holds one entry per name, in the order of the names.
     */
    public BulkDetailsResponse a(List<String> packageNames) throws IOException {
        // The names go in the protobuf body, in list order, not in the URL; an empty list still
        // sends a request.
        BulkDetailsRequest request = BulkDetailsRequest.newBuilder().addAllDocid(packageNames).build();
        return post("bulkDetails", request.toByteArray()).getResponse().getBulkDetailsResponse();
    }

    /**
     * vc and ot are sent as decimal text: version 42 and offer type 1 become "42" and "1".
     */
    public CacheSnapshot a(String packageName, int versionCode, int offerType) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("doc", packageName);
        params.put("vc", String.valueOf(versionCode));
        params.put("ot", String.valueOf(offerType));
        try {
            // Unlike get, this uses transport.send, the same call sign-in uses, but the answer
            // still passes through execute and failures through error.
            return execute(transport.send(fdfeUrl("purchase"), params, fdfeHeaders())).getResponse().getBuyResponse();
        } catch (HttpResponseException e) {
            throw error(e);
        }
    }

    /**
     * The installed version and the patch format are sent only when a version is installed.
     */
    public da a(String packageName, int installedVersionCode, int versionCode, int offerType, a_2 patchFormat, String downloadToken) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("doc", packageName);
        params.put("vc", String.valueOf(versionCode));
        params.put("ot", String.valueOf(offerType));
        // Installed 10 with target 12 and GZIPPED_GDIFF adds bvc=10 and pf=2. Installed 0 adds
        // neither, and patchFormat is then not read.
        if (installedVersionCode > 0) {
            params.put("bvc", String.valueOf(installedVersionCode));
            params.put("pf", String.valueOf(patchFormat.value));
        }
        // A null or empty token is left out instead of being sent as an empty dtok.
        if (downloadToken != null && downloadToken.length() > 0) {
            params.put("dtok", downloadToken);
        }
        return get("delivery", params).getResponse().getDeliveryResponse();
    }

    private Map<String, String> loginParams(String email, String password, String captchaToken, String captchaAnswer) {
        Map<String, String> params = new HashMap<>();
        params.put("Email", email);
        params.put("Passwd", password);
        params.put("accountType", "HOSTED_OR_GOOGLE");
        params.put("has_permission", "1");
        params.put("source", "android");
        // Lowercasing with Locale.US keeps the result independent of the default locale's case
        // rules, so "US" becomes "us".
        params.put("device_country", locale.getCountry().toLowerCase(Locale.US));
        params.put("lang", locale.getLanguage());
        params.put("sdk_version", String.valueOf(clientInfo.getSdkVersion()));
        params.put("google_play_services_version", String.valueOf(clientInfo.getPlayServicesVersion()));
        // The captcha token and answer from an earlier refusal are added as a pair, and only when
        // the token is not empty.
        if (captchaToken != null && captchaToken.length() > 0) {
            params.put("logintoken", captchaToken);
            params.put("logincaptcha", captchaAnswer);
        }
        return params;
    }

    /**
     * The answer is "key=value" lines. A refusal carries Error, and CaptchaToken with CaptchaUrl
     * for a captcha, or Url alone for a sign-in that must go through the browser.
     */
    private String login(Map<String, String> params) throws HttpResponseException {
        String url = clientInfo.getBaseUrl() + "/auth";
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", clientInfo.getUserAgent());
        // The app header repeats the app parameter, so each caller must put "app" into params
        // before calling login.
        headers.put("app", params.get("app"));
        Map<String, String> answer;
        try {
            // On success only the Auth or Token key is read from the parsed lines.
            answer = parseLines(transport.send(url, params, headers));
        } catch (HttpResponseException e) {
            // A refusal's body also holds key=value lines. A null body gives an empty map, and the
            // HTTP message is then used.
            answer = parseLines(e.responseBody);
            // An Error line wins over the HTTP message: a line "Error=X" makes X the exception
            // message.
            AuthException authException = new AuthException(answer.containsKey("Error") ? answer.get("Error") : e.getMessage(), e.httpCode);
            authException.setResponse(e.responseType, e.responseBody);
            // CaptchaToken is checked before Url, so an answer with both is reported as a captcha.
            // Relative addresses are resolved against the auth address.
            if (answer.containsKey("CaptchaToken")) {
                authException.setCaptcha(answer.get("CaptchaToken"), resolve(url, answer.get("CaptchaUrl")));
            } else if (answer.containsKey("Url")) {
                authException.setCaptchaUrl(resolve(url, answer.get("Url")));
            }
            throw authException;
        } catch (IOException e) {
            throw new HttpResponseException(e.getMessage(), e);
        }
        // Auth is preferred and Token is the fallback. If both are missing or empty, the answer
        // carried no usable token.
        String auth = answer.containsKey("Auth") ? answer.get("Auth") : answer.get("Token");
        if (auth == null || auth.length() == 0) {
            throw new AuthException("Unknown");
        }
        return auth;
    }

    private RecordMessage checkin(byte[] body) throws HttpResponseException {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", clientInfo.getUserAgent());
        headers.put("Content-Type", "application/x-protobuffer");
        try {
            // Both the request and the answer are protobuf bytes. The parsed RecordMessage gives
            // the id and security token that the second check-in reuses.
            return RecordMessage.parseFrom(transport.sendWithBody(clientInfo.getBaseUrl() + "/checkin", body, headers));
        } catch (HttpResponseException e) {
            throw e;
        } catch (IOException e) {
            throw new HttpResponseException(e.getMessage(), e);
        }
    }

    /**
     * A 401 becomes an AuthException, so the caller can renew the token.
     */
    private ProtoDecoder get(String path, Map<String, String> params) throws IOException {
        try {
            return execute(transport.fetch(fdfeUrl(path), params, fdfeHeaders()));
        } catch (HttpResponseException e) {
            throw error(e);
        }
    }

    private ProtoDecoder post(String path, byte[] body) throws IOException {
        Map<String, String> headers = fdfeHeaders();
        // The content type is added only for requests with a body; get sends none.
        headers.put("Content-Type", "application/x-protobuf");
        try {
            return execute(transport.sendWithBody(fdfeUrl(path), body, headers));
        } catch (HttpResponseException e) {
            throw error(e);
        }
    }

    /**
     * An error text in the answer's commands becomes the exception message, such as the
     * DF-DFERH-01 of an expired token.
     */
    private ProtoDecoder execute(byte[] body) throws IOException {
        // A body that does not parse fails here, before the text check and without going through
        // error.
        ProtoDecoder answer = ProtoDecoder.parseFrom(body);
        // A successful HTTP answer can still carry an error text. Turning it into an exception
        // means callers never receive a result that holds one.
        if (answer.getPayload().hasText()) {
            throw new HttpResponseException(answer.getPayload().getText());
        }
        return answer;
    }

    /**
     * The error text in the body's commands replaces the bare HTTP message when there is one.
     */
    private HttpResponseException error(HttpResponseException e) {
        String message = e.getMessage();
        // A body is parsed only when its content type contains "protobuf"; any other body keeps
        // the HTTP message.
        if (e.responseType != null && e.responseType.contains("protobuf") && e.responseBody != null) {
            try {
                // A body that fails to parse is ignored and the HTTP message stays. An empty text
                // also counts as none.
                String text = ProtoDecoder.parseFrom(e.responseBody).getPayload().getText();
                if (text.length() > 0) {
                    message = text;
                }
            } catch (InvalidProtocolBufferException ignored) {
            }
        }
        // Only 401 maps to AuthException. Every other code keeps the plain type with the same
        // code.
        HttpResponseException result = e.httpCode == 401 ? new AuthException(message, 401) : new HttpResponseException(message, e.httpCode);
        // The original content type and body are copied over so callers can still inspect them.
        result.setResponse(e.responseType, e.responseBody);
        return result;
    }

    private String fdfeUrl(String path) {
        // For a base B and path "details" this yields B + "/fdfe/details". The base is read at
        // each call.
        return clientInfo.getBaseUrl() + "/fdfe/" + path;
    }

    private Map<String, String> fdfeHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The headers are rebuilt for each request, so the current token and gsf id are always the
        // ones sent.
        headers.put("Authorization", "GoogleLogin auth=" + token);
        headers.put("X-DFE-Device-Id", gsfId);
        headers.put("User-Agent", clientInfo.getUserAgent());
        // A locale with no country gives a value like "en-", since the dash is always added.
        headers.put("Accept-Language", locale.getLanguage() + "-" + locale.getCountry());
        return headers;
    }

    private static Map<String, String> parseLines(byte[] body) {
        Map<String, String> result = new HashMap<>();
        if (body != null) {
            // Splits on newline only; trim removes a trailing carriage return. The bytes are
            // decoded with the platform default charset.
            for (String line : new String(body).split("\n")) {
                int i = line.indexOf('=');
                // i > 0 skips lines with no '=' and lines that start with it. Only the first '='
                // splits, so "a=b=c" maps a to "b=c", and a repeated key keeps its last value.
                if (i > 0) {
                    result.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
            }
        }
        return result;
    }

    private static String resolve(String base, String url) {
        try {
            // A relative reference is resolved against base and an absolute one replaces it. A
            // MalformedURLException, which is an IOException, falls back to the raw text.
            return new URL(new URL(base), url).toString();
        } catch (IOException e) {
            return url;
        }
    }
}
