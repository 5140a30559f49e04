/*
 * Collects key/value pairs into two maps, one per Category, and serializes both on demand. Callers
 * fill it with set, read the body through getBody and can reuse it after clear.
 */
package kr.re.etri.dtsc.moaa.common;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.HashMap;

/**
 * One outgoing record: a headers map and a body map, written as
 * {"headers":{...},"body":{...}}. A null value is written as JSON null.
 */
public class JsonHelper {
	public enum Category { headers, body }
	
	/**
	 * The constructor fills every Category key, so get in set and getBody never meets a missing
	 * map.
	 */
	private final EnumMap<Category, HashMap<String, Object>> maps = new EnumMap<Category, HashMap<String, Object>>(Category.class);
	
	public JsonHelper() {
		for (Category category : Category.values())
			maps.put(category, new HashMap<String, Object>());
	}
	
	public void set(Category category, String key, Object value) {
		maps.get(category).put(key, value);
	}
	
	public void clear() {
		for (HashMap<String, Object> map : maps.values())
			map.clear();
	}
	
	public HashMap<String, Object> getBody() {
		return maps.get(Category.body);
	}
	
	@Override
	public String toString() {
		HashMap<String, Object> record = new HashMap<String, Object>();
		for (Category category : Category.values())
			record.put(category.name(), new JSONObject(maps.get(category)));
		return new JSONObject(record).toString();
	}
}
