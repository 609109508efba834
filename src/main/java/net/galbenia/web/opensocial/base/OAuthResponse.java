package net.galbenia.web.opensocial.base;

import org.apache.http.HttpResponse;

/**
 *  A structure to contain the result of a fetch on an OAuth service provider, which can fail in 
 *  several possible ways.
 */

public class OAuthResponse {

    /**
     * Each instance carries exactly one of these status values.
     */
    public static final int AUTH = 0x1;

    public static final int ERROR = 0x2;

    /**
     * URL of O-auth authorize
     */
    public final String authUrl;

    /**
     * Error description
     */
    public final String message;

    /**
     * The response if there was one
     */
    public final HttpResponse response;

    /**
     * The status
     */
    public final int status;

    /**
     * Private, so instances come only from authorize or error, and in both response stays null.
     */
    private OAuthResponse(int status, String url, String message, HttpResponse response) {
        this.authUrl = url;
        this.status = status;
        this.message = message;
        this.response = response;
    }

    /**
     * Status AUTH, carrying the URL to send the user to, with no message.
     */
    public static OAuthResponse authorize(String authUrl) {
        return new OAuthResponse(AUTH, authUrl, null, null);
    }

    public static OAuthResponse error(String message) {
        return new OAuthResponse(ERROR, null, message, null);
    }
}
