/*
 * Stand-in for the host's root services: the server's OAuth URLs, the settings
 * net.galbenia.ajax.oauthRequestTokenUrl, .oauthAuthorizationUrl and .oauthAccessTokenUrl.
 */
package net.galbenia.ajax.service.internal.util;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;

import javax.servlet.http.HttpServletRequest;

public class RootServices {

    public static RootServicesUtil remote(HttpServletRequest request) {
        return new RootServicesUtil(System.getProperty("net.galbenia.ajax.oauthRequestTokenUrl"),
                System.getProperty("net.galbenia.ajax.oauthAuthorizationUrl"),
                System.getProperty("net.galbenia.ajax.oauthAccessTokenUrl"));
    }
}
