/*
 * Records a page title and url as a Realm row keyed by url, so each url is stored only once;
 * Jackson fills both fields from JSON keys of the same names.
 */
package com.ralrivo.vchatv2.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * used to track url viewed by user
 */
public class WebPage extends RealmObject {

	@JsonProperty("title")
	private String title;
	@JsonProperty("url")
	@PrimaryKey
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
