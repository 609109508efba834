/*
 * Exposes each social feature's container scripts as a JavaScript module of the web bundle
 * "opensocial.internal". A module id names its feature after the container namespace. The module
 * depends on the container modules of the feature's dependencies, refreshes and reports state
 * across all its scripts, and writes a dojo.provide header followed by each script's text.
 */
package net.galbenia.web.opensocial.internal;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.WebBundle;
import net.galbenia.ajax.model.WebBundleDependency;
import net.galbenia.web.opensocial.container.internal.Feature;

/**
 * WebBundle for the JS modules of the social container features.
 *
 * One bundle id namespace is used for all modules.
 * <p>
 * A module opensocial.internal.container.featurename provides the container
 * scripts of that feature.
 */
public class SocialFeaturesWebBundle extends WebBundle {
    static final String ID = "opensocial.internal"; //$NON-NLS-1$

    static final String NAMESPACE_CONTAINER = "opensocial.internal.container"; //$NON-NLS-1$

    SocialFeaturesWebBundle(){
        super(ID);
    }


    /*
     * (non-Javadoc)
     * @see net.galbenia.ajax.model.WebBundle#createModule(java.lang.String)
     */
    @Override
    public Resource createModule(String mid) {

        boolean container = mid.startsWith(NAMESPACE_CONTAINER);

        // The prefix and its dot are stripped whether or not the id carries that prefix. For
        // opensocial.internal.container.rpc the feature is "rpc", and an id shorter than the
        // prefix throws StringIndexOutOfBoundsException.
        String feature = mid.substring(NAMESPACE_CONTAINER.length() + 1);

        return new FeatureJavascript(mid, feature, container);
    }

    public static void startup() {
        new SocialFeaturesWebBundle().register();
    }

    /**
     * Module combining the container scripts of a feature.
     */
    static class FeatureJavascript extends Resource {
        final Feature feature;
        final List<Resource> scripts;
        volatile long lastModified;

        protected FeatureJavascript(String mid, String feature, boolean container) {
            super(JavaScriptResource.TYPE, mid);

            String providePrefix = NAMESPACE_CONTAINER + ".";

            this.feature = Feature.named(feature);

            for (String dep : this.feature.getDependencies()) {
                // Each dependency maps to a sibling module, so "core" becomes a dependency on
                // opensocial.internal.container.core.
                addDependency(new WebBundleDependency(providePrefix + dep));
            }

            List<Resource> scripts = new ArrayList<Resource>();

            // Script order is kept from the feature, and write emits the scripts in that order.
            List<URL> resources = this.feature.getContainerScripts();

            for (URL url : resources) {
                scripts.add(new JavaScriptResource(url, url.toString()));
            }

            this.scripts = scripts;

        }

        /**
         * Combines the state of all scripts.
         */
        @Override
        public void getState(RenderContext context, State state) {
            for (Resource r : scripts) {
                r.getState(context, state);
            }
        }

        @Override
        public boolean internalRefresh(RenderContext context) {
            boolean modified = false;

            for (Resource r : scripts) {
                // The non-short-circuit |= refreshes every script even after one reports a change,
                // and the result is true if any changed.
                modified |= r.internalRefresh(context);
            }

            return modified;
        }

        @Override
        public void write(Appendable out, RenderContext context) throws IOException {
            // The provide call names the module by the feature's id, and it is written before any
            // script body.
            out.append("dojo.provide(\""); //$NON-NLS-1$
            out.append(NAMESPACE_CONTAINER + '.' + feature.id);
            out.append("\");\n"); //$NON-NLS-1$

            for (Resource r : scripts) {
                r.write(out, context);
            }
        }

    }

}
