package com.app.net.http;

import java.util.Map;

public abstract class HttpTransport {
    public abstract byte[] send(String urlStr, Map<String, String> queries, Map<String, String> headers);

    public abstract byte[] sendWithBody(String urlStr, byte[] body, Map<String, String> headers);

    public abstract byte[] fetch(String urlStr, Map<String, String> queries, Map<String, String> headers);
}
