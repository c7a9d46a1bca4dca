// Stand-in for the Representative ID service, which can't be had here: it keeps each
// application's equivalence sets in memory and answers the requests that RepIdClient sends.
package com.jalnelin.representative.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.jalnelin.representative.api.IdChangesResponse;
import com.jalnelin.representative.api.RepresentativeIdResponse;
import com.jalnelin.representative.client.utils.Mapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

public class RepIdServiceStub {
    private static final ObjectMapper MAPPER = Mapper.makeLaxMapper();
    private static final Pattern CONTENT = Pattern.compile("/1/application/([^/]+)/content/([^/]+)");
    private static final Pattern CHANGES = Pattern.compile("/1/application/([^/]+)/changes");
    // Shorter IDs first, then alphabetical: numeric order for IDs made by Utils.encode.
    private static final Comparator<String> ID_ORDER = Comparator.comparingInt(String::length)
        .thenComparing(Comparator.naturalOrder());

    private final Map<String, Map<String, Set<String>>> setsByApp = new HashMap<>();
    private final Map<String, List<Map.Entry<Instant, RepresentativeIdResponse>>> changesByApp = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new RepIdServiceStub()::handle);
        server.start();
        System.out.println("Representative ID service stand-in listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> params = URLEncodedUtils.parse(uri, StandardCharsets.UTF_8).stream()
            .collect(toMap(NameValuePair::getName, pair -> String.valueOf(pair.getValue()), (first, last) -> last));
        Matcher content = CONTENT.matcher(uri.getPath());
        Matcher changes = CHANGES.matcher(uri.getPath());
        Object answer;
        try {
            if ("PUT".equals(exchange.getRequestMethod()) && content.matches()) {
                answer = lookup(content.group(1), content.group(2), params);
            } else if ("GET".equals(exchange.getRequestMethod()) && changes.matches()) {
                answer = changesSince(changes.group(1), params.get("since"));
            } else {
                respond(exchange, 404, "No such resource: " + exchange.getRequestMethod() + " " + uri.getPath());
                return;
            }
        } catch (IllegalArgumentException e) {
            respond(exchange, 400, e.getMessage());
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        respond(exchange, 200, MAPPER.writeValueAsString(answer));
    }

    private RepresentativeIdResponse lookup(String appId, String id, Map<String, String> params) {
        Map<String, Set<String>> sets = setsByApp.computeIfAbsent(appId, key -> new HashMap<>());
        if ("true".equals(params.get("cached")) && sets.containsKey(id)) {
            return response(sets.get(id));
        }

        Set<String> set = new TreeSet<>(ID_ORDER);
        set.add(id);
        Splitter.on(',').omitEmptyStrings().split(params.getOrDefault("same_as", "")).forEach(set::add);
        Set<Set<String>> older = set.stream().map(sets::get).filter(Objects::nonNull).collect(toSet());
        if (!"true".equals(params.get("trust_same_as"))) {
            // Equivalence is transitive: each member's known set joins this one.
            older.forEach(set::addAll);
        }

        Instant now = Instant.now();
        boolean changed = !set.stream().allMatch(member -> set.equals(sets.get(member)));
        set.forEach(member -> sets.put(member, set));
        if (changed) {
            record(appId, now, set);
        }
        // IDs taken out of an older set leave the rest of it as a set of its own.
        for (Set<String> old : older) {
            Set<String> rest = new TreeSet<>(ID_ORDER);
            rest.addAll(old);
            rest.removeAll(set);
            if (!rest.isEmpty()) {
                rest.forEach(member -> sets.put(member, rest));
                record(appId, now, rest);
            }
        }
        return response(set);
    }

    private IdChangesResponse changesSince(String appId, String since) {
        if (since == null) {
            throw new IllegalArgumentException("Parameter since is required");
        }
        Instant from;
        try {
            from = Instant.parse(since);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Parameter since is not an ISO-8601 instant: " + since);
        }
        return new IdChangesResponse(changesByApp.getOrDefault(appId, Collections.emptyList()).stream()
            .filter(change -> !change.getKey().isBefore(from))
            .map(Map.Entry::getValue)
            .collect(toList()));
    }

    private void record(String appId, Instant time, Set<String> set) {
        changesByApp.computeIfAbsent(appId, key -> new ArrayList<>()).add(Maps.immutableEntry(time, response(set)));
    }

    private static RepresentativeIdResponse response(Set<String> set) {
        return new RepresentativeIdResponse(set.iterator().next(), set);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
