/*
 * Stand-in for the host's friends configuration: the setting net.galbenia.ajax.friends,
 * "id=oauthDomain,..." (an OAuth domain is a URL prefix).
 */
package com.ibm.team.jfs.app.friendsconfig;

import java.util.LinkedHashMap;
import java.util.Map;

public class FriendsConfig {
    /** OAuth domain per friend id. */
    final Map<String, String> domains = new LinkedHashMap<String, String>();

    /** The configured friends, or null when none are set. */
    public static FriendsConfig getFriendsConfig() {
        FriendsConfig config = new FriendsConfig();
        for (String friend : System.getProperty("net.galbenia.ajax.friends", "").split(",")) {
            int eq = friend.indexOf('=');
            if (eq > 0) {
                config.domains.put(friend.substring(0, eq).trim(), friend.substring(eq + 1).trim());
            }
        }
        return config.domains.isEmpty() ? null : config;
    }

    /** The friend whose OAuth domain starts the uri, or null. */
    public IFriend getFriendMatchForOauthDomain(String uri) {
        for (final Map.Entry<String, String> friend : domains.entrySet()) {
            if (uri.startsWith(friend.getValue())) {
                return friend::getKey;
            }
        }
        return null;
    }
}
