/*
 * Signs and verifies secure tokens with HMAC-SHA1. stringForToken URL-encodes viewer, container,
 * module id and friend id, joins them with colons and appends the Base64 MAC of that text.
 * tokenForString recomputes the MAC over everything before the last colon and unpacks the four
 * fields only when it matches. The key is random and created once per class load, so tokens issued
 * before a restart or by another process fail to verify.
 */
package net.galbenia.web.opensocial.container.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.galbenia.web.opensocial.base.SecureToken;

import org.eclipse.osgi.internal.signedcontent.Base64;

public class SecureTokenService {
	static final String HMACSHA1="HMACSHA1";
	static final Key cachedKey;
	static {
		byte[] keyBytes=new byte[32];
		new SecureRandom().nextBytes(keyBytes);
		cachedKey=new SecretKeySpec(keyBytes,HMACSHA1); 
	}

	public static String stringForToken(SecureToken st) {
		final Mac mac;
		try {
			mac=Mac.getInstance(HMACSHA1);
			mac.init(cachedKey);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		final StringBuilder result=new StringBuilder();
		try {
			// URL-encoding turns any colon inside a field into %3A, so the only raw colons are
			// separators and the later split recovers exactly four fields.
			result.append(URLEncoder.encode(st.getViewer(), "UTF-8"));
			result.append(':');
			result.append(URLEncoder.encode(st.getContainer(),"UTF-8"));
			result.append(':');
			result.append(URLEncoder.encode(st.getModuleId(),"UTF-8"));
			result.append(':');
			result.append(URLEncoder.encode(st.getFriendId(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		final byte[] hash=mac.doFinal(result.toString().getBytes()); 
		result.append(':');
		result.append(new String(Base64.encode(hash)));
		return result.toString();
	}
	
	public static SecureToken tokenForString(final String st) {
		//Split hash from rest of data and base64-decode it
		final int lastColonIdx=st.lastIndexOf(":");
		// Base64 text contains no colon, so the last colon always separates the MAC from the
		// signed data.
		final byte[] tokenHash=Base64.decode(st.substring(lastColonIdx+1).getBytes());
		
		//Recalculate checksum on the first part
		String firstPart=st.substring(0, lastColonIdx);
		final Mac mac;
		try {
			mac=Mac.getInstance(HMACSHA1);
			mac.init(cachedKey);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		byte[] recalcHash=mac.doFinal(firstPart.getBytes());
		
		//Compare
		if (!Arrays.equals(tokenHash, recalcHash)) {
			// A mismatch yields null instead of an exception; RenderOperation treats a null token
			// as having no locked domain.
			return null; 
		}
		
		//Otherwise, valid hash - unpack into parts
		final String[] components=firstPart.split(":", -1);
		try {
			return new SecureToken(URLDecoder.decode(components[0], "UTF-8"), URLDecoder.decode(components[1],"UTF-8"), URLDecoder.decode(components[2],"UTF-8"), URLDecoder.decode(components[3],"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
