/*
 * Holds one crash record with summary, message and console log, plus the session and location. The
 * es, em and cl keys match the three strings the facade's error method receives. setFromDictionary
 * fills it from a database row map, and dictionaryFromThis writes it as JSON with header db set to
 * "crash". Both methods run the MoaaInfo version first for the shared fields.
 */
package kr.re.etri.dtsc.moaa.bean;

import java.util.HashMap;

import kr.re.etri.dtsc.moaa.common.JsonHelper.Category;
import kr.re.etri.dtsc.moaa.common.Utility;

public class ErrorInfo extends MoaaInfo {
	/**
	 * Filled from the row's idx column and left out of the JSON.
	 */
	private Integer idx;
	private String sessionId;           // ssid
	private String errorDate;           // ed
	private String errorSummary;        // es
	private String errorMessage;        // em
	private String consoleLog;          // cl
	private String latitude;            // la
	private String longitude;           // lo
	
	
	/* getter for ErrorInfo */
	public Integer getIdx() {
		return idx;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getErrorDate() {
		return errorDate;
	}

	public String getErrorSummary() {
		return errorSummary;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getConsoleLog() {
		return consoleLog;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	
	/* setter for ErrorInfo */
	public void setIdx(Integer idx) {
		this.idx = idx;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setErrorDate(String errorDate) {
		this.errorDate = errorDate;
	}

	public void setErrorSummary(String errorSummary) {
		this.errorSummary = errorSummary;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setConsoleLog(String consoleLog) {
		this.consoleLog = consoleLog;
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
		// This replaces the empty header db set by super.dictionaryFromThis, so it must come after
		// that call.
		json.set(Category.headers, "db", "crash");
		json.set(Category.body, "ssid", sessionId);
		json.set(Category.body, "ed", errorDate);
		json.set(Category.body, "es", errorSummary);
		json.set(Category.body, "em", errorMessage);
		// The console log goes out under cl next to es and em, in the same order as the facade's
		// error(es, em, cl) parameters.
		json.set(Category.body, "cl", consoleLog);
		json.set(Category.body, "la", latitude);
		json.set(Category.body, "lo", longitude);
		
		// Returns the body map that now holds both the common fields and the crash fields.
		return json.getBody();
	}
	
	@Override
	public void setFromDictionary(HashMap<String, Object> dic) {
		super.setFromDictionary(dic); // set common data
		// Numbers are cast to String first because row maps hold only Strings; Utility.toInt does
		// the parsing.
		idx = Utility.toInt((String)dic.get("idx"));
		sessionId = Utility.trimToEmpty((String)dic.get("ssid"));
		// This column and the other text columns below are passed through trimToEmpty.
		errorDate = Utility.trimToEmpty((String)dic.get("error_date"));
		errorSummary = Utility.trimToEmpty((String)dic.get("error_summary"));
		errorMessage = Utility.trimToEmpty((String)dic.get("error_message"));
		consoleLog = Utility.trimToEmpty((String)dic.get("console_log"));
		latitude = Utility.trimToEmpty((String)dic.get("latitude"));
		longitude = Utility.trimToEmpty((String)dic.get("longitude"));
	}
}
