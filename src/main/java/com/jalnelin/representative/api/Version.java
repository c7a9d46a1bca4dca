package com.jalnelin.representative.api;

/**
 * The Atlas version a query asks for; sent as its name.
 */
public enum Version {
    /**
     * Names are sent as they stand, as in atlas=V3, so renaming a constant changes requests.
     */
    V3,
    V4
}
