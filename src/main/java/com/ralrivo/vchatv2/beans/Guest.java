/*
 * Holds one visitor record that Jackson fills from the JSON keys named in each @JsonProperty and
 * that Realm stores as a row keyed by uid. Plain getters and setters expose each field, and
 * list_page links the visitor to WebPage rows, which are keyed by url.
 */
package com.ralrivo.vchatv2.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Guest extends RealmObject {

    /**
     * Primary key, so no two stored Guest rows share a uid; JSON without a uid key leaves it at 0,
     * which then acts as a key like any other.
     */
    @JsonProperty("uid")
    @PrimaryKey
    private int uid;
    @JsonProperty("pname")
    private String pname;
    @JsonProperty("url")
    private String url;
    @JsonProperty("source")
    private String source;
    @JsonProperty("ip")
    private String ip;
    @JsonProperty("src")
    private String src;
    @JsonProperty("avatar")
    private String avatar;
    @JsonProperty("pid")
    private int pid;
    @JsonProperty("uname")
    private String uname;
    /**
     * Pages linked to this visitor; since WebPage is keyed by url, each url is stored only once,
     * so list entries with equal urls refer to one row.
     */
    @JsonProperty("list_page")
    RealmList<WebPage> list_page;
    /**
     * Kept as a long, unlike the int times in Message and User, so values above Integer.MAX_VALUE
     * are read without overflow.
     */
    @JsonProperty("time")
    private long time;
    @JsonProperty("city")
    private String city;
    @JsonProperty("country")
    private String country;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public RealmList<WebPage> getList_page() {
        return list_page;
    }

    public void setList_page(RealmList<WebPage> list_page) {
        this.list_page = list_page;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
