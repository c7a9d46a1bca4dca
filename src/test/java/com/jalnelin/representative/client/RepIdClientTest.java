/*
 * Tests RepIdClient, RepIdClientWithApp and HttpExecutor against an in-process HttpServer that
 * records each request as one string and answers with the status and body the test last set. A
 * test sets answer or status, makes client calls, then compares the whole recorded list. That
 * comparison pins the number and order of requests, the parameters sent and their order. Each test
 * gets a fresh server and client, so no recorded requests carry over. The handler runs on the
 * server's thread while the test thread reads, hence the copy-on-write list and volatile fields.
 */
package com.jalnelin.representative.client;

import com.google.common.collect.ImmutableSet;
import com.jalnelin.representative.api.IdChangesResponse;
import com.jalnelin.representative.api.RepresentativeIdResponse;
import com.jalnelin.representative.api.Version;
import com.jalnelin.representative.client.http.HttpExecutor;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;
import org.apache.http.impl.client.HttpClients;
import org.atlasapi.media.entity.simple.SameAs;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class RepIdClientTest {
    // The recording server keeps "METHOD path?query body" of each request and answers status/answer.
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Content-Type header of the latest request only, or null when the request had none.
     */
    private volatile String contentType;
    private volatile int status = 200;
    private volatile String answer = "{}";
    private HttpServer server;
    private HttpExecutor executor;
    private RepIdClient client;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back when the executor is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // A GET without a body leaves a trailing space, as the expected strings below show.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + (query == null ? "" : "?" + query) + " "
                + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response so the client's read returns.
            exchange.close();
        });
        server.start();
        executor = HttpExecutor.create(HttpClients.createDefault(), "127.0.0.1", server.getAddress().getPort());
        client = new RepIdClient(executor);
    }

    @After
    public void stopServer() {
        // Stops at once rather than waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void getRepIdPutsTheQueryAndSendsOnlyTheOptionsSet() {
        answer = "{\"repId\":\"a1\",\"sameAs\":[\"a1\",\"b1\"]}";
        RepresentativeIdResponse response = client.getRepId(
            RepIdQuery.create().withAppId("app1").withId("a1").withTrustSameAs(true));
        // The positional overload; its trailing false appears in the request as cached=false.
        client.getRepId("app1", Version.V3, "a1", ImmutableSet.of("b1", "c1"), false);

        // An unset option is left out, but a false flag is still sent, and the parameter order is
        // cached, atlas, same_as.
        assertEquals(asList(
            "PUT /1/application/app1/content/a1?trust_same_as=true \"\"",
            "PUT /1/application/app1/content/a1?cached=false&atlas=V3&same_as=b1,c1 \"\""), requests);
        assertEquals("a1", response.getRepId());
        assertEquals(ImmutableSet.of("a1", "b1"), response.getSameAs());
    }

    @Test
    public void queryCarriesEncodedNumericIdsAndSameAsEntryIds() {
        // Numeric IDs go out in radix 36: 36 is 1*36+0, so "10"; 35 is "z"; 0 is "0". The same-as
        // order follows the set's order, 35 before 0.
        client.getRepId(RepIdQuery.create().withAppId("app1").withId(36L).withSameAsLong(ImmutableSet.of(35L, 0L)));
        // Only each SameAs entry's id is sent.
        client.getRepId(RepIdQuery.create().withAppId("app1").withId("a1")
            .withSameAs(ImmutableSet.of(new SameAs("s1"), new SameAs("s2"))));

        assertEquals(asList(
            "PUT /1/application/app1/content/10?same_as=z,0 \"\"",
            "PUT /1/application/app1/content/a1?same_as=s1,s2 \"\""), requests);
    }

    @Test
    public void getChangesSinceGetsTheChangesOfTheApplication() {
        answer = "{\"changes\":[{\"repId\":\"a1\",\"sameAs\":[\"a1\",\"b1\"]}]}";
        // Instant.toString prints this instant unchanged, so the since value matches the parsed
        // text.
        IdChangesResponse changes = client.getChangesSince("app1", Instant.parse("2020-01-02T03:04:05Z"));

        assertEquals(asList("GET /1/application/app1/changes?since=2020-01-02T03:04:05Z "), requests);
        assertEquals("a1", changes.getChanges().get(0).getRepId());
        assertEquals(ImmutableSet.of("a1", "b1"), changes.getChanges().get(0).getSameAs());
    }

    @Test
    public void clientWithAppSendsItsAppIdAndVersionOverTheQuery() {
        // The bound app ID and version replace the query's "other" and V3, as the expected
        // atlas=V4 shows.
        RepIdClientWithApp bound = new RepIdClientWithApp(executor, "app2", Version.V4);
        bound.getRepId(RepIdQuery.create().withAppId("other").withVersion(Version.V3).withId("a1"));
        bound.getChangesSince("2020-01-02T03:04:05Z");

        assertEquals(asList(
            "PUT /1/application/app2/content/a1?atlas=V4 \"\"",
            "GET /1/application/app2/changes?since=2020-01-02T03:04:05Z "), requests);
    }

    @Test
    public void postSendsTheEntityAsJsonAndReadsTheAnswerAsUtf8() {
        // A non-ASCII answer, sent as UTF-8, shows the executor decodes the body as UTF-8; sameAs
        // is absent, so the response's set is not checked.
        answer = "{\"repId\":\"\u00e91\"}";
        RepresentativeIdResponse response = executor.post(new RepresentativeIdResponse("a1", ImmutableSet.of("b1")))
            .to("/anything")
            .execute(RepresentativeIdResponse.class);

        assertEquals(asList("POST /anything {\"repId\":\"a1\",\"sameAs\":[\"b1\"]}"), requests);
        assertEquals("application/json", contentType);
        assertEquals("\u00e91", response.getRepId());
    }

    @Test
    public void queryWithoutAppIdOrIdIsRefusedBeforeAnyRequest() {
        // Both checks throw NullPointerException with these messages, and the empty request list
        // shows nothing was sent.
        assertEquals("You cannot request a repId without an appId", assertThrows(NullPointerException.class,
            () -> client.getRepId(RepIdQuery.create().withId("a1"))).getMessage());
        assertEquals("You cannot request the repId of nothing", assertThrows(NullPointerException.class,
            () -> client.getRepId(RepIdQuery.create().withAppId("app1"))).getMessage());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void errorAnswersAreMapped() {
        status = 400;
        answer = "bad since";
        // The client does not check "yesterday" as a time; the server's 400 becomes an
        // IllegalArgumentException carrying the body.
        assertEquals("Got invalid server response: bad since", assertThrows(IllegalArgumentException.class,
            () -> client.getChangesSince("app1", "yesterday")).getMessage());

        // A 503 instead gives a RuntimeException whose cause is an HttpException with the same
        // message.
        status = 503;
        answer = "down";
        Throwable cause = assertThrows(RuntimeException.class, () -> client.getChangesSince("app1", "x")).getCause();
        assertTrue(cause instanceof HttpException);
        assertEquals("Got invalid server response: down", cause.getMessage());
    }
}
