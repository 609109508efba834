/* Stand-in for the host web framework: its development mode, the setting net.galbenia.ajax.devMode. */
package net.galbenia.ajax.internal;

public class AjaxFramework {
    public static boolean DEV_MODE = Boolean.getBoolean("net.galbenia.ajax.devMode");
}
