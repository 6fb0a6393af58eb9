package ru.pelnetia.app4pda.auth;

import com.app.net.http.HttpResponseException;
import com.app.net.http.HttpTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP transport of the store client, on HttpURLConnection. An answer with a code of 400 or more
 * is thrown as HttpResponseException, carrying its code, content type and body.
 */
public class DeviceInfo extends HttpTransport {
    private static final int TIMEOUT = 30000;

    public DeviceInfo() {
    }

    @Override
    public byte[] send(String urlStr, Map<String, String> queries, Map<String, String> headers) throws IOException {
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return sendWithBody(urlStr, encode(queries).getBytes("UTF-8"), headers);
    }

    @Override
    public byte[] sendWithBody(String urlStr, byte[] body, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = open(urlStr, headers);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
        return read(connection);
    }

    @Override
    public byte[] fetch(String urlStr, Map<String, String> queries, Map<String, String> headers) throws IOException {
        String query = encode(queries);
        HttpURLConnection connection = open(query.length() > 0 ? urlStr + "?" + query : urlStr, headers);
        connection.setRequestMethod("GET");
        return read(connection);
    }

    private HttpURLConnection open(String urlStr, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setUseCaches(false);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private byte[] read(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                HttpResponseException e = new HttpResponseException("HTTP " + code + " " + connection.getResponseMessage(), code);
                e.setResponse(connection.getContentType(), readAll(connection.getErrorStream()));
                throw e;
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    result.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return result.toByteArray();
    }

    private static String encode(Map<String, String> queries) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (queries != null) {
            for (Map.Entry<String, String> query : queries.entrySet()) {
                if (query.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(query.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(query.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
