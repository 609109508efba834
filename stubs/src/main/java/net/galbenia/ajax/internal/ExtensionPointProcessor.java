/* Stand-in for the host web framework: hands each element of an extension point's extensions on. */
package net.galbenia.ajax.internal;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;

public abstract class ExtensionPointProcessor<T> {

    public ExtensionPointProcessor(IExtensionRegistry registry, String pointId) {
        for (IExtension ext : registry.getExtensionPoint(pointId).getExtensions()) {
            for (IConfigurationElement ce : ext.getConfigurationElements()) {
                addConfigurationElement(ce, ext);
            }
        }
    }

    protected abstract void addConfigurationElement(IConfigurationElement ce, IExtension ext);
}
