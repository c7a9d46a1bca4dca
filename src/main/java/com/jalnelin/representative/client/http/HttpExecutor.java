/*
 * Wraps an Apache CloseableHttpClient bound to one host and port and builds plain-http requests
 * against it. get, post and put return request builders that share that client: GET requests
 * gather query parameters and send from their own execute, while POST and PUT serialize the entity
 * to JSON and are addressed with to(...), which yields an ExecutableRequest. ExecutableRequest is
 * where every request is actually sent, the response closed, error statuses turned into exceptions
 * and the body parsed into the requested class with the shared mapper.
 */
package com.jalnelin.representative.client.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.jalnelin.common.media.MimeType;
import com.jalnelin.representative.client.utils.Mapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Throwables.propagate;
import static com.jalnelin.common.stream.MoreCollectors.toImmutableList;

public class HttpExecutor {
    private final Logger log = LoggerFactory.getLogger(HttpExecutor.class);

    /**
     * Shared statically by all instances, both for writing request bodies and for reading
     * responses.
     */
    private static final ObjectMapper MAPPER = Mapper.makeLaxMapper();

    private final CloseableHttpClient httpClient;
    private final String host;
    private final Integer port;

    private HttpExecutor(CloseableHttpClient httpClient, String host, Integer port) {
        this.httpClient = checkNotNull(httpClient);
        this.host = checkNotNull(host);
        // A null port becomes 80 here, which matters because BaseRequest rejects a null port.
        this.port = port != null ? port : 80;
    }

    public static HttpExecutor create(CloseableHttpClient httpClient, String host, Integer port) {
        return new HttpExecutor(httpClient, host, port);
    }

    public <T> PostRequest<T> post(T entity) {
        return new PostRequest<>(entity, httpClient, host, port);
    }

    public <T> PutRequest<T> put(T entity) {
        return new PutRequest<>(entity, httpClient, host, port);
    }

    public GetRequest get(String path) {
        return new GetRequest(path, httpClient, host, port);
    }

    /**
     * Holds the connection target every concrete request needs; subclasses build their URI by
     * starting from makeBaseURIBuilder and adding a path and query.
     */
    public abstract static class BaseRequest {
        private final String host;
        private final Integer port;

        protected final CloseableHttpClient client;

        public BaseRequest(CloseableHttpClient client, String host, Integer port) {
            this.client = checkNotNull(client);
            this.host = checkNotNull(host);
            this.port = checkNotNull(port);
        }

        /**
         * The scheme is always http, and the port is always set, so the built URI carries it even
         * when it is 80.
         */
        protected URIBuilder makeBaseURIBuilder() {
            return new URIBuilder()
                .setScheme("http")
                .setHost(host)
                .setPort(port);
        }
    }

    /**
     * Execute a GET request.
     */
    public static class GetRequest extends BaseRequest {
        private final String path;
        /**
         * A multimap so one key may occur several times; values under one key keep the order they
         * were added, and each becomes its own name=value pair in the query string.
         */
        private final Multimap<String, String> params;

        public GetRequest(String path, CloseableHttpClient client, String host, Integer port) {
            super(client, host, port);
            this.path = checkNotNull(path);
            this.params = ArrayListMultimap.create();
        }

        /**
         * Adding an existing key again sends it twice rather than replacing the earlier value.
         */
        public GetRequest addParameter(String key, String value) {
            params.put(key, value);
            return this;
        }

        public <T> T execute(Class<T> responseClass) {
            try {
                URI uri = makeBaseURIBuilder()
                    .setPath(path)
                    .setParameters(
                        params.entries().stream()
                            .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
                            .collect(toImmutableList())
                    )
                    .build();

                return new ExecutableRequest(new HttpGet(uri), client).execute(responseClass);
            } catch (URISyntaxException e) {
                // Throwables.propagate wraps the checked URISyntaxException in a RuntimeException,
                // so callers handle no checked exceptions.
                throw propagate(e);
            }
        }
    }

    /**
     * Shared part of POST and PUT: the entity is serialized when to(...) is called, so later
     * changes to the entity object do not reach a request already built; subclasses only choose
     * the HTTP method in makeRequest.
     */
    private abstract static class BodyRequest<T> extends BaseRequest {

        private final T entity;

        public BodyRequest(T entity, CloseableHttpClient client, String host, Integer port) {
            super(client, host, port);
            // A null entity fails here, at construction, even though serialization happens only
            // later in to(...).
            this.entity = checkNotNull(entity);
        }

        protected abstract HttpEntityEnclosingRequestBase makeRequest(URI uri);

        public ExecutableRequest to(String path) {
            return to(path, ImmutableMultimap.of());
        }

        public ExecutableRequest to(String path, Multimap<String, String> params) {
            try {
                BasicHttpEntity json = makeJsonEntity(entity);

                HttpEntityEnclosingRequestBase request = makeRequest(
                    makeBaseURIBuilder()
                        .setPath(path)
                        .setParameters(
                            params.entries().stream()
                                .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
                                .collect(toImmutableList())
                        )
                        .build()
                );

                // The body is attached after the method-specific request exists, since makeRequest
                // receives only the URI.
                request.setEntity(json);

                // Nothing has been sent yet; the caller must call execute on the returned request.
                return new ExecutableRequest(request, client);
            } catch (JsonProcessingException | URISyntaxException e) {
                throw propagate(e);
            }
        }

        /**
         * Writes the whole value to a byte array first so the exact Content-Length can be set
         * along with the JSON content type.
         */
        private static <T> BasicHttpEntity makeJsonEntity(T thing) throws JsonProcessingException {
            BasicHttpEntity entity = new BasicHttpEntity();
            byte[] jsonBytes = MAPPER.writeValueAsBytes(thing);
            entity.setContent(new ByteArrayInputStream(jsonBytes));
            entity.setContentLength(jsonBytes.length);
            entity.setContentType(MimeType.APPLICATION_JSON.toString());
            return entity;
        }
    }

    /**
     * Execute a POST request.
     */
    public static class PostRequest<T> extends BodyRequest<T> {

        public PostRequest(T entity, CloseableHttpClient client, String host, Integer port) {
            super(entity, client, host, port);
        }

        @Override
        protected HttpEntityEnclosingRequestBase makeRequest(URI uri) {
            return new HttpPost(uri);
        }
    }

    /**
     * Execute a PUT request.
     */
    public static class PutRequest<T> extends BodyRequest<T> {

        public PutRequest(T entity, CloseableHttpClient client, String host, Integer port) {
            super(entity, client, host, port);
        }

        @Override
        protected HttpEntityEnclosingRequestBase makeRequest(URI uri) {
            return new HttpPut(uri);
        }
    }

    /**
     * Execute a request.
     */
    public static class ExecutableRequest {
        private final HttpUriRequest request;
        private final CloseableHttpClient client;

        public ExecutableRequest(HttpUriRequest request, CloseableHttpClient client) {
            this.request = checkNotNull(request);
            this.client = checkNotNull(client);
        }

        /**
         * Returns the parsed body for every status below 400; no separate success or redirect
         * check is made.
         */
        public <U> U execute(Class<U> responseClass) {
            // Try-with-resources closes the response both on a normal return and on any exception.
            try (CloseableHttpResponse response = client.execute(request)) {
                HttpEntity responseEntity = response.getEntity();
                // The body is read before the status is checked so that error responses can quote
                // it in their exception message.
                String content = IOUtils.toString(responseEntity.getContent(), StandardCharsets.UTF_8);

                int status = response.getStatusLine().getStatusCode();

                // Any 4xx status, for example 404, is reported as an IllegalArgumentException
                // carrying the server's body.
                if (status >= 400 && status < 500) {
                    throw new IllegalArgumentException(String.format("Got invalid server response: %s", content));
                }

                if (status >= 500) {
                    // HttpException is checked, so propagate wraps it in a RuntimeException for
                    // any status of 500 or above.
                    throw propagate(new HttpException(String.format("Got invalid server response: %s", content)));
                }

                // A body that does not map onto responseClass raises an IOException subtype, which
                // the catch below handles.
                return MAPPER.readValue(content, responseClass);
            } catch (IOException e) {
                // Network, reading and JSON errors all leave as RuntimeExceptions via propagate.
                throw propagate(e);
            }
        }
    }
}
