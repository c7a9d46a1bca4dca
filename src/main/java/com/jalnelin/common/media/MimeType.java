/*
 * Media type constants whose toString gives the wire string, e.g. application/json.
 */
package com.jalnelin.common.media;

public enum MimeType {
    APPLICATION_JSON("application/json");

    private final String value;

    MimeType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
