/* Stand-in for the host web framework: the server's bootstrap settings. */
package net.galbenia.ajax;

public class BootstrapProperties {

    /** The setting net.galbenia.ajax.frontsideUrl: the URL users reach the server at. */
    public static String getFrontsideUrl() {
        return System.getProperty("net.galbenia.ajax.frontsideUrl");
    }
}
