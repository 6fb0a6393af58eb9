/*
 * Turns an authentication error code into a readable message and carries optional captcha details
 * for display. Both constructors look the code up in ERROR_MESSAGES and fall back to the raw code.
 * toHtml renders the HTTP code, the message and then either captcha, second-step URL or raw
 * response details as HTML.
 */
package com.app.net.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Exception class to conveniently store information about http response errors
 * provided by Google.
 */
public class AuthException extends HttpResponseException {
    /**
     * Known error codes mapped to user-facing text; a code missing from the map becomes the
     * message unchanged, and a null code gives a null message.
     */
    private static final Map<String, String> ERROR_MESSAGES = new HashMap<String, String>() {
            {
                put("BadAuthentication", "Incorrect username or password.");
                put("NotVerified",
                        "The account email address has not been verified. You need to access your Google account directly to resolve the issue before logging in here.");
                put("TermsNotAgreed",
                        "You have not yet agreed to Google's terms, access your Google account directly to resolve the issue before logging in using here.");
                put("CaptchaRequired", "A CAPTCHA is required.");
                put("Unknown",
                        "Unknown or unspecified error; the request contained invalid input or was malformed.");
                put("AccountDeleted", "The user account has been deleted.");
                put("AccountDisabled", "The user account has been disabled.");
                put("ServiceDisabled",
                        "Your access to the specified service has been disabled. (The user account may still be valid.)");
                put("ServiceUnavailable", "The service is not available; try again later.");
            }
        };

    /**
     * Both stay null until set; toHtml picks its branch by which of them are non-null.
     */
    private String captchaUrl;
    private String captchaToken;

    public AuthException(String errorCode) {
        super(ERROR_MESSAGES.containsKey(errorCode) ? ERROR_MESSAGES.get(errorCode)
                : errorCode);
    }

    /**
     * Same lookup as above, then passes the HTTP status to setHttpCode.
     */
    public AuthException(String errorCode, int httpCode) {
        super(ERROR_MESSAGES.containsKey(errorCode) ? ERROR_MESSAGES.get(errorCode)
                : errorCode);
        this.setHttpCode(httpCode);
    }

    public String getCaptchaUrl() {
        return captchaUrl;
    }

    public void setCaptchaUrl(String captchaUrl) {
        this.captchaUrl = captchaUrl;
    }

    /**
     * Argument order is token first, then URL. Setting both selects the captcha branch in toHtml,
     * while setCaptchaUrl alone leads to the two-factor branch.
     */
    public void setCaptcha(String captchaToken, String captchaUrl) {
        this.captchaUrl = captchaUrl;
        this.captchaToken = captchaToken;
    }

    public String getCaptchaToken() {
        return captchaToken;
    }

    @Override
    public String toHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<b>HTTP code</b> : ").append(httpCode).append("<br>");
        sb.append("<b>Error</b> : ").append(getMessage()).append("<br>");
        // Exactly one branch is shown: captcha when both values are set, a two-factor URL when
        // only the URL is, otherwise the inherited response type and body.
        if (captchaToken != null && captchaUrl != null) {
            sb.append("<b>CAPTCHA URL</b> : ").append(captchaUrl).append("<br>");
            sb.append("<b>CAPTCHA Token</b> : ").append(captchaToken).append("<br>");
        } else if (captchaUrl != null) {
            sb.append("<b>Two factor URL</b> : ").append(captchaUrl).append("<br>");
        } else {
            if (responseType != null) {
                sb.append("<b>Response type</b> : ").append(responseType).append("<br>");
            }
            if (responseBody != null) {
                // Body bytes are decoded with the platform default charset and each newline
                // becomes a literal backslash-n, keeping the body on one line.
                sb.append("<b>Response</b> : ").append(new String(responseBody).replaceAll("\n", "\\\\n")).append("<br>");
            }
        }
        return sb.toString();
    }
}
