/*
 * Describes a gadget-backed web application mounted at a servlet path. The static register call
 * builds a SocialAppServlet around the application and mounts it at getPath(), and unregister
 * removes whatever is mounted at that path.
 */
package net.galbenia.web.opensocial.discovery;

import java.util.Arrays;
import java.util.List;

import net.galbenia.ajax.internal.util.CacheableOperation;
import net.galbenia.ajax.internal.util.ServletService;
import net.galbenia.web.opensocial.discovery.internal.SocialAppServlet;

public class SocialApplication {
    String path;
    List<GadgetEntry> gadgets;

   
    public SocialApplication(String path, GadgetEntry... gadgets) {
        this.path = path;
        // Arrays.asList gives a fixed-size list backed by the varargs array, so no gadgets can be
        // added or removed later.
        this.gadgets = Arrays.asList(gadgets);
    }

    public CacheableOperation getData() {
        // Throws IndexOutOfBoundsException when the application was built with no gadgets.
        return getGadgets().get(0).getData();
    }

    public String getPath() {
        return path;
    }

    public List<GadgetEntry> getGadgets() {
        return gadgets;
    }

    public static void register(SocialApplication app) {
        ServletService.registerServlet(app.getPath(), new SocialAppServlet(app));
    }

    public static void unregister(SocialApplication app) {
        ServletService.unregisterServlet(app.getPath());
    }

}
