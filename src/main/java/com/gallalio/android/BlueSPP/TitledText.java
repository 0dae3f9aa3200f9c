/*
 * Holds a title and a body for one list row, with no setters; a null title reads back as "(null)".
 */
package com.gallalio.android.BlueSPP;

class TitledText {
	private String title, body;

	public TitledText(String title, String body) {
		this.title = title;
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	public String getTitle() {
		if (title == null)
			return "(null)";
		return title;
	}

	public String toString() {
		return title + "\n\n" + body + "\n\n";
	}
}
