/*
 * Renders one gadget view into a complete HTML page. The constructor parses the request into
 * Input, checks any secure token's locked domain, loads the Gadget for the given URL and locale,
 * picks the requested View and takes a fresh instance of the master page template. run then fills
 * the template's named parameters (features, messages, defaults and contents) and writes the
 * result as UTF-8. Each step appends to builders held by that template instance, so one operation
 * serves one request. LOGGER benchmarks time each step.
 */
package net.galbenia.web.opensocial.container.internal;

import com.ibm.sistdase.json.JSONSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.internal.util.Util;
import net.galbenia.web.opensocial.base.SecureToken;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

public class RenderOperation {
	static final TraceSupport LOGGER=TraceSupport.create("net.galbenia.web.opensocial/Render");
	final static boolean PROFILING=LOGGER.isTracing();
	final static boolean TRACE=PROFILING;
	/**
	 * Value of the "perf" trace option, or -1 when unset; it is passed as the target when the
	 * overall run() benchmark ends.
	 */
	final static int PROFILING_TARGET_RENDER=LOGGER.intValue("perf", -1);
	
	Gadget gadget;

	HttpServletResponse response;
	Input input;
	ParameterizedTemplate template;
	/**
	 * Loaded once per class; each operation works on its own copy obtained from newInstance.
	 */
	final static MasterTemplate TEMPLATE=new MasterTemplate(RenderOperation.class.getResourceAsStream("RenderOperation.html"));
	
	View view;
	
	public RenderOperation(HttpServletRequest request, HttpServletResponse response) throws IOException {
		this.response=response;
		
		input=new Input(request);
		// Without a token there is no locked domain and the check is skipped; with one, rendering
		// on any other host aborts with an IOException.
		String lockedDomain=input.token == null ? null : LockedDomainService.domainFor(request, input.token);
		if (lockedDomain != null && !LockedDomainService.isOnDomain(request, lockedDomain)) {
			throw new IOException("The gadget is not rendered on its locked domain " + lockedDomain);
		}
		
		gadget=Gadget.at(input.getGadgetUrl(), input.locale);
		
		view=gadget.getView(input.getView());
		
		template=TEMPLATE.newInstance();
	}
	
	void renderContents() throws IOException {
		Object timer=LOGGER.startBenchmark("Render Content");
		// Quirks-mode gadgets get no doctype, which makes browsers render the page in quirks mode.
		template.getParameter("DOCTYPE").append(gadget.quirksmode ? "" : "<!DOCTYPE html>\n");
		template.getParameter("base").append(view.getBaseURL().toString());
		view.generateOutput(template.getParameter("contents"),input.locale);
		
		//Replace module id placeholders
		StringBuilder mangledContent=template.getParameter("contents");
		int index=0;
		final String MODULE_ID="__MODULE_ID__";
		// Each match is replaced by "0" and the search resumes at the same index; "0" cannot begin
		// a new match there, so the loop ends. For example "id=__MODULE_ID__x" becomes "id=0x".
		while ((index=mangledContent.indexOf(MODULE_ID,index)) >= 0) {
			mangledContent.replace(index, index+MODULE_ID.length(), "0");
		}		
		LOGGER.endBenchmark(timer);
	}
	
	void renderDefaults() throws IOException {
		Object timer=LOGGER.startBenchmark("Render UserPref Defaults");
		Map<String,String> defaultPrefs=new HashMap<String, String>();
		// Maps each pref name to its localized default, which is "" when the attribute is absent;
		// a repeated name keeps the last one.
		for(UserPref up:gadget.getUserPrefs()) {
			String defaultValue=up.getDefaultValueString();
			defaultPrefs.put(up.getName(), defaultValue);
		}
		StringWriter json=new StringWriter();
		JSONSerializer.serialize(json, defaultPrefs, true);
		template.getParameter("defaults").append(json.getBuffer());
		LOGGER.endBenchmark(timer);
	}
	
	void renderFeatures() {
		Object timer=LOGGER.startBenchmark("Render Features");
		final StringBuilder features=template.getParameter("features");
		// Builds one script URL: the external context, the gadgetJavascript path, then the
		// supported feature leaves joined by colons, such as ".../gadgetJavascript/a:b", with
		// "?debug=true" appended when debug was requested.
		features.append(ServletUtil.externalContext(input.request));
		features.append("/web/services/gadgetJavascript/");
		Collection<String> supportedLeaves=gadget.getSupportedFeatureLeaves();
		Util.join(features, ":",supportedLeaves);
		if (input.debug) {
			features.append("?debug=true");
		}
		LOGGER.endBenchmark(timer);
	}
	
	void renderMessages() throws IOException {
		Object timer=LOGGER.startBenchmark("Render Messages");
		Map<String, String> messages=gadget.getMessages();
		StringWriter json=new StringWriter();
		Object serializeTimer=LOGGER.startBenchmark("Serializing to JSON");
		JSONSerializer.serialize(json, messages);
		LOGGER.endBenchmark(serializeTimer);
		template.getParameter("messages").append(json.getBuffer());
		LOGGER.endBenchmark(timer);
	}
	

	
	public void run() throws IOException {
		//Check validity of gadget up-front
		boolean broken=gadget.getStatus().getSeverity() == IStatus.ERROR;
		if (broken) {
			final StringBuilder problemMessage=new StringBuilder("The gadget cannot be rendered due to one or more errors:");
			final MultiStatus ms=(MultiStatus)gadget.getStatus();
			for(IStatus child:ms.getChildren()) {
				if (child.getSeverity() == IStatus.ERROR) {
					problemMessage.append("\n" + child.getMessage());
				}
			}
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, problemMessage.toString());
			return;
		}
		
		Object perfRun=LOGGER.startBenchmark("run()");
		// The render steps fill separate template parameters; writeResponse must come last because
		// it reads the finished template.
		try {
			gatherRequirements();
			renderFeatures();
			renderMessages();
			renderDefaults();
			renderContents();
			writeResponse();
		} finally {
			LOGGER.endBenchmark(perfRun, PROFILING_TARGET_RENDER);
		}
	}
	
	void gatherRequirements() {
	}
	
	void writeResponse() throws IOException {
		response.setContentType("text/html; charset=utf-8");
		// Content-Length uses the encoded byte count, not the character count, so multi-byte
		// characters are counted correctly.
		final byte[] bytes=template.getResult().getBytes("UTF-8");
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
	}
	
	class Input {
		final HttpServletRequest request;
		final Locale locale;
		final boolean debug;
		final SecureToken token;			//Optional (can be null)
		Input(final HttpServletRequest request) {
			this.request=request;
			this.locale=request.getLocale();
			// Only the exact value "true" turns debug on.
			this.debug="true".equals(request.getParameter("debug"));
			
			//Secure token
			final String stParam=request.getParameter("st");
			// The literal "undefined" means no token; any other value goes to SecureTokenService,
			// which returns null when the signature does not match.
			if ("undefined".equals(stParam)) {
				token=null;			
			} else {
				token=SecureTokenService.tokenForString(stParam);
			}
		}
		
		String getGadgetUrl() {
			return request.getParameter("url");			
		}
		
		String getView() {
			return request.getParameter("view");
		}
	}
}
