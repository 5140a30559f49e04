/*
 * Serves as the base for every record type and holds the device, app and user fields they share.
 * Three forms are kept apart: short-key JSON through the reused JsonHelper, database row maps with
 * snake_case column names and String values, and a common-data map with raw values. Subclasses
 * override dictionaryFromThis and setFromDictionary and call these versions first.
 * dictionaryFromCursor turns the current cursor row into the row-map form that setFromDictionary
 * reads.
 */
package kr.re.etri.dtsc.moaa.bean;

import android.database.Cursor;

import java.util.HashMap;

import kr.re.etri.dtsc.moaa.common.JsonHelper;
import kr.re.etri.dtsc.moaa.common.JsonHelper.Category;
import kr.re.etri.dtsc.moaa.common.Utility;

public abstract class MoaaInfo {
	// body
	protected String uuid;              // uuid
	protected String apiKey;            // ak
	protected String deviceModel;       // dm
	protected String deviceCarrier;     // dc
	protected String osType;            // ot
	protected String osVersion;         // ov
	protected String appVersion;        // pv
	protected Integer userAge;          // ua
	protected String userGender;        // ug
	
	/**
	 * One helper per record, reused across calls. dictionaryFromThis clears and refills it, and
	 * toString and getJson expose whatever was last written.
	 */
	protected JsonHelper json = new JsonHelper();
	
	
	/* getter for parent */
	public String getUuid() {
		return uuid;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceCarrier() {
		return deviceCarrier;
	}

	public String getOsType() {
		return osType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public Integer getUserAge() {
		return userAge;
	}

	public String getUserGender() {
		return userGender;
	}
	
	

	/* setter for parent */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setDeviceCarrier(String deviceCarrier) {
		this.deviceCarrier = deviceCarrier;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setUserAge(Integer userAge) {
		this.userAge = userAge;
	}

	public void setUserGender(String userGender) {
		this.userGender = userGender;
	}
	
	
	/* common methods */
	public HashMap<String, Object> dictionaryFromThis() {
		// Clearing first stops keys from an earlier build from being left in the output.
		json.clear();
		// Seconds, not milliseconds. For example, 12345 ms becomes 12345/1000 = 12 with integer
		// division, sent as "12".
		json.set(Category.headers, "timestamp", Long.toString(System.currentTimeMillis()/1000));
		// An empty placeholder that each subclass overwrites with its record type.
		json.set(Category.headers, "db", "");
		json.set(Category.headers, "av", "3.0.0");
		json.set(Category.body, "uuid", uuid);
		json.set(Category.body, "ak", apiKey);
		json.set(Category.body, "dm", deviceModel);
		json.set(Category.body, "dc", deviceCarrier);
		json.set(Category.body, "ot", osType);
		json.set(Category.body, "ov", osVersion);
		json.set(Category.body, "pv", appVersion);
		json.set(Category.body, "ua", userAge);
		json.set(Category.body, "ug", userGender);
		
		return json.getBody();
	}
	
	public void setFromDictionary(HashMap<String, Object> dic) {
		uuid = Utility.trimToEmpty((String)dic.get("uuid"));
		apiKey = Utility.trimToEmpty((String)dic.get("api_key"));
		deviceModel = Utility.trimToEmpty((String)dic.get("device_model"));
		deviceCarrier = Utility.trimToEmpty((String)dic.get("device_carrier"));
		osType = Utility.trimToEmpty((String)dic.get("os_type"));
		osVersion = Utility.trimToEmpty((String)dic.get("os_version"));
		appVersion = Utility.trimToEmpty((String)dic.get("app_version"));
		// The only numeric common column, so it is parsed with Utility.toInt instead of being
		// trimmed.
		userAge = Utility.toInt((String)dic.get("user_age"));
		userGender = Utility.trimToEmpty((String)dic.get("user_gender"));
	}
	
	/**
	 * Copies the raw field values with no trimming, nulls included. userAge stays an Integer.
	 */
	public final HashMap<String, Object> dictionaryForCommonData() {
		HashMap<String, Object> dic = new HashMap<String, Object>();
		dic.put("uuid", uuid);
		dic.put("api_key", apiKey);
		dic.put("device_model", deviceModel);
		dic.put("device_carrier", deviceCarrier);
		dic.put("os_type", osType);
		dic.put("os_version", osVersion);
		dic.put("app_version", appVersion);
		dic.put("user_age", userAge);
		dic.put("user_gender", userGender);
		
		return dic;
	}
	
	/**
	 * Expects the value types that dictionaryForCommonData produces. user_age must be an Integer,
	 * not the String found in a cursor row map, or the cast fails.
	 */
	public final void setFromCommonData(HashMap<String, Object> dic) {
		uuid = (String)dic.get("uuid");
		apiKey = (String)dic.get("api_key");
		deviceModel = (String)dic.get("device_model");
		deviceCarrier = (String)dic.get("device_carrier");
		osType = (String)dic.get("os_type");
		osVersion = (String)dic.get("os_version");
		appVersion = (String)dic.get("app_version");
		userAge = (Integer)dic.get("user_age");
		userGender = (String)dic.get("user_gender");
	}
	
	@Override
	public final String toString() {
		// Reflects the last state of json, so dictionaryFromThis should be called first.
		return json.toString();
	}
	
	public final JsonHelper getJson() {
		return json;
	}
	
	/**
	 * Reads only the row the cursor points at and does not move it. A null cursor or one past the
	 * last row returns null.
	 */
	public static HashMap<String, Object> dictionaryFromCursor(Cursor cursor) {
		if (cursor == null || cursor.isAfterLast()) {
			return null;
		}
		HashMap<String, Object> dic = new HashMap<String, Object>();
		
		for (String column : cursor.getColumnNames()) {
			int index = cursor.getColumnIndex(column);
			
			// Every column is read with getString, so numeric columns also become Strings, which
			// is why setFromDictionary casts to String and parses.
			dic.put(column, cursor.getString(index));
		}
		return dic;
	}
}
