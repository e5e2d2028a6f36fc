/*
 * Carries a support account's ids, login name, name and phone together with a selection flag, each
 * starting at 0, "" or false. Jackson reads it through the getters and setters, whose names map to
 * the same snake-case keys (for example setUse_phone maps to "use_phone"), and skips unknown keys.
 */
package com.ralrivo.vchatv2.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SupportOnline {

    private int uss_sso_id = 0;
    private int use_id = 0;
    private String use_loginname = "";
    private String use_name = "";
    private String use_phone = "";
    /**
     * Has no JSON name of its own; isIs_selected and setIs_selected bind it to the key
     * "is_selected", so Jackson reads and writes it like the other fields.
     */
    private boolean is_selected = false;

    public SupportOnline() {
    }

    public int getUss_sso_id() {
        return uss_sso_id;
    }

    public void setUss_sso_id(int uss_sso_id) {
        this.uss_sso_id = uss_sso_id;
    }

    public int getUse_id() {
        return use_id;
    }

    public void setUse_id(int use_id) {
        this.use_id = use_id;
    }

    public String getUse_loginname() {
        return use_loginname;
    }

    public void setUse_loginname(String use_loginname) {
        this.use_loginname = use_loginname;
    }

    public String getUse_name() {
        return use_name;
    }

    public void setUse_name(String use_name) {
        this.use_name = use_name;
    }

    public String getUse_phone() {
        return use_phone;
    }

    public void setUse_phone(String use_phone) {
        this.use_phone = use_phone;
    }

    public boolean isIs_selected() {
        return is_selected;
    }

    public void setIs_selected(boolean is_selected) {
        this.is_selected = is_selected;
    }
}
