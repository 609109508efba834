/*
 * Gathers static helpers for the OpenSocial bundle: access to the running bundle through
 * Activator, Eclipse Status factories tagged with the bundle id, error logging, and a GET fetch of
 * a URI's body as a string. These helpers are valid only while Activator has a live instance.
 */
package net.galbenia.web.opensocial.internal;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.web.opensocial.container.internal.HttpClient;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class OpenSocial {
    public static final String BUNDLE_ID = "net.galbenia.web.opensocial"; //$NON-NLS-1$
    
    static final TraceSupport LOGGER = TraceSupport.create(BUNDLE_ID + "/OpenSocial");

    public static Bundle bundle() {
        return Activator.instance().getBundle();
    }
    
    public static BundleContext bundleContext() {
        return Activator.instance().getBundle().getBundleContext();
    }
    
    public static Status error(String message) {
        return new Status(IStatus.ERROR, BUNDLE_ID, message);
    }
    
    public static Status warning(String message) {
        return new Status(IStatus.WARNING, BUNDLE_ID, message);
    }

    public static String fetch(URI uri, Locale locale) {
        try {
            if (locale != null) {
                String query = uri.getRawQuery() == null ? "?" : "&";
                query += "lang=" + locale.getLanguage() + "&country=" + locale.getCountry();
                
                uri = URI.create(uri.toString() + query);
            }
            
            return HttpClient.send(new HttpGet(uri), new ResponseHandler<String>() {
                public String handleResponse(HttpResponse response) throws IOException {
                    // The whole response entity is read into a String using the entity's declared
                    // charset, or the library default when none is declared.
                    return EntityUtils.toString(response.getEntity());
                }
            });
        } catch (IOException e) {
            // Both checked exceptions are wrapped unchecked, so callers see network or protocol
            // failures only as a RuntimeException.
            throw new RuntimeException(e);
        } catch (HttpException e) {
            throw new RuntimeException(e);
        }
    }

    public static void log(Exception e) {
        LOGGER.error(e);
    }
}
