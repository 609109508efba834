/*
 * Reads a gadget's Locale entries and the message bundles they name. getMessages turns each
 * Module/ModulePrefs/Locale node into a Messages keyed by a locale built from its lang and country
 * attributes. The name-to-value map is built lazily on the first get or getMap call. Inline msg
 * elements are read first, then any bundle fetched from the "messages" attribute URI is added, and
 * its entries replace inline ones with the same name.
 */
package net.galbenia.web.opensocial.container.internal;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import net.galbenia.ajax.internal.util.XmlExtractor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Messages {

	/**
	 * Parses a fetched bundle into a name-to-value map; when a name repeats, the later entry wins.
	 */
	static class FetchMessages extends Gadget.FetchXMLDocument<Map<String, String>> {

		FetchMessages(URI location) {
			super(location);
		}

		@Override
		Map<String, String> processDocument(Document document) {
			HashMap<String, String> result = new HashMap<String, String>();
			for (Element msg : ENTRIES.extract(document)) {
				result.put(NAME.extract(msg), VALUE.extract(msg));
			}
			return result;
		}
	}

	public static XmlExtractor<String> COUNTRY = XmlExtractor.stringExtractor("@country");
	/**
	 * Matches msg elements under a messagebundle root, or msg elements directly under the node
	 * being searched.
	 */
	public static XmlExtractor<List<Element>> ENTRIES = XmlExtractor.multiNodeExtractor("messagebundle/msg | msg");
	public static XmlExtractor<String> LANG = XmlExtractor.stringExtractor("@lang");
	public static XmlExtractor<URI> LOCATION = XmlExtractor.uriExtractor("@messages");
	public static XmlExtractor<List<Messages>> MESSAGES = new XmlExtractor<List<Messages>>("Module/ModulePrefs/Locale", XPathConstants.NODESET) {

		@Override
		protected Object convertNode(Node node) {
			return new Messages(node);
		}
	};
	public static XmlExtractor<String> NAME = XmlExtractor.stringExtractor("@name");
	public static XmlExtractor<String> VALUE = XmlExtractor.stringExtractor(".");

	final Node node;

	final URI location;

	/**
	 * Stays null when the node has no lang attribute; a country given without lang is ignored.
	 */
	Locale locale;

	Map<String, String> map;

	Messages(Node node) {
		this.node = node;
		this.location = LOCATION.extract(node);
		String lang = LANG.extract(node);
		String country = COUNTRY.extract(node);
		if (lang != null) {
			if (country != null) {
				this.locale = new Locale(lang, country);
			} else {
				this.locale = new Locale(lang);
			}
		}
	}

	/**
	 * Not synchronized; the map is built once and then reused by get and getMap.
	 */
	private void checkMap() {
		if (map == null) {
			map = new HashMap<String, String>();
			for (Element msg : ENTRIES.extract(this.node)) {
				map.put(NAME.extract(msg), VALUE.extract(msg));
			}
			// The benchmark times only the remote fetch, not the inline entries.
			Object token = RenderOperation.LOGGER.startBenchmark("Creating messages from location:" + this.location);
			try {
				if (this.location != null) {
					map.putAll(new FetchMessages(this.location).execute());
				}
			} catch (Exception e) {
				// Resetting to null discards the inline entries too, so the next call rebuilds the
				// map and retries the fetch.
				map = null;
				throw new RuntimeException("Error loading messages for:" + this.location, e);
			} finally {
				RenderOperation.LOGGER.endBenchmark(token);
			}
		}
	}

	public String get(String key) {
		checkMap();
		return map.get(key);
	}

	Map<String, String> getMap() {
		checkMap();
		return map;
	}

	/**
	 * Locale entries without lang all share the null key, and a later entry for the same locale
	 * replaces an earlier one.
	 */
	static Map<Locale, Messages> getMessages(Document document) {
		HashMap<Locale, Messages> result = new HashMap<Locale, Messages>();
		for (Messages messages : MESSAGES.extract(document)) {
			result.put(messages.locale, messages);
		}
		return result;
	}
}
