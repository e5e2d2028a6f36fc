/*
 * Represents one chat message that Jackson fills from JSON and Realm stores as a row keyed by
 * cha_id. MessageHelper builds these from socket JSON, or creates local ones with a negated key as
 * cha_id and is_local set to true. getType falls back to "text" when no type is set.
 */
package com.ralrivo.vchatv2.beans;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Message extends RealmObject {

    /**
     * Primary key; for locally created messages MessageHelper stores the negated key here, so
     * while the key is positive those rows hold values below zero.
     */
    @JsonProperty("cha_id")
    @PrimaryKey
    private int cha_id;
    @JsonProperty("cha_owner_id")
    private int cha_owner_id;
    @JsonProperty("cha_time")
    private int cha_time;
    @JsonProperty("cha_link")
    private String cha_link;
    @JsonProperty("cha_message")
    private String cha_message;
    @JsonProperty("cha_ip")
    private String cha_ip;
    @JsonProperty("type")
    private String type;
    @JsonProperty("conversation_id")
    private int conversation_id;
    /**
     * Socket parsing fills this from the field vgc_rand, while local creation sets it to the same
     * key whose negation becomes cha_id.
     */
    @JsonProperty("vgc_time")
    private int vgc_time;
    /**
     * True only for messages built by MessageHelper's create methods; socket parsing sets it to
     * false.
     */
    @JsonProperty("is_local")
    private boolean is_local;
    @JsonProperty("is_read")
    private boolean is_read;
    @JsonProperty("text")
    private String text;


    public Message() {
    }


    public int getCha_id() {
        return cha_id;
    }

    public void setCha_id(int cha_id) {
        this.cha_id = cha_id;
    }

    public int getCha_owner_id() {
        return cha_owner_id;
    }

    public void setCha_owner_id(int cha_owner_id) {
        this.cha_owner_id = cha_owner_id;
    }

    public int getCha_time() {
        return cha_time;
    }

    public void setCha_time(int cha_time) {
        this.cha_time = cha_time;
    }

    public String getCha_link() {
        return cha_link;
    }

    public void setCha_link(String cha_link) {
        this.cha_link = cha_link;
    }

    public String getCha_message() {
        return cha_message;
    }

    public void setCha_message(String cha_message) {
        this.cha_message = cha_message;
    }

    public String getCha_ip() {
        return cha_ip;
    }

    public void setCha_ip(String cha_ip) {
        this.cha_ip = cha_ip;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so an unset type reads as "text"; a socket
     * message with no type key is stored with "" (the optString default) and therefore also reads
     * as "text".
     */
    public String getType() {
        if (TextUtils.isEmpty(type))
            return "text";
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(int conversation_id) {
        this.conversation_id = conversation_id;
    }

    public int getVgc_time() {
        return vgc_time;
    }

    public void setVgc_time(int vgc_time) {
        this.vgc_time = vgc_time;
    }

    public boolean is_local() {
        return is_local;
    }

    public void setIs_local(boolean is_local) {
        this.is_local = is_local;
    }

    public boolean is_read() {
        return is_read;
    }

    public void setIs_read(boolean is_read) {
        this.is_read = is_read;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
