package com.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One shared Jackson mapper with the default settings, so unknown keys fail unless a bean says
 * otherwise.
 */
public class JsonTool {
    /**
     * A configured ObjectMapper can be shared across threads, so one static instance serves every
     * caller.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public static ObjectMapper getMapper() {
        return mapper;
    }
}
