/*
 * Holds one session-level dynamic record with timing, network type and location. It loads from a
 * database row map with snake_case keys in setFromDictionary and serializes to short JSON keys in
 * dictionaryFromThis, with header db set to "dynamic". Each method first calls the MoaaInfo
 * version so the common device and user fields are filled or written.
 */
package kr.re.etri.dtsc.moaa.bean;

import java.util.HashMap;

import kr.re.etri.dtsc.moaa.common.JsonHelper.Category;
import kr.re.etri.dtsc.moaa.common.Utility;

public class DynamicInfo extends MoaaInfo {
	/**
	 * Loaded from the idx column only. It is not part of the JSON output.
	 */
	private Integer idx;
	private String sessionId;       // ssid
	private String dateBegin;       // db
	private String dateEnd;         // de
	private Integer datePeriod;     // dp
	private String networkType;     // nt
	private String latitude;        // la
	private String longitude;       // lo

	
	/* getter for DynamicInfo */
	public Integer getIdx() {
		return idx;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public String getDateBegin() {
		return dateBegin;
	}

	public String getDateEnd() {
		return dateEnd;
	}

	public Integer getDatePeriod() {
		return datePeriod;
	}

	public String getNetworkType() {
		return networkType;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
	
	
	/* setter for DynamicInfo */
	public void setIdx(Integer idx) {
		this.idx = idx;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setDateBegin(String dateBegin) {
		this.dateBegin = dateBegin;
	}

	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}

	public void setDatePeriod(Integer datePeriod) {
		this.datePeriod = datePeriod;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	

	/* Override */
	@Override
	public HashMap<String, Object> dictionaryFromThis() {
		super.dictionaryFromThis(); // set common data
		// This overwrites the empty header db written by the base call above, so the order of the
		// two lines matters.
		json.set(Category.headers, "db", "dynamic");
		json.set(Category.body, "ssid", sessionId);
		// The body db is the begin date. It is a different map entry from the header db.
		json.set(Category.body, "db", dateBegin);
		json.set(Category.body, "de", dateEnd);
		// This entry and idx are parsed with Utility.toInt because dictionaryFromCursor gives
		// every column as a String.
		json.set(Category.body, "dp", datePeriod);
		// Sent as the two-letter key nt, which maps to the network_type column read below.
		json.set(Category.body, "nt", networkType);
		json.set(Category.body, "la", latitude);
		json.set(Category.body, "lo", longitude);
		
		return json.getBody();
	}
	
	@Override
	public void setFromDictionary(HashMap<String, Object> dic) {
		super.setFromDictionary(dic); // set common data
		idx = Utility.toInt((String)dic.get("idx"));
		sessionId = Utility.trimToEmpty((String)dic.get("ssid"));
		dateBegin = Utility.trimToEmpty((String)dic.get("date_begin"));
		dateEnd = Utility.trimToEmpty((String)dic.get("date_end"));
		datePeriod = Utility.toInt((String)dic.get("date_period"));
		// A missing network_type key gives null to trimToEmpty, the same as for any other absent
		// column.
		networkType = Utility.trimToEmpty((String)dic.get("network_type"));
		latitude = Utility.trimToEmpty((String)dic.get("latitude"));
		longitude = Utility.trimToEmpty((String)dic.get("longitude"));
	}
}
