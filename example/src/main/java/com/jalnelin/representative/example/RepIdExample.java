/*
 * Looks up the representative ID of one ID, with an optional comma-separated same-as list, and
 * prints it, then prints each change the service reports from that moment on. An HttpExecutor over
 * a default Apache client targets the given host and port, and RepIdClientWithApp puts the given
 * app ID and Version.V4 on each request. The try-with-resources closes the HTTP client after the
 * changes are printed.
 */
package com.jalnelin.representative.example;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.jalnelin.representative.api.RepresentativeIdResponse;
import com.jalnelin.representative.api.Version;
import com.jalnelin.representative.client.RepIdClientWithApp;
import com.jalnelin.representative.client.RepIdQuery;
import com.jalnelin.representative.client.http.HttpExecutor;

import java.io.IOException;
import java.time.Instant;
import java.util.TreeSet;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Looks up one ID and its same-as, then lists the changes since just before that lookup.
 * Arguments: host port appId id [sameAs,sameAs,...]
 */
public class RepIdExample {

    public static void main(String[] args) throws IOException {
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            // Fewer than four arguments end in ArrayIndexOutOfBoundsException, here or at args[3];
            // a port that is not a number throws NumberFormatException.
            HttpExecutor executor = HttpExecutor.create(httpClient, args[0], Integer.valueOf(args[1]));
            RepIdClientWithApp client = new RepIdClientWithApp(executor, args[2], Version.V4);
            RepIdQuery query = RepIdQuery.create().withId(args[3]);
            if (args.length > 4) {
                // Splitter.on(',') keeps empty pieces, so "b1,,c1" yields an empty entry, and
                // copyOf drops repeats: "b1,b1" gives one.
                query.withSameAsString(ImmutableSet.copyOf(Splitter.on(',').split(args[4])));
            }

            // Read before getRepId, so the changes query below also covers any change this lookup
            // causes.
            Instant before = Instant.now();
            RepresentativeIdResponse response = client.getRepId(query);
            System.out.println("representative: " + response.getRepId());
            // The TreeSet sorts the IDs so the printed order does not depend on the set the
            // response holds.
            System.out.println("same-as: " + String.join(",", new TreeSet<>(response.getSameAs())));
            for (RepresentativeIdResponse change : client.getChangesSince(before).getChanges()) {
                System.out.println("changed: " + change.getRepId() + " <- "
                    + String.join(",", new TreeSet<>(change.getSameAs())));
            }
        }
    }
}
