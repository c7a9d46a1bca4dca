/*
 * Holds the parameters of one Representative ID request as a mutable builder: create() returns an
 * empty query, each with-method overwrites one field and returns the same instance for chaining,
 * and RepIdClient.getRepId reads the fields back through the getters. Every field starts null,
 * meaning that parameter is left out of the request; getRepId insists only on appId and id.
 */
package com.jalnelin.representative.client;

import com.google.common.collect.ImmutableSet;
import com.jalnelin.common.stream.MoreCollectors;
import com.jalnelin.representative.api.Version;
import com.jalnelin.representative.util.Utils;

import java.util.Set;

import org.atlasapi.media.entity.simple.SameAs;

public class RepIdQuery {
    private String appId;
    private Version version;
    private String id;
    /**
     * Whichever of the three sameAs setters ran last decides this set; they replace it rather than
     * merge into it.
     */
    private Set<String> sameAs;
    private Boolean cached;
    private Boolean trustSameAs;

    public static RepIdQuery create() {
        return new RepIdQuery();
    }

    public String getAppId() {
        return appId;
    }

    public Version getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }

    public Set<String> getSameAs() {
        return sameAs;
    }

    public Boolean getCached() {
        return cached;
    }

    public Boolean getTrustSameAs() {
        return trustSameAs;
    }

    public RepIdQuery withId(String id) {
        this.id = id;
        return this;
    }

    public RepIdQuery withId(long id) {
        this.id = Utils.encode(id);
        return this;
    }

    public RepIdQuery withSameAsString(Set<String> sameAs) {
        // A null set stays null so the same_as parameter is omitted; otherwise the set is copied,
        // and Guava's copyOf throws on any null element.
        this.sameAs = sameAs == null ? null : ImmutableSet.copyOf(sameAs);
        return this;
    }

    /**
     * sameAs must not be null, because the stream is opened on it directly; each Long is turned
     * into a string with Utils.encode, the same step withId(long) uses.
     */
    public RepIdQuery withSameAsLong(Set<Long> sameAs) {
        this.sameAs = sameAs.stream()
            .map(Utils::encode)
            .collect(MoreCollectors.toImmutableSet());

        return this;
    }

    public RepIdQuery withSameAs(Set<SameAs> sameAs) {
        this.sameAs = sameAs.stream()
            .map(SameAs::getId)
            .collect(MoreCollectors.toImmutableSet());

        return this;
    }

    /**
     * Whether to retrieve the cached value of a Representative ID.
     *
     * @param cached The flag to use.
     * @return This query.
     */
    public RepIdQuery withCached(Boolean cached) {
        this.cached = cached;
        return this;
    }

    /**
     * Whether only the given set of IDs is used to calculate the Representative IDs.
     *
     * @param trustSameAs The flag to use.
     * @return This query.
     */
    public RepIdQuery withTrustSameAs(Boolean trustSameAs) {
        this.trustSameAs = trustSameAs;
        return this;
    }

    public RepIdQuery withAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public RepIdQuery withVersion(Version version) {
        this.version = version;
        return this;
    }
}
