// Stand-in for the Atlas model class SameAs, which Maven Central does not serve: only what
// RepIdQuery.withSameAs calls.
package org.atlasapi.media.entity.simple;

public class SameAs {
    private final String id;

    public SameAs(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
