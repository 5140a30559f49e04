/*
 * Holds one screen-view record and moves it between two forms. setFromDictionary loads it from a
 * database row map with snake_case column names. dictionaryFromThis serializes it into the
 * inherited JsonHelper under short keys, with header db set to "screenview". Both methods call the
 * MoaaInfo version first, so the shared device and user fields are handled there.
 */
package kr.re.etri.dtsc.moaa.bean;

import java.util.HashMap;

import kr.re.etri.dtsc.moaa.common.JsonHelper.Category;
import kr.re.etri.dtsc.moaa.common.Utility;

public class ActivityInfo extends MoaaInfo {
	/**
	 * Read from the row's idx column but never written to JSON.
	 */
	private Integer idx;
	private String activityClass;       // ac
	private String activityTitle;       // at
	private String sessionId;           // ssid
	private String dateBegin;           // db
	private String dateEnd;             // de
	private Integer datePeriod;         // dp
	private String latitude;            // la
	private String longitude;           // lo
	
	/* getter for ActivityInfo */
	public Integer getIdx() {
		return idx;
	}

	public String getActivityClass() {
		return activityClass;
	}

	public String getActivityTitle() {
		return activityTitle;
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

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}


	/* setter for ActivityInfo */
	public void setIdx(Integer idx) {
		this.idx = idx;
	}

	public void setActivityClass(String activityClass) {
		this.activityClass = activityClass;
	}

	public void setActivityTitle(String activityTitle) {
		this.activityTitle = activityTitle;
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

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	

	/* Override */
	@Override
	public HashMap<String, Object> dictionaryFromThis() {
		// Must run first because the base clears json, writes the common fields and sets header db
		// to an empty string, which the next line overwrites.
		super.dictionaryFromThis(); // set common data
		json.set(Category.headers, "db", "screenview");
		json.set(Category.body, "ac", activityClass);
		json.set(Category.body, "at", activityTitle);
		json.set(Category.body, "ssid", sessionId);
		// The body key db holds the begin date and is separate from the header key db, which holds
		// the record type.
		json.set(Category.body, "db", dateBegin);
		json.set(Category.body, "de", dateEnd);
		json.set(Category.body, "dp", datePeriod);
		json.set(Category.body, "la", latitude);
		json.set(Category.body, "lo", longitude);
		
		// Returns the same body map the base produced, now extended with the screen-view fields.
		return json.getBody();
	}
	
	@Override
	public void setFromDictionary(HashMap<String, Object> dic) {
		super.setFromDictionary(dic); // set common data
		// Row values arrive as Strings from MoaaInfo.dictionaryFromCursor, so numbers are cast to
		// String and parsed with Utility.toInt.
		idx = Utility.toInt((String)dic.get("idx"));
		// Text columns go through trimToEmpty, and the same happens for each text field below.
		activityClass = Utility.trimToEmpty((String)dic.get("activity_class"));
		activityTitle = Utility.trimToEmpty((String)dic.get("activity_title"));
		sessionId = Utility.trimToEmpty((String)dic.get("ssid"));
		dateBegin = Utility.trimToEmpty((String)dic.get("date_begin"));
		dateEnd = Utility.trimToEmpty((String)dic.get("date_end"));
		datePeriod = Utility.toInt((String)dic.get("date_period"));
		latitude = Utility.trimToEmpty((String)dic.get("latitude"));
		longitude = Utility.trimToEmpty((String)dic.get("longitude"));
	}
}
