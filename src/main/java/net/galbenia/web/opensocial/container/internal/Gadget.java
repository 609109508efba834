package net.galbenia.web.opensocial.container.internal;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import net.galbenia.ajax.internal.util.CacheCondition;
import net.galbenia.ajax.internal.util.CacheWindow;
import net.galbenia.ajax.internal.util.CacheableOperation;
import net.galbenia.ajax.internal.util.CacheableResult;
import net.galbenia.ajax.internal.util.OperationException;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.XmlExtractor;
import net.galbenia.ajax.internal.util.XmlSupport;
import net.galbenia.ajax.service.sso.CookieFilter;
import net.galbenia.web.opensocial.internal.OpenSocial;

import org.apache.http.HttpResponse;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("restriction") 
public class Gadget {

	final URI url;
	final Locale locale;
	final Document document;
	
	volatile Map<String,String> messages;
	
	final List<UserPref> prefs;
	final Map<String,View> views;
	
	final List<String> requiredFeatures, optionalFeatures;
	List<String> supportedFeatures;
	
	final IStatus status;
	
	/**
	 * Field order matters: messages are built first because the icon, thumbnail and title URL
	 * extractors call localizeString, which reads getMessages(). Any exception here is wrapped in
	 * OperationException, which FetchGadgetOperation turns into a FAIL result.
	 */
	Gadget(String url, Document document, Locale locale) {
		this.url = URI.create(url);
		this.document = document;
		this.locale= locale;
		MultiStatus status = new MultiStatus("net.galbenia.web.opensocial", 0, null, null);
		try {
			// do this first for Message extraction...
			messages = extractMessages(status);
			quirksmode = QUIRKSMODE.extract(document);
			authorEmail = extractAuthorEmail(status);
			//this needs to happen before extracting features...
			views = extractViews(status);
			icon = extractIcon(status);
			thumbnail = extractThumbnail(status);
			titleUrl = extractTitleURL(status);
			prefs = UserPref.getPrefs(this);
			requiredFeatures = REQUIRED.extract(document, Collections.<String>emptyList());
			optionalFeatures = OPTIONAL.extract(document, Collections.<String>emptyList());		
			
		} catch(Exception e) {
			//shouldn't happen
			throw new OperationException(e);
		} 
		// Runs only after every final field is set, since it reads requiredFeatures,
		// optionalFeatures and views.
		check(status);
		this.status = status;
	}
	/**
	 * Compute {@link #supportedFeatures} and emit errors
	 * @param status
	 */
	void check(MultiStatus status) {
		
		// compute supported features
		supportedFeatures = new ArrayList<String>();
		// An unknown required feature is reported as an error and left out of supportedFeatures.
		// An unknown optional feature is silently dropped. Duplicates are kept, because
		// supportedFeatures is a list.
		for(String f : requiredFeatures) {
			if(Feature.named(f) == null) {
				status.add(OpenSocial.error("Unsupported/Unknown required feature: "+f));
			} else {
				supportedFeatures.add(f);
			}
			// This check runs whether or not Feature.named knew the name.
			if(f.equals("locked-domain")) {
				if(!LockedDomainService.isSupported()) {
					status.add(OpenSocial.error("Locked Domain is not supported"));
				}
			}
		}
		for(String f : optionalFeatures) {
			if(Feature.named(f) != null) {
				supportedFeatures.add(f);
			}			
		}
		
		// ensure that there are no 'URL' sections (since we don't support these)
		for(Map.Entry<String, View> v : getViews().entrySet()) {
			View view = v.getValue();
			// One error is added per view that has a url-type section, so several such views give
			// several identical errors.
			if(view.containsType("url")) {
				status.add(OpenSocial.error("Content sections with type='url' are not supported"));
			}
		}
	}
/**
 * Extract the Author Email from the XML Document.
 * @param status to modify if we need to signal a problem.
 * @return Author Email
 */
	String extractAuthorEmail(MultiStatus status) {
		// Returns null when the attribute is absent.
		return AUTHOR_EMAIL.extract(document, null);
	}
	/**
	 * Extract the Gadget icon.
	 * @param status to modify if a problem with the icon location occurs.
	 * @return String URL of icon to be associated with gadget.
	 */
	String extractIcon(MultiStatus status) {
		// Any failure, including the IllegalArgumentException raised for a malformed URI, becomes
		// a warning and a null icon. The gadget is still built.
		try {
			return uriToString(new LocalizedURIExtractor(ICON).extract(document));
		} catch(Exception e) {
			// bad icon, just pass it up
			status.add(OpenSocial.warning("Invalid Icon"));
			return null;
		}
	}
/**
 * Anything defined as translatable is converted to a map.
 * @param status to modify if a problem getting a message for a language occurs.
 * @return Map of translation keys and values
 */
	Map<String,String> extractMessages(MultiStatus status) {
		// Later maps overwrite earlier ones: default, then language only, then the exact locale.
		// For fr_CA the order is default, fr, fr_CA. A locale without a country skips the middle
		// step, which would repeat the exact lookup.
		Map<Locale,Messages> allMsgs = Messages.getMessages(document);
		Map<String,String> result = new HashMap<String,String>();
	
		Messages msg = allMsgs.get(null); // get the default messages
		if(msg != null) {
			result.putAll(msg.getMap());
		}
		
		if(locale.getCountry().length() > 0) {
			msg = allMsgs.get(new Locale(locale.getLanguage())); // fallback lc
			if(msg != null) {
				result.putAll(msg.getMap());
			}
		} 
	
		// add the requested locale
		msg = allMsgs.get(locale); // get a raw message...
		if(msg != null) {
			result.putAll(msg.getMap());
		}
		return result;
	}
	
	/**
	 * Extract the Gadget thumbnail.
	 * @param status to modify if a problem with the thumbnail location occurs.
	 * @return String URL of thumbnail to associate with the gadget.
	 */	
	String extractThumbnail(MultiStatus status) {
		try {
			return uriToString(new LocalizedURIExtractor(THUMBNAIL).extract(document));
		} catch(Exception e) {
			// bad thumbnail, just pass it up
			status.add(OpenSocial.warning("Invalid Thumbnail"));
			return null;
		}
	}
	
	/**
	 * Extract the Gadget titleUrl attribute.
	 * {@link Gadget#getTitleUrl()}
	 * @param status to modify if a problem occurs extracting the titleUrl.
	 * @return String URL associated with this gadget.
	 */
	String extractTitleURL(MultiStatus status) {
		try {
			return uriToString(new LocalizedURIExtractor(TITLE_URL).extract(document));
		} catch(Exception e) {
			// bad title url, just pass it up
			status.add(OpenSocial.warning("Invalid Title URL"));
			return null;
		}
	}
	
	/**
	 * Extract the information for the various views in the gadget.
	 * @param status to modify if a problem with information in a view occurs.
	 * @return Map of name value pairs where the name is a string key and 
	 * value is the gadget content associated with the name.
	 */
	Map<String,View> extractViews(MultiStatus status) {
		return View.getViews(this);
	}
	
	/**
	 * Returns author information associated with this Gadget per (@link AUTHOR}
	 * @return String author defined by the author attribute in the XML document.
	 */
	public String getAuthor() {
		return AUTHOR.extract(document);
	}
	
	/**
	 * Returns the email address given by the author_email attribute as found by (@link {@link AUTHOR_EMAIL}).
	 * @return String Author email address.  If the author email is missing, null is returned.
	 */
	public String getAuthorEmail() {
		return authorEmail;
	}
	
	/**
	 * Returns the Description of this Gadget as found by calling a (@link XmlExtractor}
	 * on DESCRIPTION.
	 * @return String the Description text associated with the gadget.  If no Description is present,
	 * null is returned.
	 */
	public String getDescription() {
		// Title and description go through message substitution; author does not.
		return localizeString(DESCRIPTION.extract(document, null));
	}
	
	/**
	 * Returns the height as defined by the height attribute in the Gadget, or 0 if none is given.
	 */
	public int getHeight() {
		return HEIGHT.extract(document, Integer.valueOf(0));
	}

	/**
	 * Returns the URL defined by the icon link in the XML document.
	 * @return String URL defining the icon associated with the gadget.  null if there is no icon associated 
	 * with the gadget.
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * Returns the full mapping of keys to strings defined by the messages in the XML Gadget document.
	 * @return Map of message keys and strings associated with keys. Empty map if there are no messages.
	 */
	Map<String,String> getMessages() {
		return messages;
	}

	/**
	 * Return any optional features defined within this gadget as a (@link List}.
	 * 
	 * @return List of String features optionally with this gadget spec
	 */
	public List<String> getOptionalFeatures() {
		// Re-evaluated on every call and includes features that Feature.named does not know,
		// unlike optionalFeatures.
		return OPTIONAL.extract(document, Collections.<String>emptyList());
	}
	/**
	 * Return the effective set of terminal features that must be available 
	 * given the requested and optional feature set. This includes the inferred
	 * dependencies.
	 * 
	 * The "core" feature is always included.
	 * 
	 * @return set of feature identifiers that no other feature in the closure depends on
	 */
	Collection<String> getSupportedFeatureLeaves() {
		// We guarantee core as a mandatory feature
		Stack<String> stack = new Stack<String>();
		// Depth-first walk over the dependency graph, seeded with core and the supported features.
		// The visited set stops cycles and repeats. Every name reached must resolve through
		// Feature.named, or getDependencies is called on null.
		stack.add("core");
		stack.addAll(supportedFeatures);
		
		Set<String> visited = new HashSet<String>(stack);
		Set<String> implied = new HashSet<String>();
		while(! stack.isEmpty()) {
			String key = stack.pop();
			Feature f = Feature.named(key);
			for(String required : f.getDependencies()) {
				implied.add(required);
				if(!visited.contains(required)) {
					visited.add(required);
					stack.add(required);
				}
			}
		}
		// Leaves are the visited features that no visited feature depends on. If a depends on
		// core, visited {core, a} minus implied {core} gives {a}.
		visited.removeAll(implied);
		return visited;
	}
	/**
	 * Gadget may define screenshot URL to be display with Gadget
	 * @return String URL for the gadget screenshot
	 */
	public String getScreenshot() {
		// Evaluated on each call. A malformed value raises IllegalArgumentException to the caller
		// instead of adding a status warning.
		URI uri = new LocalizedURIExtractor(SCREENSHOT).extract(document, null); 
		if(uri == null) {
			return null;
		}
		return uri.toString();
	}
	public IStatus getStatus() {
		return status;
	}
	/**
	 * Returns the Thumbnail URL to associate with the gadget.
	 * @return String URL for Thumbnail 
	 */
	public String getThumbnail() {
		return thumbnail;
	}
	
	/**
	 * Returns the title defined by this gadget.
	 * @return String title associated with this gadget.
	 */
	public String getTitle() {
		String result = TITLE.extract(document);
		return localizeString(result);
	}
	
	/**
	 * Returns the URL to be associated with the title.  Clicking the title takes the user to
	 * this URL.
	 * @return String URL to be associated with the title, if present.
	 */
	public String getTitleUrl() {
		return titleUrl;
	}
	
	/**
	 * Gets the URL.
	 * @return URI
	 */
	URI getURL() {
		return url;
	}
	
	/**
	 * Returns a list of user preferences.
	 * @return List of user preferences to be associated with the gadget.
	 */
	public List<UserPref> getUserPrefs() {
		return prefs;
	}
	/**
	 * Returns the {@link View} associated with a given view key.  If no view is found for the key,
	 * the default view is returned.
	 * @param key View key to be used for the View lookup in gadget.views.  May be null.
	 * @return View associated with the key, or the default view.
	 */
	public View getView(String key) {
		// allow for key to be null to just get the default.
		View result = views.get(key);
		if(result == null) {
			// Unknown or null keys fall back to the default view. This is null too when the gadget
			// has no default view.
			return views.get(Content.DEFAULT_VIEW.get(0));
		}
		return result;
				
	}
	
	/**
	 * Returns a map of key to view pairs for this gadget.  If the view doesn't define a key, the key is "default"
	 * @return Map of keys to views associated with the gadget.
	 */
	public Map<String, View> getViews() {
		return views;
	}
	
	/**
	 * Returns the widget width as defined by the width attribute in the Gadget, or 0 if none is given.
	 * @return Integer defining the width of the Gadget.
	 */
	public int getWidth() {
		return WIDTH.extract(document, Integer.valueOf(0));
	}

	static final XPathExpression SCREENSHOT = XmlExtractor.createExpression("Module/ModulePrefs/@screenshot");
	static final XPathExpression THUMBNAIL = XmlExtractor.createExpression("Module/ModulePrefs/@thumbnail");
	static final XPathExpression ICON = XmlExtractor.createExpression("Module/ModulePrefs/Link[@rel='icon']/@href");
	static final XPathExpression TITLE_URL = XmlExtractor.createExpression("Module/ModulePrefs/@title_url");
	static final XmlExtractor<String> AUTHOR = XmlExtractor.stringExtractor("Module/ModulePrefs/@author");
	static final XmlExtractor<String> AUTHOR_EMAIL = XmlExtractor.stringExtractor("Module/ModulePrefs/@author_email");
	static final XmlExtractor<String> DESCRIPTION = XmlExtractor.stringExtractor("Module/ModulePrefs/@description");
	static final XmlExtractor<Integer> HEIGHT = XmlExtractor.integerExtractor("Module/ModulePrefs/@height");
	static final XmlExtractor<Integer> WIDTH = XmlExtractor.integerExtractor("Module/ModulePrefs/@width");
	static final XmlExtractor<List<String>> OPTIONAL = XmlExtractor.multiStringExtractor("Module/ModulePrefs/Optional/@feature");
	static final XmlExtractor<List<String>> REQUIRED = XmlExtractor.multiStringExtractor("Module/ModulePrefs/Require/@feature");
	static final XmlExtractor<Boolean> SCROLLING = XmlExtractor.booleanExtractor("Module/ModulePrefs/@scrolling");
	static final XmlExtractor<String> TITLE = XmlExtractor.stringExtractor("Module/ModulePrefs/@title");
	static final XmlExtractor<Boolean> QUIRKSMODE = XmlExtractor.booleanExtractor(
		"boolean(Module[(not(@specificationVersion) or starts-with(@specificationVersion,'1')) and not((@DOCTYPE | ModulePrefs/@doctype)='html') or ModulePrefs/@doctype='quirksmode'])");
	
	/**
	 * Not static, so convertNode can call the enclosing gadget's localizeString. That makes it
	 * usable only once messages are set.
	 */
	class LocalizedURIExtractor extends XmlExtractor<URI> {

		protected LocalizedURIExtractor(XPathExpression expression) {
			super(expression, XPathConstants.NODE);
		}
		
		// the contents need to be assigned to the URI.
		protected Object convertNode(Node node) {
			// since this extractor could possibly specialize...
			String value = node.getTextContent();
			if(value == null) {
				return null;
			}
			
			// extract then convert it to a URI
			value = localizeString(value).trim();
			// The base is taken from the owner element, so relative attribute values resolve
			// against the document's systemId set in FetchXMLDocument.
			if (node instanceof Attr){
				node = ((Attr) node).getOwnerElement();
			}
			String base = node.getBaseURI();
			
			try {
				if(base != null) {
					return new URI(base).resolve(value);
				}
				return new URI(value);
			} catch(URISyntaxException exc) {
				// Rethrown unchecked, so the extract* methods can catch it and add a warning.
				throw new IllegalArgumentException(exc);
			}
		}
		
	}
	
	/**
	 * Returns string with message substitution.
	 * @param rawValue String raw value that needs to be localized
	 * @return String valued and translated per the messages found by (@link #getMessages}.
	 */
	String localizeString(String rawValue) {
		
		// Each __MSG_key__ is replaced by its message, or by nothing when the key is missing. "Hi
		// __MSG_name__!" with name=Bob gives "Hi Bob!". Scanning restarts at the beginning after
		// each replacement, so placeholders inside substituted messages are expanded too.
		if(rawValue == null) {
			return null;
		}
		
		int start, end;
		do {
			start = rawValue.indexOf("__MSG_");
			end = rawValue.indexOf("__", start+1);
			if(start == -1 || end == -1) { // done
				break;
			}

			// The key lies between the six characters of "__MSG_" and the next "__".
			String key = rawValue.substring(start + 6, end);
			String message = getMessages().get(key);
			rawValue = new StringBuilder(rawValue.substring(0, start)).append(message == null ? "" : message).
				append(rawValue.substring(end + 2)).toString();		
		} while(start >= 0 && end > 0);
		return rawValue;
	}
	
	static class FetchedGadget {
		
		/**
		 * Shared sentinel with a null gadget; at() turns it into an IOException.
		 */
		static final FetchedGadget FAIL = new FetchedGadget(null);
		final Gadget gadget;
		FetchedGadget(Gadget g) {
			this.gadget = g;
		}
	}
	
	/**
	 * Fetch {@link Gadget} from {@link #url}, using the
	 * given locale and condition.
	 */
	static class FetchGadgetOperation extends CacheableOperation<FetchedGadget> {

		final String url;
		final Locale locale;

		FetchGadgetOperation(String url, Locale locale) {
			this.url = url;
			this.locale = locale;
		}
		/**
		 * url and locale identify the fetch, and hashCode must combine the same two fields. Both
		 * must be non-null.
		 */
		@Override
		public boolean equals(Object obj) {
			if( obj instanceof FetchGadgetOperation) {
				FetchGadgetOperation other = (FetchGadgetOperation)obj;
				if(other.url.equals(url) && other.locale.equals(locale)) {
					return true;
				}
				return false;
			}
			return false;
		}

	public CacheableResult<FetchedGadget> getResult(CacheCondition condition) throws java.io.IOException {
			FetchedGadget gadget = FetchedGadget.FAIL;
			try {
				CacheableResult<Document> result = new FetchXMLDocument<Document>(URI.create(url)).getResult(condition);
				// A null document, as for any non-200 response, still yields FAIL but keeps the
				// response's cacheability.
				if(result.getResult() != null) {
					gadget = new FetchedGadget(new Gadget(url, result.getResult(), locale));
				}
				return new CacheableResult<FetchedGadget>(result.getCacheability(), gadget);
			} catch(IOException e) {
				// expected sometimes.
			} catch(OperationException e) {
				// typically the case when we try to read off of a URL that isnt there, reading
				// its contents as XML typically results in a malformed document exception.
			}
			// IO and parse failures are not propagated; a FAIL result with a fixed CacheWindow is
			// returned instead.
			return new CacheableResult<FetchedGadget>(new CacheWindow(System.currentTimeMillis(), 0, 10 * 60), FetchedGadget.FAIL);
		}
		
		@Override
		public int hashCode() {
			return url.hashCode() + locale.hashCode();
		}
	}

	static public Gadget at(String url, Locale locale) throws IOException {
		// The whitelist is checked before any fetch is attempted.
		if (!CookieFilter.getInstance().isGadgetWhitelisted(url)) {
			throw new IOException("Problem fetching gadget at: " + url + " it is not on the whitelist.");
		}

		Gadget gadget = new FetchGadgetOperation(url, locale).execute().gadget;
		
		if(gadget == null) {
			throw new IOException("Problem fetching gadget at: " + url + " for locale: " + locale);
		}
		return gadget;
		
	}

	@SuppressWarnings("PMD.BooleanGetMethodName") 
	public boolean isScrolling() {
		return SCROLLING.extract(document, Boolean.FALSE);
	}

	static String uriToString(URI uri) {
		if(uri == null) {
			return null;
		}
		return uri.toString();
	}

	static class FetchXMLDocument<TResult> extends HttpGetOperation<TResult> {
		public FetchXMLDocument(URI url) {
			super(url, "application/xml,text/xml");
		}

		/**
		 * Unchecked cast, valid only when TResult is Document or a supertype unless a subclass
		 * overrides this method.
		 */
		TResult processDocument(Document document) {
			return (TResult) document;
		}
		protected TResult processResponse(HttpResponse response) throws IOException {
			InputSource source = new InputSource(ServletUtil.negotiateInputStream(response));
			String charsetName = ServletUtil.responseCharset(response);

			// The encoding is set only when the response names a charset.
			if(charsetName != null) { // proposed source charset
				source.setEncoding(charsetName);
			}
			source.setSystemId(getUrl().toString()); // base used by the parser to resolve relative references
			try {
				return processDocument(XmlSupport.parse(source));
			} catch(SAXException exc) {
				throw wrap(exc);
			}
		}
	}
	
	/**
	 * Unlike getSupportedFeatureLeaves there is no visited set, so a feature may be expanded more
	 * than once, and the loop ends only if dependencies are acyclic. Unknown names are skipped.
	 * Canonical ids, not the requested names, are collected. With no arguments it returns true.
	 */
	public boolean requires(String... features) {
		
		Collection<String> allFeatures = new HashSet<String>();
		Stack<String> stack = new Stack<String>();
		stack.push("core");
		stack.addAll(requiredFeatures);
		stack.addAll(getOptionalFeatures());
		while(! stack.isEmpty()) {
			String key = stack.pop();
			Feature f = Feature.named(key);
			if(f != null) {
				allFeatures.add(f.id);
				stack.addAll(f.getDependencies());
			}
		}
		// every requested feature must be in the dependency closure
		for(String feature : features) {
			if(!allFeatures.contains(feature)) {
				return false;
			}
		}
		return true;
	}

	final boolean quirksmode;

	final String authorEmail;
	
	final String icon, thumbnail, titleUrl;	
}
