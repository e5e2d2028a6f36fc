/*
 * Stores a conversation partner as a Realm row keyed by uss_sso_id, which Jackson fills from the
 * keys named in each @JsonProperty. last_msg holds the related Message rows, and the constructor
 * gives each scalar field a zero or empty default.
 */
package com.ralrivo.vchatv2.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * User contain conversation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends RealmObject {

	@JsonProperty("uss_sso_id")
	@PrimaryKey
	private int uss_sso_id;
	@JsonProperty("use_name")
	private String use_name;
	@JsonProperty("use_company")
	private String use_company;
	@JsonProperty("use_image")
	private String use_image;
	@JsonProperty("time")
	private int time;
	@JsonProperty("online")
	private int online;
	/**
	 * Not set by the constructor, so it stays null unless JSON or setLast_msg supplies a list.
	 */
	@JsonProperty("last_msg")
	private RealmList<Message> last_msg;
	@JsonProperty("hash")
	private String hash;
	/**
	 * Has no getter or setter; Jackson reaches it only through this field annotation.
	 */
	@JsonProperty("unread_count")
	private long unread_count;

	/**
	 * Realm needs a no-argument constructor; this one sets each scalar field to 0 or "", so a new
	 * User holds no null strings.
	 */
	public User() {
		uss_sso_id = 0;
		use_name = "";
		use_company = "";
		use_image = "";
		time = 0;
		online = 0;
		hash = "";
		unread_count = 0;
	}

	public int getUss_sso_id() {
		return uss_sso_id;
	}

	public void setUss_sso_id(int uss_sso_id) {
		this.uss_sso_id = uss_sso_id;
	}

	public String getUse_name() {
		return use_name;
	}

	public void setUse_name(String use_name) {
		this.use_name = use_name;
	}

	public String getUse_company() {
		return use_company;
	}

	public void setUse_company(String use_company) {
		this.use_company = use_company;
	}

	public String getUse_image() {
		return use_image;
	}

	public void setUse_image(String use_image) {
		this.use_image = use_image;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public RealmList<Message> getLast_msg() {
		return last_msg;
	}

	public void setLast_msg(RealmList<Message> last_msg) {
		this.last_msg = last_msg;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
}
