/* Stand-in for the host web framework: the gadget whitelist, the setting net.galbenia.ajax.gadgetWhitelist. */
package net.galbenia.ajax.service.sso;

import net.galbenia.ajax.service.internal.AjaxServices;

public class CookieFilter {
    static final CookieFilter INSTANCE = new CookieFilter();

    public static CookieFilter getInstance() {
        return INSTANCE;
    }

    public boolean isGadgetWhitelisted(String url) {
        return AjaxServices.startsWithSetting("net.galbenia.ajax.gadgetWhitelist", url);
    }

    /** The cookies to pass on to the gadget at url: all of them when it is whitelisted, else null. */
    public String filterGadget(String url, String cookies) {
        return isGadgetWhitelisted(url) ? cookies : null;
    }
}
