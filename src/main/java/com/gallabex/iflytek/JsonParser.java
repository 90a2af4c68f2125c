package com.gallabex.iflytek;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the dictation result JSON {"sn":1,"ls":true,"ws":[{"bg":0,"cw":[{"w":"今天","sc":0}]},...]}.
 */
public class JsonParser {

	/**
	 * Joins the words of the result, taking the first candidate ("cw") of each word ("ws").
	 * Invalid input gives "".
	 */
	public static String parseIatResult(String json) {
		StringBuffer text = new StringBuffer();
		try {
			JSONArray ws = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < ws.length(); i++) {
				JSONArray cw = ws.getJSONObject(i).getJSONArray("cw");
				text.append(cw.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			return "";
		}
		return text.toString();
	}
}
