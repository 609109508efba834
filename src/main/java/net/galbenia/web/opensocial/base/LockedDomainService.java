package net.galbenia.web.opensocial.base;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for gadget locked-domain service
 * <p>
 * The gadget locked domain service allows a domain to be calculated for a
 * gadget and a viewer.
 */
public abstract class LockedDomainService {
	/**
	 * Volatile so an instance set at startup is visible to every request thread. It is null until
	 * setInstance runs.
	 */
	static volatile LockedDomainService instance;

	/**
	 * Gets the domain for a viewer and a gadget.
	 * 
	 * @param req the request
	 * @param token the token with lock domain.
	 * @return the prefix domain for the viewer and request.
	 */
	public abstract String domainFor(HttpServletRequest req, SecureToken token);

	/**
	 * Determines if we are in an environment in which locked domains services
	 * are supported.
	 * 
	 * @return true if locked domains are supported.
	 */
	public abstract boolean isSupported();

	/**
	 * Returns null when no service has been installed. MetadataServlet calls domainFor on the
	 * result without checking.
	 */
	public static LockedDomainService instance() {
		return instance;
	}

	public static void setInstance(LockedDomainService instance) {
		LockedDomainService.instance = instance;
	}

}
