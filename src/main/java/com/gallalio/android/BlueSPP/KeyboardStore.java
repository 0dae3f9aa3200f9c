/*
 * Keeps the settings of one keyboard button as a JSON object in private shared preferences, stored
 * under the button id as key. The constructor loads that object once. Setters and getters read and
 * change it in memory, per tab. Nothing is written until save() stores the whole object back.
 */
package com.gallalio.android.BlueSPP;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;

public class KeyboardStore {
	private Context context;
	private int buttonId;
	private SharedPreferences prefs;
	private JSONObject data;

	public KeyboardStore(Context ct, int buttonId) {
		this.context = ct;
		this.buttonId = buttonId;
		this.prefs = context.getSharedPreferences("keyboard_buttons", Context.MODE_PRIVATE);
		if (this.prefs != null) {
			try {
				// A missing entry yields "", which the JSONObject parser rejects; the swallowed
				// exception leaves data null, so the next step starts an empty object.
				this.data = new JSONObject(prefs.getString(Integer.toString(this.buttonId), ""));
			} catch (Exception e) {}
		}
		if (this.data == null) {
			this.data = new JSONObject();
		}
	}

	public void save() {
		if (this.prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = this.prefs.edit();
		// Stores the whole object under the id as text, e.g. button 7 under key "7"; commit()
		// returns only after the write finishes.
		editor.putString(Integer.toString(this.buttonId), data.toString());
		editor.commit();
	}

	public void setText(int tab, String text) {
		try {
			data.put("data_text_" + tab, text);
		} catch (Exception e) {
		}
	}

	public void setHex(int tab, boolean is_checked) {
		try {
			data.put("data_is_hex_" + tab, is_checked);
		} catch (Exception e) {
		}
	}

	public void setData(int tab, byte[] act_data) {
		// act_data must not be null; the bytes are kept as Base64 text, whose line wrapping
		// Base64.decode in getData accepts.
		String str = new String(Base64.encode(act_data, Base64.DEFAULT));
		try {
			data.put("data_" + tab, str);
		} catch (Exception e) {
		}
	}

	public boolean isHex(int tab) {
		return data.optBoolean("data_is_hex_" + tab, false);
	}

	public void setStatus(int tab, String st) {
		try {
			data.put("status_" + tab, st);
		} catch (Exception e) {
		}
	}

	public byte[] getData(int tab) {
		byte[] act_data = null;
		// Returns null, not an empty array, when no data was ever set for this tab.
		String str = data.optString("data_" + tab, null);
		if (str != null) {
			act_data = Base64.decode(str.getBytes(), Base64.DEFAULT);
		}
		return act_data;
	}

	public String getText(int tab) {
		return data.optString("data_text_" + tab, "");
	}

	public String getStatus(int tab) {
		return data.optString("status_" + tab, "");
	}
}
