/*
 * String-keyed HashMap with lenient typed getters: strings, booleans and numbers are converted on
 * read, and unsupported types fall back to null, false or the default. Maps can be taken from and
 * returned to a lock-guarded linked pool through obtain and recycle, chained by each map's
 * nextInPool field; a recycled map is cleared before it goes back into the pool.
 */
package com.braririx.droidviewer.util;

import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A dictionary of string keys to object values, with typed accessors
 * and a pool of recyclable instances.
 */
public class PropertyMap extends HashMap<String, Object>
{
	public PropertyMap()
	{
		super(8);
	}
	
	public PropertyMap(int size)
	{
		super(size);
	}
	
	public PropertyMap(Map<String, ? extends Object> data)
	{
		super(data);
	}
	
	public PropertyMap(PropertyMap data)
	{
		super(data);
	}
	
	/**
	 * Builds a map from a sequence of value/key pairs, each value
	 * being followed by its key.
	 */
	public static PropertyMap of(Object... valuesAndKeys)
	{
		// Arguments alternate value then key, so of(3, "property") gives {"property"=3}. A
		// repeated key keeps its last value, a non-String key throws ClassCastException and an odd
		// count throws ArrayIndexOutOfBoundsException.
		int size = valuesAndKeys.length;
		PropertyMap map = new PropertyMap(size);
		for (int index = 0; index < size; index += 2)
		{
			map.put((String)valuesAndKeys[index + 1], valuesAndKeys[index]);
		}
		return map;
	}
	
	/**
	 * Static method used for obtaining a recycled PropertyMap.
	 */
	public static PropertyMap obtain()
	{
		// The unlocked read of the volatile head is only a shortcut; the head is checked again
		// under the lock because another thread may take the last pooled map in between.
		if (poolHead == null)
		{
			return new PropertyMap();
		}
		
		synchronized (LOCK)
		{
			if (poolHead == null)
				return new PropertyMap();
			PropertyMap head = poolHead;
			poolHead = head.nextInPool;
			return head;
		}
	}
	
	/**
	 * Static method used for recycling a PropertyMap.
	 */
	public static void recycle(PropertyMap map)
	{
		synchronized (LOCK)
		{
			map.clear();
			map.nextInPool = poolHead;
			poolHead = map;
		}
	}
	
	public PropertyMap(Bundle data)
	{
		Set<String> keys = data.keySet();
		for (String key : keys)
			this.put(key, data.get(key));
	}

	public final String toJson(ObjectMapper mapper)
	{
		String json = "";
		try
		{
			json = mapper.writeValueAsString(this);
		}
		catch (Exception ex)
		{
		}
		return json;
	}

	public final String getString(String key)
	{
		Object value = this.get(key);
		return value == null ? null : !(value instanceof String)
			? null : (String)value;
	}

	public final String getString(String key, String defaultValue)
	{
		String value = getString(key);
		return value != null ? value : defaultValue;
	}

	public final boolean getBoolean(String key)
	{
		return getBoolean(key, false);
	}
	
	public final void putBoolean(String key, boolean value)
	{
		// Stored as strings, which getBoolean converts back.
		this.put(key, value ? "true" : "false");
	}

	public final boolean getBoolean(String key, boolean defaultValue)
	{
		Object value = this.get(key);
		if (value != null)
		{
			// "1" or any case of "true" gives true; a present value of another type, such as a
			// Long, gives false rather than the default.
			if (value instanceof String)
				defaultValue = ((String)value).equals("1")
					|| Boolean.parseBoolean(((String)value)) ? true : false;
			else if (value instanceof Boolean)
				defaultValue = ((Boolean)value).booleanValue() ? true : false;
			else if (value instanceof Integer)
				defaultValue = ((Integer)value).intValue() != 0;
			else
				defaultValue = false;
		}
		return defaultValue;
	}

	public final int getInt(String key, int defaultValue)
	{
		Object value = this.get(key);
		if (value != null)
		{
			// Numbers are truncated by intValue, so 2.9 gives 2.
			if (value instanceof String)
				defaultValue = TextUtils.parseInt((String)value);
			else if (value instanceof Number)
				defaultValue = ((Number)value).intValue();
		}
		return defaultValue;
	}
	
	public final List<?> getList(String key)
	{
		try
		{
			// A missing key yields null from get; a non-List value fails the cast and also yields
			// null.
			return (List<?>)this.get(key);
		}
		catch (ClassCastException ex)
		{
		}
		return null;
	}

	public static PropertyMap EMPTY = new PropertyMap();
	
	private PropertyMap nextInPool;
	private final static Object LOCK = new Object();
	private static volatile PropertyMap poolHead = null;
}
