/*
 * Holds one user preference read from a gadget's Module/UserPref element. getPrefs evaluates that
 * XPath over the gadget document and builds a UserPref for each matching node. Each constructor
 * reads the attributes, localizes the default and display name through the gadget and, for the
 * enum datatype, collects the EnumValue children. All values are fixed at construction and exposed
 * through getters.
 */
package net.galbenia.web.opensocial.container.internal;

import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import net.galbenia.ajax.internal.util.XmlExtractor;

import org.w3c.dom.Node;

public class UserPref {
  	final String datatype;
	final String defaultValue;
	final String displayName;
	final String name;
	final boolean isRequired;
	
	final List<EnumValue> enumValues;
  	
	static final XmlExtractor<String> DATATYPE=XmlExtractor.stringExtractor("@datatype");
	static final XmlExtractor<String> DEFAULT_VALUE=XmlExtractor.stringExtractor("@default_value");
	static final XmlExtractor<String> DISPLAY_NAME=XmlExtractor.stringExtractor("@display_name");
	static final XmlExtractor<String> NAME=XmlExtractor.stringExtractor("@name");
	static final XmlExtractor<Boolean> REQUIRED=XmlExtractor.booleanExtractor("@required");
	static final XPathExpression USER_PREFS=XmlExtractor.createExpression("Module/UserPref");
	
	UserPref(final Gadget gadget, final Node n) {
  		name=NAME.extract(n);
  		// Missing attributes fall back: datatype to "string", required to false, and the default
  		// value to "" before localization; name and display name have no fallback.
  		datatype=DATATYPE.extract(n,"string");
  		isRequired=REQUIRED.extract(n,false);
  		defaultValue=gadget.localizeString(DEFAULT_VALUE.extract(n, ""));
  		displayName=gadget.localizeString(DISPLAY_NAME.extract(n));

  		// Only the enum datatype reads EnumValue children; for every other type enumValues stays
  		// null, so callers must check for null before iterating.
  		if (datatype.equals("enum")) {
  			// The relative path selects the EnumValue children of this UserPref node, each
  			// localized through the same gadget.
  			enumValues=new XmlExtractor<List<EnumValue>>("EnumValue", XPathConstants.NODESET) {
						@Override protected Object convertNode(Node n) {
							return new EnumValue(n, gadget);
						}
					}.extract(n);
  		} else {
  			enumValues=null;
  		}
  	}
	
  	public String getDatatype() {
  		return datatype;
  	}
  	
  	public String getDefaultValueString() {
  		return defaultValue;
  	}
  	
  	public String getDisplayName() {
		return displayName;
  	}
  	
  	public List<EnumValue> getEnumValues() {
		return enumValues;
  	}
  	
   	public String getName() {
  		return name;
  	}

   	public boolean isRequired() {
  		return isRequired;
  	}

   	static List<UserPref> getPrefs(final Gadget gadget) {
   		return new XmlExtractor<List<UserPref>>(USER_PREFS, XPathConstants.NODESET) {
					@Override protected Object convertNode(Node n) {
						return new UserPref(gadget,n);
					}
				}.extract(gadget.document);
   	}
   	
   	public static class EnumValue {
   		static XmlExtractor<String> VALUE=XmlExtractor.stringExtractor("@value");
   		static XmlExtractor<String> DISPLAY_VALUE=XmlExtractor.stringExtractor("@display_value");
   		
   		final String value;
   		final String displayValue;
   		
   		EnumValue(Node n, Gadget gadget) {
   			value=VALUE.extract(n);
   			String rawDisplayValue=DISPLAY_VALUE.extract(n);
  			// Without display_value the raw value is shown unlocalized, so value="red" with no
  			// display_value displays "red".
  			if (rawDisplayValue != null) {
   				displayValue=gadget.localizeString(rawDisplayValue);
   			} else {
   				displayValue=value;
   			}
  		}
  		
  		public String getValue() {
  			return value;
  		}

  		public String getDisplayValue() {
  	  		return displayValue;
   		}
   	}
  
	
}
