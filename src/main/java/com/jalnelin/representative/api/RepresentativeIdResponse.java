package com.jalnelin.representative.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * The representative ID of an equivalence set and that set's updated same-as IDs.
 */
public class RepresentativeIdResponse {
    private final String repId;
    private final Set<String> sameAs;

    @JsonCreator
    public RepresentativeIdResponse(@JsonProperty("repId") String repId, @JsonProperty("sameAs") Set<String> sameAs) {
        this.repId = repId;
        this.sameAs = sameAs;
    }

    public String getRepId() {
        return repId;
    }

    public Set<String> getSameAs() {
        return sameAs;
    }
}
