/*
 * Abstract HTTP client contract: three request methods take a URL and a header map, plus either
 * queries or a raw body, and return the response bytes or throw IOException.
 */
package com.app.net.http;

import java.io.IOException;
import java.util.Map;

public abstract class HttpTransport {
    public abstract byte[] send(String urlStr, Map<String, String> queries, Map<String, String> headers) throws IOException;

    public abstract byte[] sendWithBody(String urlStr, byte[] body, Map<String, String> headers) throws IOException;

    public abstract byte[] fetch(String urlStr, Map<String, String> queries, Map<String, String> headers) throws IOException;
}
