/*
 * Wraps a JSONObject holding an app's label, version and optional icon URL under short keys,
 * reading and writing that object directly so callers can pass it around through getContent.
 */
package com.evdevel.apctools.locker.util;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
	
	public static final String KEY_LABEL = "lbl";
	public static final String KEY_VERSION = "ver";
	public static final String ICON_URL = "icon";
	JSONObject content;
	
	public AppInfo() {
		content = new JSONObject();
	}
	
	/**
	 * Keeps a reference rather than a copy, so later setters also change the caller's object.
	 */
	public AppInfo(JSONObject content) {
		this.content = content;
	}
	
	public JSONObject getContent() {
		return content;
	}
	
	/**
	 * getString throws JSONException when the key is absent, whereas getIconUrl returns null for a
	 * missing icon.
	 */
	public String getVersion() throws JSONException {
		return content.getString(KEY_VERSION); 
	}
	
	public String getLabel() throws JSONException {
		return content.getString(KEY_LABEL); 
	}
	
	public void setVersion(String version) throws JSONException {
		content.put(KEY_VERSION, version);
	}
	
	public void setLabel(String label) throws JSONException {
		content.put(KEY_LABEL, label);
	}
	
	public String getIconUrl() throws JSONException {
		if (content.has(ICON_URL)) {
			return content.getString(ICON_URL); 
		}
		return null;
	}
	

	/**
	 * With org.json, putting null removes the key, so getIconUrl then returns null.
	 */
	public void setIconUrl(String label) throws JSONException {
		content.put(ICON_URL, label);
	}

}
