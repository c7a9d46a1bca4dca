package com.jalnelin.representative.client;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jalnelin.representative.api.IdChangesResponse;
import com.jalnelin.representative.api.RepresentativeIdResponse;
import com.jalnelin.representative.api.Version;
import com.jalnelin.representative.client.http.HttpExecutor;
import com.jalnelin.representative.client.http.HttpExecutor.ExecutableRequest;
import com.jalnelin.representative.client.http.HttpExecutor.GetRequest;
import com.jalnelin.representative.client.http.PathConfiguration;

import java.time.Instant;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class RepIdClient {
    private final HttpExecutor httpExecutor;

    private static final String PARAMETER_ATLAS_VERSION = "atlas";
    private static final String PARAMETER_SAME_AS = "same_as";
    private static final String PARAMETER_CACHED = "cached";
    private static final String PARAMETER_SINCE = "since";
    private static final String TRUST_SAME_AS = "trust_same_as";

    /**
     * Creates a new Representative ID client.
     *
     * @param httpExecutor HTTP executor to use when performing queries.
     */
    public RepIdClient(HttpExecutor httpExecutor) {
        this.httpExecutor = httpExecutor;
    }

    /**
     * @deprecated Please use {@link RepIdQuery}.
     *
     * Retrieves Representative ID(s) for an id and its same as.
     *
     * @param appId Application ID to use for request.
     * @param version The Atlas version to return.
     * @param id The ID to request the Representative ID for.
     * @param sameAs Same as IDs.
     * @param cached Whether to retrieve the cached value.
     * @return Representative ID response.
     */
    @Deprecated
    public RepresentativeIdResponse getRepId(String appId, @Nullable Version version, String id, @Nullable Set<String> sameAs, @Nullable Boolean cached) {
        return getRepId(RepIdQuery.create()
            .withAppId(appId)
            .withVersion(version)
            .withId(id)
            .withSameAsString(sameAs)
            .withCached(cached)
        );
    }

    /**
     * Retrieve a representative ID for an ID and its same as.
     *
     * @param query Query for ID request.
     * @return Representative ID(s) and the updated same as.
     */
    public RepresentativeIdResponse getRepId(RepIdQuery query) {
        // Both the application ID and the content ID go into the request path, so a null here
        // fails fast instead of building a path with an empty segment.
        checkNotNull(query.getAppId(), "You cannot request a repId without an appId");
        checkNotNull(query.getId(), "You cannot request the repId of nothing");

        // Each parameter is sent only when its query field is non-null; an absent field
        // contributes an empty set, so the key is left out entirely instead of being sent blank.
        Multimap<String, String> params = ImmutableMultimap.<String, String>builder()
            .putAll(
                PARAMETER_CACHED,
                Optional.ofNullable(query.getCached())
                    .map(String::valueOf)
                    .map(Collections::singleton)
                    .orElse(Sets.newHashSet())
            )
            .putAll(
                PARAMETER_ATLAS_VERSION,
                Optional.ofNullable(query.getVersion())
                    .map(Version::toString)
                    .map(Collections::singleton)
                    .orElse(Sets.newHashSet())
            )
            .putAll(
                PARAMETER_SAME_AS,
                Optional.ofNullable(query.getSameAs())
                    .map(sameAs -> String.join(",", sameAs))
                    .map(Collections::singleton)
                    .orElse(Sets.newHashSet())
            )
            .putAll(
                TRUST_SAME_AS,
                Optional.ofNullable(query.getTrustSameAs())
                    .map(String::valueOf)
                    .map(Collections::singleton)
                    .orElse(Sets.newHashSet())
            )
            .build();

        // The lookup is sent as a PUT with an empty-string JSON body, since body requests reject a
        // null entity; the query itself travels in the path and parameters.
        ExecutableRequest request = httpExecutor.put("")
            .to(PathConfiguration.getContentPath(query.getAppId(), query.getId()), params);

        return request.execute(RepresentativeIdResponse.class);
    }

    /**
     * Retrieve all changes for an application since a particular time.
     *
     * @param appId Application ID to lookup.
     * @param since Instance of time to lookup.
     * @return Response containing all items changed since the time.
     */
    public IdChangesResponse getChangesSince(String appId, String since) {
        // The since value is passed through unchanged, so its format is whatever the caller
        // supplies.
        GetRequest request = httpExecutor.get(PathConfiguration.getChangesPath(appId));
        request.addParameter(PARAMETER_SINCE, since);
        return request.execute(IdChangesResponse.class);
    }

    /**
     * Retrieve all changes for an application since a particular time.
     *
     * @param appId Application ID to lookup.
     * @param since Instance of time to lookup.
     * @return Response containing all items changed since the time.
     */
    public IdChangesResponse getChangesSince(String appId, Instant since) {
        // Instant.toString gives ISO-8601 in UTC, e.g. 2020-01-02T03:04:05Z.
        return getChangesSince(appId, since.toString());
    }
}
