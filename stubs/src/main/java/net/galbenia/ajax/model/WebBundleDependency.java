/* Stand-in for the host web framework: a module that a resource needs first. */
package net.galbenia.ajax.model;

public class WebBundleDependency {
    final String moduleId;

    public WebBundleDependency(String moduleId) {
        this.moduleId = moduleId;
    }
}
