/*
 * Reads the entire text behind a URL once, at construction, and serves it from getSource. An
 * IOException becomes a RuntimeException, and toString shows only the URL path.
 */
package net.galbenia.web.opensocial.container.internal;

import java.io.IOException;
import java.net.URL;

import net.galbenia.ajax.internal.util.Util;

@SuppressWarnings("restriction") 
public class JavaScript {

	URL url;
	
	final String text;
	
	JavaScript(URL url) {
		this.url = url;
		try {
			text = Util.stringBuffer(url.openStream()).toString();
			
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getSource() {
		return text;
	}
	
	public String toString() {
		return url.getPath();
	}
	
}
