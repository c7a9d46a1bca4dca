package com.jalnelin.representative.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One entry for each equivalence set whose representative ID or same-as changed since a time.
 */
public class IdChangesResponse {
    private final List<RepresentativeIdResponse> changes;

    @JsonCreator
    public IdChangesResponse(@JsonProperty("changes") List<RepresentativeIdResponse> changes) {
        // The list is kept as given, and is null when the JSON has no changes property.
        this.changes = changes;
    }

    public List<RepresentativeIdResponse> getChanges() {
        return changes;
    }
}
