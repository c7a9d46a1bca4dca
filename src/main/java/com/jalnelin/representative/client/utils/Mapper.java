package com.jalnelin.representative.client.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Mapper {

    /**
     * A mapper that ignores properties the target class does not know, so newer server responses
     * still read.
     */
    public static ObjectMapper makeLaxMapper() {
        // Each call builds a new mapper, and every other feature keeps Jackson's default.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
