/* Stand-in for the host's root services document: the server's OAuth URLs. */
package com.ibm.team.jfs.app.discovery.utils;

public class RootServicesUtil {
    final String requestTokenUrl, authorizationUrl, accessTokenUrl;

    public RootServicesUtil(String requestTokenUrl, String authorizationUrl, String accessTokenUrl) {
        this.requestTokenUrl = requestTokenUrl;
        this.authorizationUrl = authorizationUrl;
        this.accessTokenUrl = accessTokenUrl;
    }

    public String getOauthRequestTokenUrl() {
        return requestTokenUrl;
    }

    public String getOauthUserAuthorizationUrl() {
        return authorizationUrl;
    }

    public String getOauthAccessTokenUrl() {
        return accessTokenUrl;
    }
}
