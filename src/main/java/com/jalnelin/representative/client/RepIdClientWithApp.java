package com.jalnelin.representative.client;

import com.jalnelin.representative.api.IdChangesResponse;
import com.jalnelin.representative.api.RepresentativeIdResponse;
import com.jalnelin.representative.api.Version;
import com.jalnelin.representative.client.http.HttpExecutor;

import java.time.Instant;
import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Fixes the application ID and Atlas version for every call, so callers pass only per-request
 * values.
 */
public class RepIdClientWithApp extends RepIdClient {
    private final String appId;
    private final Version version;

    /**
     * Create a new Representative ID client pre-configured with an application ID.
     *
     * @param httpExecutor HTTP executor to use when performing queries.
     * @param appId Application ID to use for the client.
     * @param version The Atlas version to fetch.
     */
    public RepIdClientWithApp(HttpExecutor httpExecutor, String appId, Version version) {
        super(httpExecutor);
        // Both are required up front because every query issued through this client is overwritten
        // with them.
        this.appId = checkNotNull(appId);
        this.version = checkNotNull(version);
    }

    /**
     * @deprecated Use {@link #getRepId(RepIdQuery)} instead.
     *
     * Retrieve a representative ID for an ID and its same as.
     *
     * @param id ID to request Representative ID for.
     * @param sameAs Same as set.
     * @param cached Instruct the server to return a cached Representative ID if present.
     * @return Representative ID(s) and the updated same as.
     */
    @Deprecated
    public RepresentativeIdResponse getRepId(String id, Set<String> sameAs, boolean cached) {
        return getRepId(RepIdQuery.create().withId(id).withSameAsString(sameAs).withCached(cached));
    }

    @Override
    public RepresentativeIdResponse getRepId(RepIdQuery query) {
        // This mutates the caller's query, replacing any app ID or version already set on it; a
        // query reused later keeps these values.
        query
            .withAppId(appId)
            .withVersion(version);

        return super.getRepId(query);
    }

    /**
     * Retrieve all changes for an application since a particular time.
     *
     * @param since Instance of time to lookup.
     * @return Response containing all items changed since the time.
     */
    public IdChangesResponse getChangesSince(String since) {
        return super.getChangesSince(appId, since);
    }

    /**
     * Retrieve all changes for an application since a particular time.
     *
     * @param since Instance of time to lookup.
     * @return Response containing all items changed since the time.
     */
    public IdChangesResponse getChangesSince(Instant since) {
        return super.getChangesSince(appId, since);
    }
}
