/*
 * Starts and stops the OpenSocial bundle within the OSGi framework. On start it records the
 * running instance, mounts the proxy, rendering and feature-JavaScript servlets, processes the
 * gadget and feature extension registries, and registers the feature web bundle. On stop it
 * removes the three fixed servlets and clears the instance.
 */
package net.galbenia.web.opensocial.internal;

import net.galbenia.ajax.internal.util.ServletService;
import net.galbenia.web.opensocial.container.internal.FeatureJavascriptServlet;
import net.galbenia.web.opensocial.container.internal.ProxyServlet;
import net.galbenia.web.opensocial.container.internal.RenderingServlet;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {
    static Activator instance;

    public void start(BundleContext context) throws Exception {
        super.start(context);

        // The instance is set before registration, so that OpenSocial.bundle() works for code run
        // during the rest of start.
        instance = this;
        ServletService.registerServlet("/web/services/gadgetProxy", new ProxyServlet());
        ServletService.registerServlet("/web/services/gadgetRender", new RenderingServlet());
        ServletService.registerServlet("/web/services/gadgetJavascript", new FeatureJavascriptServlet());
        RegistryProcessor.start();

        SocialFeaturesWebBundle.startup();
    }

    public void stop(BundleContext context) throws Exception {
        ServletService.unregisterServlet("/web/services/gadgetProxy");
        ServletService.unregisterServlet("/web/services/gadgetRender");
        ServletService.unregisterServlet("/web/services/gadgetJavascript");
        // After this, instance() returns null and OpenSocial.bundle() and bundleContext() fail
        // with a NullPointerException.
        instance = null;
        super.stop(context);
    }

    public static Activator instance() {
        return instance;
    }
}
