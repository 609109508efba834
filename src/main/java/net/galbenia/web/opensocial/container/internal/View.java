/*
 * Groups a gadget's Content elements by view name and turns a view's contents into HTML. getViews
 * reads every Module/Content node and adds it to a View for each view name it lists, creating
 * views on first use, so one Content can belong to several views. generateOutput joins the raw
 * HTML of the contents and replaces __MSG_key__ placeholders with the gadget's messages. Height
 * and width come from the contents and fall back to the gadget's values.
 */
package net.galbenia.web.opensocial.container.internal;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import net.galbenia.ajax.internal.util.XmlExtractor;

import org.w3c.dom.Node;

public class View {
	static XmlExtractor<List<Content>> CONTENT=new XmlExtractor<List<Content>>("Module/Content", XPathConstants.NODESET) {
		@Override protected Object convertNode(Node n) {
			return new Content(n);
		}		
	};
	
	//Private state
	List<Content> contents=new ArrayList<Content>();
	Gadget gadget;
	int width;
	int height;
	
	View(Gadget gadget) {
		this.gadget=gadget;
	}
	
	void addContent(Content c) {
		contents.add(c);
		// The size of the last added content wins; zero means unset and is resolved through the
		// gadget in getHeight and getWidth.
		height=c.getHeight();
		width=c.getWidth();
	}
	
	void generateOutput(Appendable dest, Locale locale) throws IOException {
		final StringBuffer combinedContent=new StringBuffer();
		for(Content content:getContents()) { 
			combinedContent.append(content.getRawHTML(locale));
			// Consecutive contents are separated by a blank line.
			combinedContent.append("\n\n");
		}
		
		//Replace __MSG_key__ references in combinedContent with message literals
		Map<String, String> messages=gadget.getMessages();
		if (messages != null) {
			for(String key:messages.keySet()) {
				String message=messages.get(key);
				
				key="__MSG_" + key + "__";
				int index=0;
				// Every occurrence is replaced in turn; with messages {name: "Bob"}, "Hi
				// __MSG_name__" becomes "Hi Bob".
				while ((index=combinedContent.indexOf(key,index)) >= 0) {
					combinedContent.replace(index, index+key.length(), message);
				}
			}
		}
		dest.append(combinedContent);
	}
	
	//Public methods
	public URI getBaseURL() {
		// Views are created only when a content is added, so every view from getViews has a first
		// content, and the base URL comes from it.
		return contents.get(0).calculateBaseURL(gadget);
	}
	
	public List<Content> getContents() {
		return contents;
	}
	
	public boolean containsType(String type) {
		for(Content c:contents) {
			if (type.equals(c.getType())) {
				return true;
			}
		}
		return false;
	}
	
	public int getHeight() {
		if (height==0) {
			return gadget.getHeight();
		} else {
			return height;	
		}
	}
	public int getWidth() {
		if (width == 0) {
			return gadget.getWidth();
		} else {
			return width;
		}
	}

	static Map<String, View> getViews(final Gadget gadget) {
		List<Content> allContents=CONTENT.extract(gadget.document);
		
		HashMap<String, View> views=new HashMap<String, View>();
		
		for(Content c:allContents) {
			for(String viewName:c.getViews()) {
				//Find appropriate view, adding to map if necessary
				View view=views.get(viewName);
				if (view == null) {
					views.put(viewName, view=new View(gadget));
				}
				
				//Update view to reflect conformance with given content
				view.addContent(c);
			}
		}
		
		return views;
	}
}
