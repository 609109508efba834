/*
 * Reads two extension points from the registry when started. Each "application" element of the
 * gadgets point becomes a SocialApplication whose first gadget's file comes from the contributing
 * bundle, and it is immediately mounted as a servlet at its URL. Each element of the features
 * point becomes a Feature. That Feature gets "core" plus the declared dependency ids, and the URLs
 * of its gadget-scoped scripts.
 */
package net.galbenia.web.opensocial.internal;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.galbenia.ajax.internal.ExtensionPointProcessor;
import net.galbenia.ajax.internal.registry.Registry;
import net.galbenia.ajax.internal.util.CacheableOperation;
import net.galbenia.web.opensocial.container.internal.Feature;
import net.galbenia.web.opensocial.discovery.GadgetEntry;
import net.galbenia.web.opensocial.discovery.SocialApplication;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class RegistryProcessor {
    
    /**
     * bundle.getEntry gives a bundle-internal URL. FileLocator.resolve turns it into a URL the
     * content fetcher can open, and an IOException there is rethrown unchecked.
     */
    static GadgetEntry bundleEntry(Bundle bundle, String path) {
        try {
            final URL entry = bundle.getEntry(path);
             
            final URL entryurl = FileLocator.resolve(entry);
       
            return new GadgetEntry(CacheableOperation.fetchResource(entryurl));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
    }


    
    public static void start() {
        
        
        IExtensionRegistry  reg = Registry.instance();
        
        // ExtensionPointProcessor calls addConfigurationElement for each contributed element, and
        // unknown element names are ignored.
        new ExtensionPointProcessor<SocialApplication>(reg, "net.galbenia.web.opensocial.gadgets") {
            @Override
            protected void addConfigurationElement(IConfigurationElement ce, IExtension ext) {
                Bundle owner = Platform.getBundle(ce.getNamespaceIdentifier());
                
                if (ce.getName().equals("application")) {
                    String url = ce.getAttribute("url");
                    
                    // relative URLs are resolved against the contributing bundle's web path
                    if (!url.startsWith("/")) {
                        // A relative url is resolved against the owner's web path. For bundle
                        // my.plugin and url gadget.xml the result is /web/my.plugin/gadget.xml. An
                        // absolute url such as /apps/x is kept as given.
                        URI pluginBase = URI.create("/web/" + owner.getSymbolicName() + "/");
                        url = pluginBase.resolve(url).toString();
                    }

                    
                    // Only the first gadget child is used, and an application without one throws
                    // ArrayIndexOutOfBoundsException.
                    IConfigurationElement gadget = ce.getChildren("gadget")[0];
                    String location = gadget.getAttribute("location");

                    GadgetEntry gd = bundleEntry(owner, location);

                    SocialApplication app = new SocialApplication(url, gd);
                    SocialApplication.register(app);
                
                }

            }
        };
        


        new ExtensionPointProcessor<SocialApplication>(reg, "net.galbenia.web.opensocial.features") {
            @Override
            protected void addConfigurationElement(IConfigurationElement ce, IExtension ext) {
                Bundle owner = Platform.getBundle(ce.getNamespaceIdentifier());
                
                
                String feature = ce.getAttribute("id");
                
                List<String> dependentFeatures = new ArrayList<String>();
                // "core" is always listed first, ahead of any declared dependencies.
                dependentFeatures.add("core");
                List<URL> fixups = new ArrayList<URL>();
                
                for (IConfigurationElement df : ce.getChildren("dependency")) {
                    dependentFeatures.add(df.getAttribute("id"));
                }
                
                
                for (IConfigurationElement js : ce.getChildren("javascript")) {
                    String path = js.getAttribute("path");
                    URL url = owner.getResource(path);
                    String scope = js.getAttribute("scope");
                    
                    // Scripts whose scope is anything other than "gadget" are looked up but not
                    // collected.
                    if ("gadget".equals(scope)) {
                        fixups.add(url);
                    }
                   
                }
                
                Feature.create(feature, dependentFeatures, fixups);

            }
        };

    }
}
