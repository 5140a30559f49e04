/*
 * Maps one user-event row between its tb_user_def column names and the short keys of an upload
 * record. setFromDictionary fills the fields from a row read as strings. dictionaryFromThis lays
 * them into the inherited json after the parent's common values, and adds the "event" kind header.
 */
package kr.re.etri.dtsc.moaa.bean;

import java.util.HashMap;

import kr.re.etri.dtsc.moaa.common.JsonHelper.Category;
import kr.re.etri.dtsc.moaa.common.Utility;

/**
 * User event record from onAction, sent under header db "event".
 */
public class UserDef extends MoaaInfo {
	private String sessionId;       // ssid
	private String eventAction;     // ac
	private String eventLabel;      // al
	private Long eventValue;        // av
	private String dateBegin;       // db
	private String dateEnd;         // de
	private Integer datePeriod;     // dp
	private String latitude;        // la
	private String longitude;       // lo
	
	
	/* Override */
	@Override
	public HashMap<String, Object> dictionaryFromThis() {
		super.dictionaryFromThis(); // set common data
		// The "db" in headers names the record kind, while the "db" in body is the begin date.
		// They sit in separate maps, so they don't clash.
		json.set(Category.headers, "db", "event");
		json.set(Category.body, "ssid", sessionId);
		json.set(Category.body, "ac", eventAction);
		json.set(Category.body, "al", eventLabel);
		json.set(Category.body, "av", eventValue);
		json.set(Category.body, "db", dateBegin);
		json.set(Category.body, "de", dateEnd);
		json.set(Category.body, "dp", datePeriod);
		json.set(Category.body, "la", latitude);
		json.set(Category.body, "lo", longitude);
		
		return json.getBody();
	}
	
	@Override
	public void setFromDictionary(HashMap<String, Object> dic) {
		super.setFromDictionary(dic); // set common data
		sessionId = Utility.trimToEmpty((String)dic.get("ssid"));
		eventAction = Utility.trimToEmpty((String)dic.get("event_action"));
		eventLabel = Utility.trimToEmpty((String)dic.get("event_label"));
		// Unlike date_period, a missing or non-numeric event_value is not defaulted: trimToEmpty
		// gives "", and Long.valueOf("") throws NumberFormatException.
		eventValue = Long.valueOf(Utility.trimToEmpty((String)dic.get("event_value")));
		dateBegin = Utility.trimToEmpty((String)dic.get("date_begin"));
		dateEnd = Utility.trimToEmpty((String)dic.get("date_end"));
		datePeriod = Utility.toInt((String)dic.get("date_period"));
		latitude = Utility.trimToEmpty((String)dic.get("latitude"));
		longitude = Utility.trimToEmpty((String)dic.get("longitude"));
	}
}
