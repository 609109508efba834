package net.galbenia.web.opensocial.base;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for gadget token service
 * <p>
 * The Gadget token service provides user identification and gadget request verification though gadget tokens.
 */
public abstract class SecureTokenService {
    /**
     * Volatile so an instance installed by one thread is visible to request threads.
     */
    static volatile SecureTokenService instance;

    public static SecureTokenService instance() {
        return instance;
    }

    public static void setInstance(SecureTokenService instance) {
        SecureTokenService.instance = instance;
    }

    /**
     * MetadataServlet treats a null result as an anonymous user and issues no token or domain.
     */
    public abstract String getRemoteUser(HttpServletRequest request);
    
    /**
     * Converts a token to its string form.
     */
    public abstract String stringForToken(SecureToken token);

    /**
     * Recovers a SecureToken from its string form.
     */
    public abstract SecureToken tokenForString(String token);
}
