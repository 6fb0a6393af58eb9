/*
 * Carries an HTTP failure as an IOException, together with the status code and, once setResponse
 * has been called, the response content type and body. toHtml renders these as an HTML fragment
 * with one bold-labelled line for each known item. The body is decoded as plain text or through
 * ProtoDecoder, depending on the content type.
 */
package com.app.net.http;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

public class HttpResponseException extends IOException {
    /**
     * Stays 0 unless it is passed to a constructor or to setHttpCode, and toHtml then prints 0.
     */
    protected int httpCode;
    protected String responseType;
    protected byte[] responseBody;

    public HttpResponseException(String msg) {
        super(msg);
    }

    public HttpResponseException(String msg, int httpCode) {
        super(msg);
        this.httpCode = httpCode;
    }

    public HttpResponseException(String msg, Throwable cause) {
        super(msg);
        initCause(cause);
    }

    // Falls back to an empty string when the body cannot be parsed
    private String parseProtoBody() {
        String res = "";

        try {
            res = ProtoDecoder.parseFrom(responseBody).getPayload().getText();
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        return res;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public void setResponse(String type, byte[] body) {
        this.responseType = type;
        this.responseBody = body;
    }

    public String toHtml() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("<b>HTTP code</b> : ")
                .append(httpCode)
                .append("<br>");
        stringBuilder.append("<b>Error</b> : ")
                .append(getMessage())
                .append("<br>");

        if (responseType != null) {
            stringBuilder.append("<b>Response type</b> : ")
                    .append(responseType)
                    .append("<br>");
        }

        if (responseBody != null) {
            String res = null;

            // The content type is matched by substring, so a value such as "text/plain;
            // charset=utf-8" still selects plain-text output.
            if (responseType != null && responseType.contains("text/plain")) {
                // The body is decoded with the platform default charset, and each newline becomes
                // the two characters backslash and n, so "a\nb" shows on one line as a\nb.
                res = new String(responseBody).replaceAll("\n", "\\\\n");
            } else if (responseType != null && responseType.contains("protobuf")) {
                res = parseProtoBody();
            }

            // For any other content type, res stays null and no Response line is written, although
            // the type line still appears.
            if (res != null) {
                stringBuilder.append("<b>Response</b> : ")
                        .append(res)
                        .append("<br>");
            }
        }

        return stringBuilder.toString();
    }
}
