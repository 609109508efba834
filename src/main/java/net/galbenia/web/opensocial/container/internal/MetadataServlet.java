/*
 * Answers a POST whose JSON body lists gadgets, each given by url and moduleId, with metadata for
 * each one. The metadata includes title, description, thumbnail, scrolling, view sizes and user
 * preferences. When SecureTokenService names a remote user, each entry also gets a serialized
 * secure token and a locked-domain prefix. The token's friend id comes from the FriendsConfig
 * entry that matches the gadget URL. Results come back under "gadgets" in the same order as the
 * request.
 */
package net.galbenia.web.opensocial.container.internal;

import com.ibm.sistdase.json.JSONParser;
import com.ibm.sistdase.json.JSONSerializer;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;
import net.galbenia.web.opensocial.base.LockedDomainService;
import net.galbenia.web.opensocial.base.SecureToken;
import net.galbenia.web.opensocial.base.SecureTokenService;

/**
 * The servlet which returns metadata for the requested gadgets.
 */
public class MetadataServlet extends LoggingHttpServlet {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String charset = req.getCharacterEncoding();
		// Falls back to UTF-8 when the request declares no character encoding.
		if (charset == null)
			charset = "UTF-8";

		// Parse in the request
		InputStreamReader input = new InputStreamReader(req.getInputStream(),
				charset);
		// The body must be a JSON object whose "gadgets" key holds a list; otherwise a cast or
		// null dereference throws.
		Map<String, ?> json = (Map<String, ?>) JSONParser.parse(input);
		List<Map<String, ?>> gadgets = (List<Map<String, ?>>) json
				.get("gadgets");
		List result = new ArrayList();

		// A null user id means no entry gets an st or domain field.
		String userID = SecureTokenService.instance().getRemoteUser(req);
		for (Map gadget : gadgets) {
			try {
				result.add(metadataFor(userID, gadget, req));
			} catch (IOException e) {
				// A gadget that fails with IOException gets an empty map, so the result list stays
				// aligned with the request list.
				result.add(Collections.emptyMap());
			}
		}

		// Write out the content
		resp.setContentType("application/json");
		Writer writer = ServletUtil.negotiateWriter(req, resp);
		try {
			JSONSerializer.serialize(writer, Collections.singletonMap(
					"gadgets", result));
		} finally {
			writer.close();
		}
	}

	IFriend getFriendConfig(String url) {
		FriendsConfig config = FriendsConfig.getFriendsConfig();
		// Returns null both when no FriendsConfig exists and when no friend matches the URL.
		if (config == null)
			return null;
		return config.getFriendMatchForOauthDomain(url);
	}

	/**
	 * Both moduleId and url must be present, because toString is called on each. With no matching
	 * friend, the friend id is the four-letter string "null", not a null reference, as is the
	 * second constructor argument.
	 */
	SecureToken getSecureToken(String userID, Map jGadget) {
		String moduleId = jGadget.get("moduleId").toString();
		String url = jGadget.get("url").toString();
		IFriend config = getFriendConfig(url);
		String friendId = "null";
		if (config != null)
			friendId = config.getId();

		return new SecureToken(userID, "null", moduleId, friendId);
	}

	Map metadataFor(String userID, Map jGadget, HttpServletRequest request)
			throws IOException {
		Locale locale = request.getLocale();
		String gadgetUrl = (String) jGadget.get("url");
		Gadget gadget = Gadget.at(gadgetUrl, locale);
		Map result = new HashMap();
		result.put("title", gadget.getTitle());
		result.put("description", gadget.getDescription());
		result.put("thumbnail", gadget.getThumbnail());

		SecureToken token = null;
		if (userID != null) {
			token = getSecureToken(userID, jGadget);
			// The token is sent to the client only in its string form from SecureTokenService.
			result.put("st", SecureTokenService.instance().stringForToken(token));
			String lockedDomainPrefix = LockedDomainService.instance()
					.domainFor(request, token);
			result.put("domain", lockedDomainPrefix);
		}

		result.put("scrolling", gadget.isScrolling());

		Map viewsMap = new HashMap();
		result.put("views", viewsMap);
		// Each view id maps to an object that holds only its preferred height and width.
		for (String viewId : gadget.getViews().keySet()) {
			View view = gadget.getViews().get(viewId);
			Map jView = new HashMap();
			jView.put("preferredHeight", view.getHeight());
			jView.put("preferredWidth", view.getWidth());
			viewsMap.put(viewId, jView);
		}

		List prefs = new ArrayList();
		result.put("userPrefs", prefs);
		for (UserPref up : gadget.getUserPrefs()) {
			Map pref = new HashMap();
			prefs.add(pref);

			pref.put("name", up.getName());
			pref.put("displayName", up.getDisplayName());
			pref.put("datatype", up.getDatatype());
			pref.put("defaultValue", up.getDefaultValueString());
			pref.put("required", up.isRequired());

			// Only prefs whose datatype is "enum" get an enumValues list of value and displayValue
			// pairs.
			if (up.getDatatype().equals("enum")) {
				List enums = new ArrayList();
				pref.put("enumValues", enums);
				for (UserPref.EnumValue ev : up.getEnumValues()) {
					Map enumV = new HashMap();
					enums.add(enumV);

					enumV.put("value", ev.getValue());
					enumV.put("displayValue", ev.getDisplayValue());
				}
			}
		}
		return result;
	}
}
