/*
 * Keeps each profile value in a public field that starts as "" or 0. parse and toJSONObject use
 * the same thirteen keys, so a parsed object can be written back unchanged.
 */
package com.ralrivo.vchatv2.beans;

import org.json.JSONObject;

/**
 * User profile read from and written to JSON.
 */
public class MyUser {
	public String id = "";
	public String first_name = "";
	public String last_name = "";
	public String email = "";
	public String phone = "";
	public String gender = "";
	public String dob = "";
	public String address = "";
	public String city_id = "";
	/**
	 * Both flags are ints read with optInt, so a missing or non-numeric value becomes 0.
	 */
	public int is_email_verified = 0;
	public int is_phone_verified = 0;
	public String vendor = "";
	public String avatar = "";

	public MyUser() {

	}

	/**
	 * Missing keys become "" through optString or 0 through optInt rather than raising errors, so
	 * partial JSON still parses. Only a thrown exception, such as the one from a null json, makes
	 * it print the trace and return null.
	 */
	public static MyUser parse(JSONObject json) {
		try {
			MyUser item = new MyUser();
			item.id = json.optString("id");
			item.first_name = json.optString("first_name");
			item.last_name = json.optString("last_name");
			item.email = json.optString("email");
			item.phone = json.optString("phone");
			item.gender = json.optString("gender");
			item.dob = json.optString("dob");
			item.address = json.optString("address");
			item.city_id = json.optString("city_id");
			item.is_email_verified = json.optInt("is_email_verified");
			item.is_phone_verified = json.optInt("is_phone_verified");
			item.vendor = json.optString("vendor");
			item.avatar = json.optString("avatar");
			return item;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the same keys parse reads, so parse(toJSONObject()) restores the fields. Errors are
	 * printed and the partial object is still returned.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("first_name", first_name);
			json.put("last_name", last_name);
			json.put("email", email);
			json.put("phone", phone);
			json.put("gender", gender);
			json.put("dob", dob);
			json.put("address", address);
			json.put("city_id", city_id);
			json.put("is_email_verified", is_email_verified);
			json.put("is_phone_verified", is_phone_verified);
			json.put("vendor", vendor);
			json.put("avatar", avatar);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return json;
	}
}
