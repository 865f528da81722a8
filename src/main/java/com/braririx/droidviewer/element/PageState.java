/*
 * Holds the named state of one Subpage in three maps: plain string values, per-state token maps
 * and per-state animatable property maps. Values arrive either as key=value strings through
 * parseArgs or as a PropertyMap through loadState. Updates are announced on a
 * WeakPropertyChangeSupport observer: the state name for a value, the name plus "T" for tokens,
 * and the name plus "P" for properties. Readers look values up by name, with handling for empty
 * strings and fallback names.
 */
package com.braririx.droidviewer.element;

import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.WeakPropertyChangeSupport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PageState {

	/**
	 * Field initializers run before this constructor body, so values and observer already exist
	 * when loadState or parseArgs is called.
	 */
	public PageState(final Subpage page, PropertyMap state, long counter) {
		this.page = page;
		loadState(state);
	}
	
	public PageState(final Subpage page, String[] args, long counter) {
		this.page = page;
		parseArgs(args);
	}
	
	/** Parses key=value pairs, skipping the first argument */
	public void parseArgs(final String[] args) {		
		// Index 0 is skipped, and a key needs at least two characters before the first '='. With
		// args {"cmd", "ab=5", "x=1", "ab="}, "x=1" is ignored, and ab becomes "5" and then "",
		// each step firing a change with the prior value.
		for (int i = 1; i < args.length; i++) {
			final String arg = args[i];
		    int p = arg.indexOf('=');
		    if (p >= 2) {
			    final String key = arg.substring(0, p);
			    String value;
			    
			    if (p == arg.length() - 1) {
				    value = "";
			    } else {
				    value = arg.substring(p + 1);
			    }
			    
			    final String old = values.get(key);
			    values.put(key, value);
				observer.firePropertyChange(key, old, value);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void loadState(final PropertyMap state) {
		// The title, index and subpage entries are skipped.
		for (String key : state.keySet()) {
			if (key.equals("title") || key.equals("index") || key.equals("subpage")) {
				continue;
			}
			
			final Object value = state.get(key);
			// A map entry can carry "tokens", "properties" and "value", handled in that order, so
			// listeners see the T event, then P, then the plain value.
			if (value instanceof Map) {
				final Map<?, ?> vo = (Map<?, ?>) value;
				Object tokens = vo.get("tokens");
				if (tokens instanceof Map) {
					Map<?, ?> ot = (Map<?, ?>) tokens;
					if (!ot.isEmpty()) {
						// Token maps are merged into any existing map for that state, and entries
						// with null values are dropped. The T event passes null as the old value
						// and the live merged map as the new value.
						if (this.tokens == null) {
							this.tokens = new HashMap<String, HashMap<String, String>>();
						}
					
						HashMap<String, String> tokenList = this.tokens.get(key);
						if (tokenList == null) {
							tokenList = new HashMap<String, String>(1);
							this.tokens.put(key, tokenList);
						}
					
						boolean shouldFire = false;
						for (String s : (Set<String>) ot.keySet()) {
							String tokenValue = ot.get(s) != null ? ot.get(s).toString() : null;
							if (tokenValue != null) {
								tokenList.put(s, tokenValue);
								shouldFire = true;
							}
						}
					
						if (shouldFire) {
							observer.firePropertyChange(key + "T", null, tokenList);
						}
					}
				}
			
				Object props = vo.get("properties");
				if (props instanceof Map) {
					Map<?, ?> op = (Map<?, ?>) props;
					if (!op.isEmpty()) {
						if (properties == null) {
							properties = new HashMap<String, HashMap<String, Object>>();
						}
					
						HashMap<String, Object> propList = properties.get(key);
						if (propList == null) {
							propList = new HashMap<String, Object>();
							properties.put(key, propList);
						}
					
						boolean shouldFire = false;
						for (String s : (Set<String>) op.keySet()) {
							// Only the ten names in animatableProperties are kept. For example,
							// {"x": 10, "color": "red"} under state btn stores just x=10 and fires
							// "btnP"; if no name qualifies, nothing fires.
							if (animatableProperties.contains(s)) {
								propList.put(s, op.get(s));
								shouldFire = true;
							}
						}
					
						if (shouldFire) {
							observer.firePropertyChange(key + "P", null, propList);
						}
					}
				}
			
				Object entryValue = vo.get("value");
				if (entryValue != null) {
					String entryText = entryValue.toString();
					if (entryText != null) {
						final String old = values.get(key);
						values.put(key, entryText);
						observer.firePropertyChange(key, old, entryText);
					}
				}
			} else {
			    // A plain entry is stored as its toString, with null becoming an empty string, and
			    // it always fires with the previous value.
			    String valueStr = null;
			    if (value != null) {
			    	valueStr = value.toString();
			    }
			
			    if (valueStr == null) {
			    	valueStr = "";
			    }
			
			    final String old = values.get(key);
			    values.put(key, valueStr);
			    observer.firePropertyChange(key, old, valueStr);
			}
		}
	}
	
	public void reset() {
		
	}
	
	private HashMap<String, String> values = new HashMap<String, String>();
	private HashMap<String, HashMap<String, String>> tokens;
	private HashMap<String, HashMap<String, Object>> properties;
	private final WeakPropertyChangeSupport observer = new WeakPropertyChangeSupport(this);
	private Subpage page;
	
	public WeakPropertyChangeSupport getObserver() {
		return observer;
	}
	
	public Map<String, String> getValues() {
		return values;
	}
	
	/**
	 * A missing key reads as an empty string, so callers cannot tell absent from empty here.
	 */
	public String getValue(String key) {
		String value = values.get(key);
		return value == null ? "" : value;
	}
	
	public String getValueWithFallback(String key, StringList fallback) {
		String value = null;
		
		// Fallback names are tried only when the key itself is absent, and the first one present
		// wins. With no match, the result is null, not empty.
		if (values.containsKey(key)) {
			value = values.get(key);
		} else if (fallback != null) {
			for (String s : fallback.getValues()) {
				if (values.containsKey(s)) {
					value = values.get(s);
					break;
				}
			}
		}
		
		return value;
	}
	
	public void setValue(String key, String value) {
		// Null is stored as empty. A change fires only when the value actually differs, and
		// setting an absent key to "" neither stores nor fires, since getValue already reads it as
		// empty.
		if (value == null) {
			value = "";
		}

		final String old = values.get(key);
		if (old == null ? !value.isEmpty() : !old.equals(value)) {
			values.put(key, value);
			observer.firePropertyChange(key, old, value);
		}
	}
	
	public Map<String, String> getTokens(String s) {
		return tokens == null ? null : tokens.get(s);
	}
	
	/**
	 * Unlike loadState, this fires no T event, and a null token value is stored as an empty
	 * string. The local values here is the state's token map, not the field.
	 */
	public void setToken(String stateName, String tokenName, String tokenValue) {
		if (tokens == null) {
			tokens = new HashMap<String, HashMap<String, String>>(1);
		}
		
		HashMap<String, String> values = tokens.get(stateName);
		if (values == null) {
			values = new HashMap<String, String>(1);
			tokens.put(stateName, values);
		}
		
		values.put(tokenName, tokenValue == null ? "" : tokenValue);		
	}
	
	public Map<String, Object> getProperties(String s) {
		return properties == null ? null : properties.get(s);
	}
	
	public Subpage getPage() {
		return page;
	}
	
	/**
	 * Counts the plain values plus the number of states that have token maps, not the individual
	 * tokens. For example, 3 values and tokens for two states give 5.
	 */
	public int count() {
		int i = values.size();
		if (tokens != null) {
			i += tokens.size();
		}
		
		return i;
	}
	
	/**
	 * These are the property names loadState keeps from a state's properties map; any other name
	 * is dropped.
	 */
	private static Set<String> animatableProperties;
    static {
        animatableProperties = new HashSet<String>(10);
        animatableProperties.add("x");
        animatableProperties.add("y");
        animatableProperties.add("w");
        animatableProperties.add("h");
        animatableProperties.add("opacity");
        animatableProperties.add("scale");
        animatableProperties.add("theme");
        animatableProperties.add("xrotation");
        animatableProperties.add("yrotation");
        animatableProperties.add("zrotation");
    }
}
