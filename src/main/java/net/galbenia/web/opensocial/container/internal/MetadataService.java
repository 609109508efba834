/*
 * Answers a JSON POST that lists gadgets with metadata for each one. The body is parsed as an
 * object whose "gadgets" array holds entries with "url" and "moduleId". metadataFor loads each
 * gadget for the request's locale and reports its title, description, thumbnail, scrolling flag,
 * preferred view sizes and user prefs. When the request has a remote user, it also adds a
 * serialized SecureToken as "st" and the locked domain from LockedDomainService as "domain". The
 * reply is {"gadgets": [...]}, with entries in input order.
 */
package net.galbenia.web.opensocial.container.internal;

import com.ibm.sistdase.json.JSONParser;
import com.ibm.sistdase.json.JSONSerializer;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.web.opensocial.base.SecureToken;

public class MetadataService extends TeamRawService {

	// REST interface for this service
	public interface Bogus extends ITeamRestService {}

	public void perform_POST(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// UTF-8 is used when the request declares no encoding.
		String encoding = req.getCharacterEncoding();
		if (encoding == null) {
			encoding = "UTF-8";
		}
		InputStreamReader is = new InputStreamReader(req.getInputStream(), encoding);
		
		Map<String, ?> json = (Map<String, ?>) JSONParser.parse(is);
		List<Map<String, ?>> gadgets = (List<Map<String, ?>>) json.get("gadgets");

		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		String userID = req.getRemoteUser();
		// One result per input gadget, at the same index; an IOException yields an empty map so
		// the positions stay aligned, while other exceptions end the whole request.
		for (Map<String, ?> gadget : gadgets) {
			try {
				result.add(metadataFor(userID, gadget, req));
			} catch (IOException e) {
				// malformed gadgets get an empty metadata response
				result.add(Collections.<String,Object>emptyMap());
			}
		}
		resp.setContentType("application/json");
		Writer writer = ServletUtil.negotiateWriter(req, resp);
		try {
			JSONSerializer.serialize(writer, Collections.singletonMap("gadgets", result));
		} finally {
			writer.close();
		}
	}

	/**
	 * Looks up the friend configuration matching the given URL.
	 *
	 * @param viewServiceUrl
	 *            url to match against the configured friends
	 * @return the matching friend, or null if there is no friends config
	 */
	IFriend getFriendConfig(String viewServiceUrl) {
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
		if (friendsConfig == null) {
			return null;
		} else {
			return friendsConfig.getFriendMatchForOauthDomain(viewServiceUrl);
		}
	}

	/**
	 * Built from the viewer, the gadget's moduleId and the id of the friend whose OAuth domain
	 * matches the gadget URL.
	 */
	SecureToken getSecureToken(String userID, Map jGadget) {
		String modId = jGadget.get("moduleId").toString();
		String gadgetUrl = jGadget.get("url").toString();
		IFriend friendConfig = getFriendConfig(gadgetUrl);

		// When no friend matches, the literal string "null" is passed, not a null reference.
		String friendId = "null";
		if (friendConfig != null)	{
			friendId = friendConfig.getId();
		}

		return new SecureToken(userID, "null", modId, friendId);
	}

	Map metadataFor(String userID, Map jGadget, HttpServletRequest request) throws IOException {
		Locale locale = request.getLocale();
		String gadgetUrl = (String) jGadget.get("url");
		Gadget gadget = Gadget.at(gadgetUrl, locale);
		Map result = new HashMap();

		result.put("title", gadget.getTitle());
		result.put("description", gadget.getDescription());
		result.put("thumbnail", gadget.getThumbnail());

		SecureToken secureToken = null;
		if (userID != null) {
			secureToken = getSecureToken(userID, jGadget);
			String serializedToken = SecureTokenService.stringForToken(secureToken);
			result.put("st", serializedToken);
			
			// domainFor returns an alias only when locked domain mode is ON, so in every other
			// mode "domain" maps to null.
			String lockedDomainPrefix = LockedDomainService.domainFor(request, secureToken);
			result.put("domain", lockedDomainPrefix);

		}

		// Metadata for an anonymous request has no "st" or "domain" keys but is otherwise the
		// same.
		result.put("scrolling", gadget.isScrolling());

		Map viewsMap = new HashMap();
		result.put("views", viewsMap);
		// Keyed by view name, with each view giving only its preferred height and width.
		for (String key : gadget.getViews().keySet()) {
			View view = gadget.getViews().get(key);
			Map jView = new HashMap();
			jView.put("preferredHeight", view.getHeight());
			jView.put("preferredWidth", view.getWidth());
			viewsMap.put(key, jView);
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
			// Only prefs whose datatype is "enum" carry an "enumValues" list of value and
			// displayValue pairs.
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
