/*
 * Holds the per-install record: screen size, store market, and install and update dates.
 * setFromDictionary loads it from a database row map after the MoaaInfo common fields.
 * dictionaryFromThis writes it as JSON with header db set to "static".
 */
package kr.re.etri.dtsc.moaa.bean;

import java.util.HashMap;

import kr.re.etri.dtsc.moaa.common.JsonHelper.Category;
import kr.re.etri.dtsc.moaa.common.Utility;

public class StaticInfo extends MoaaInfo {
	/**
	 * Loaded from the api_version column but not used when writing JSON.
	 */
	private String apiVersion;
	private Integer screenWidth;    // sw
	private Integer screenHeight;   // sh
	private String market;          // mk
	private String dateInstall;     // di
	private String dateUpdate;	    // du
	/**
	 * Read from the send_flag column only. It is never serialized.
	 */
	private Integer sendFlag;
	
	
	/* getter for StaticInfo */
	public String getApiVersion() {
		return apiVersion;
	}

	public Integer getScreenWidth() {
		return screenWidth;
	}

	public Integer getScreenHeight() {
		return screenHeight;
	}

	public String getMarket() {
		return market;
	}

	public String getDateInstall() {
		return dateInstall;
	}

	public String getDateUpdate() {
		return dateUpdate;
	}

	public Integer getSendFlag() {
		return sendFlag;
	}
	
	
	/* setter for StaticInfo */
	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public void setScreenWidth(Integer screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(Integer screenHeight) {
		this.screenHeight = screenHeight;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public void setDateInstall(String dateInstall) {
		this.dateInstall = dateInstall;
	}

	public void setDateUpdate(String dateUpdate) {
		this.dateUpdate = dateUpdate;
	}
	
	public void setSendFlag(Integer sendFlag) {
		this.sendFlag = sendFlag;
	}
	

	/* Override */
	@Override
	public HashMap<String, Object> dictionaryFromThis() {
		super.dictionaryFromThis(); // set common data
		// This overwrites the base's empty header db, so it must follow super.dictionaryFromThis.
		json.set(Category.headers, "db", "static");
		// A fixed body av, in addition to the header av written by the base, rather than the
		// apiVersion field.
		json.set(Category.body, "av", "3.0.0");
		json.set(Category.body, "sw", screenWidth);
		json.set(Category.body, "sh", screenHeight);
		json.set(Category.body, "mk", market);
		json.set(Category.body, "di", dateInstall);
		json.set(Category.body, "du", dateUpdate);
		
		return json.getBody();
	}
	
	@Override
	public void setFromDictionary(HashMap<String, Object> dic) {
		super.setFromDictionary(dic); // set common data
		apiVersion = Utility.trimToEmpty((String)dic.get("api_version"));
		// Screen sizes come as Strings from the row map and are parsed with Utility.toInt.
		screenWidth = Utility.toInt((String)dic.get("screen_width"));
		screenHeight = Utility.toInt((String)dic.get("screen_height"));
		market = Utility.trimToEmpty((String)dic.get("market"));
		dateInstall = Utility.trimToEmpty((String)dic.get("date_install"));
		dateUpdate = Utility.trimToEmpty((String)dic.get("date_update"));
		sendFlag = Utility.toInt((String)dic.get("send_flag"));
	}
}
