/*
 * Builds the absolute paths of the API's version 1 endpoints; the leading empty element makes each
 * path start with a slash, for example getContentPath("a", "b") gives
 * "/1/application/a/content/b".
 */
package com.jalnelin.representative.client.http;

import com.google.common.base.Joiner;

public class PathConfiguration {
    private static final String API_VERSION = "1";
    private static final String APPLICATION = "application";
    private static final String CONTENT = "content";
    private static final String CHANGES = "changes";

    public static final Joiner PATH_JOINER = Joiner.on('/');

    /**
     * Guava's Joiner throws on a null element, so appId and id must both be set.
     */
    public static String getContentPath(String appId, String id) {
        return PATH_JOINER.join("", API_VERSION, APPLICATION, appId, CONTENT, id);
    }

    public static String getChangesPath(String appId) {
        return PATH_JOINER.join("", API_VERSION, APPLICATION, appId, CHANGES);
    }
}
