/*
 * Pairs a tag with its display text; both start as empty strings, so the getters return "" until a
 * setter is called.
 */
package com.ralrivo.vchatv2.beans;

/**
 * Suggestion tag and its display text.
 */
public class SuggestItem {

	private String tags = "";
	private String tags_text = "";

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getTags_text() {
		return tags_text;
	}

	public void setTags_text(String tags_text) {
		this.tags_text = tags_text;
	}
}
