package com.ralrivo.vchatv2.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A label a conversation can carry; filled by Jackson, unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LabelItem {

    @JsonProperty("id")
    private String id = "";
    @JsonProperty("name")
    private String name = "";

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
