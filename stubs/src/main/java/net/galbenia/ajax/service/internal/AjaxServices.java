/* Stand-in for the host web framework: the outbound whitelist, the setting net.galbenia.ajax.whitelist. */
package net.galbenia.ajax.service.internal;

public class AjaxServices {

    public static boolean isWhitelisted(String uri) {
        return startsWithSetting("net.galbenia.ajax.whitelist", uri);
    }

    /** True when uri starts with one of the comma-separated prefixes of the setting. */
    public static boolean startsWithSetting(String setting, String uri) {
        for (String prefix : System.getProperty(setting, "").split(",")) {
            if (!prefix.trim().isEmpty() && uri.startsWith(prefix.trim())) {
                return true;
            }
        }
        return false;
    }
}
