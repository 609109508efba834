/* Stand-in for the host web framework: the platform's extension registry. */
package net.galbenia.ajax.internal.registry;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class Registry {

    public static IExtensionRegistry instance() {
        return Platform.getExtensionRegistry();
    }
}
