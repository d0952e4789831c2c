package com.jalrebex.auth.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrebex.auth.dto.ErrorResponse;
import com.jalrebex.auth.dto.pagination.Pageable;
import com.jalrebex.auth.exception.HttpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides a composable HTTP request DSL. Internally uses an {@link ObjectMapper} for the provided content and the
 * response (dependent on the provided mimeTypes and on response status), then returns the response body, status code
 * or a header, depending on the request method called.
 * <p>
 * This uses {@link CloseableHttpClient}, which is itself thread-safe, and this class itself is not expected to share state or be thread
 * safe (its state is expected to contain pagination and other request-specific state that cannot be safely shared).
 */
public class RestRequest {
    /**
     * Shared by all instances; the debug-level check in executeRequest decides whether timings are
     * measured.
     */
    private static final Logger log = LogManager.getLogger(RestRequest.class);

    private CloseableHttpClient httpClient;

    // base Uri of the resource
    private final String baseUri;
    // request method
    private final HttpMethod method;
    // uses authHeader for authorization header if provided
    private final String authHeader;

    // Mime type of the request data
    private String contentType = ContentType.APPLICATION_JSON.getMimeType();
    // Mime type of the response data
    private String acceptType = ContentType.APPLICATION_JSON.getMimeType();
    // to (de)serialize the request; may be modified when contentType is changed
    private ObjectMapper requestObjectMapper = Mapper.JSON.getObjectMapper();
    // to (de)serialize the response; may be modified when acceptType is changed
    private ObjectMapper responseObjectMapper = Mapper.JSON.getObjectMapper();
    // extra HTTP headers
    private Map<String, String> extraHeaders;
    // path relative to the base Uri
    private String relativePath;
    /**
     * Null means no entity is attached, even for POST and PUT.
     */
    private Object body;

    // accumulate the query params
    private List<NameValuePair> queryParams = new ArrayList<>();

    /**
     * Only POST and PUT attach a body and a Content-Type header.
     */
    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /** Constructs a RestRequest that also sends the given extra headers */
    public RestRequest(HttpMethod method, String baseUri, String authHeaderValue, Map<String, String> extraHeaders) {
        // Delegates first so the client and base fields are set; a null map means no extra headers
        // are sent.
        this(method, baseUri, authHeaderValue);
        this.extraHeaders = extraHeaders;
    }

    public RestRequest(HttpMethod method, String baseUri, String authHeaderValue) {
        this.httpClient = HttpClients.createDefault();

        this.baseUri = baseUri;
        this.method = method;
        this.authHeader = authHeaderValue;
    }

    /** Configures the body content-type of the request (defaults to application/json) */
    public RestRequest contentType(String type) {
        this.contentType = type;
        // If this leaves requestObjectMapper null, httpEntity accepts only String bodies.
        this.requestObjectMapper = Mapper.objectMapperForType(type);
        return this;
    }

    /** Configures the acceptable responses from the server (defaults to application/json) */
    public RestRequest accept(String type) {
        this.acceptType = type;
        // With a null mapper, requestForType throws and error bodies are reported as raw text.
        this.responseObjectMapper = Mapper.objectMapperForType(type);
        return this;
    }

    /** Relative to the baseURI configured by the RestRequest */
    public RestRequest path(String relativePath) {
        // Concatenated directly onto baseUri, so exactly one of the two should supply the joining
        // slash.
        this.relativePath = relativePath;
        return this;
    }

    /** Set the content of the request body. Serialized using ObjectMapper for the mimeType */
    public RestRequest body(Object body) {
        this.body = body;
        return this;
    }

    /** Adds a URI parameter to the request */
    public RestRequest parameter(String key, String value) {
        // Pairs are appended, so repeating a key sends it more than once, in call order.
        queryParams.add(new BasicNameValuePair(key, value));
        return this;
    }

    /** Adds URI parameters to the request */
    public RestRequest parameters(Map<String, String> params) {
        // Parameters are added in the map's iteration order.
        params.forEach(this::parameter);
        return this;
    }

    /** Adds pagination parameters */
    public RestRequest pageParameters(Pageable page) {
        // Calling this twice adds a second page and size pair rather than replacing the first.
        queryParams.add(new BasicNameValuePair("page", String.valueOf(page.getPage())));
        queryParams.add(new BasicNameValuePair("size", String.valueOf(page.getSize())));
        return this;
    }

    /** Completes the request and returns an object of type from the response body. Deserialized using Jackson. */
    public <T> T requestForType(TypeReference<T> type) {
        return executeRequest((response) -> {
            try {
                // Thrown directly rather than wrapped, since only IOException is caught below.
                if (responseObjectMapper == null) {
                    throw new UnsupportedOperationException("No ObjectMapper configured for " + acceptType);
                }

                return responseObjectMapper.readValue(response.getEntity().getContent(), type);
            } catch (IOException e) {
                throw new IllegalStateException(String.format("Failed to parse response body to type %s",
                        type.getType().getTypeName()), e);
            }
        });
    }

    /** Completes the request and returns an object of type from the response body. Deserialized using Jackson. */
    public <T> T requestForType(Class<T> t) {
        return executeRequest((response) -> {
            try {
                if (responseObjectMapper == null) {
                    throw new UnsupportedOperationException("No ObjectMapper configured for " + acceptType);
                }

                return responseObjectMapper.readValue(response.getEntity().getContent(), t);
            } catch (IOException e) {
                throw new IllegalStateException(String.format("Failed to parse response body to type %s",
                        t.getSimpleName()), e);
            }
        });
    }

    /** Completes the request and returns a raw integer http status code */
    public int requestForStatus()
    {
        // Statuses of 400 and above throw HttpException in handleErrors before this runs, so only
        // codes below 400 are returned.
        return executeRequest((closeableHttpResponse) -> closeableHttpResponse.getStatusLine().getStatusCode());
    }

    /** Completes the request and returns the raw response body as a string */
    public String requestForString()
    {
        return executeRequest((response) -> {
            try {
                // handleResponse throws HttpResponseException, an IOException, for status 300 and
                // above; 3xx responses therefore end as IllegalStateException here.
                return new BasicResponseHandler().handleResponse(response);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to convert response to String", e);
            }
        });
    }

    /** Returns the value of the specified http response header */
    public String requestForHeader(String header)
    {
        // Returns the first value when the header appears more than once, and null when it is absent.
        return executeRequest((response) -> Optional.ofNullable(response.getFirstHeader(header)).map(Header::getValue).orElse(null));
    }


    /** Executes the underlying http request. */
    private <T> T executeRequest(Function<CloseableHttpResponse, T> extractor) {
        try {
            HttpRequestBase request;
            // Built once so the logged URL is the one sent.
            String url = asUri().toASCIIString();
            switch (method) {
                case GET:
                    request = new HttpGet(url);
                    break;

                case POST:
                    HttpPost postRequest = new HttpPost(url);
                    postRequest.setEntity(httpEntity());
                    request = postRequest;
                    // Content-Type is set for POST and PUT even when body is null and no entity is
                    // attached.
                    request.setHeader(HttpHeaders.CONTENT_TYPE, contentType);
                    break;

                case PUT:
                    HttpPut putRequest = new HttpPut(url);
                    putRequest.setEntity(httpEntity());
                    request = putRequest;
                    request.setHeader(HttpHeaders.CONTENT_TYPE, contentType);
                    break;

                case DELETE:
                    request = new HttpDelete(url);
                    break;
                default:
                    throw new UnsupportedOperationException(String.format("%s is not supported", method.name()));
            }
            // Order matters because setHeader replaces: extra headers can override Accept and
            // Content-Type, and a non-empty authHeader overrides any Authorization among them.
            request.setHeader(HttpHeaders.ACCEPT, acceptType);
            Optional.ofNullable(extraHeaders).ifPresent((extraHeaderMap) -> {
                extraHeaderMap.forEach(request::setHeader);
            });
            if(StringUtils.isNotEmpty(authHeader)) {
                request.setHeader(HttpHeaders.AUTHORIZATION, authHeader);
            }

            CloseableHttpResponse response;
            // Timing covers execute only, not reading or parsing the body.
            if (log.isDebugEnabled()) {
                long t0 = System.nanoTime();
                response = httpClient.execute(request);
                long execTimeNanoSec = System.nanoTime() - t0;
                long execTimeMillis = TimeUnit.NANOSECONDS.toMillis(execTimeNanoSec);
                log.debug(method.name() + " " + url + " :" + response.getStatusLine().getStatusCode() + " | " + execTimeMillis + "ms");
            } else {
                response = httpClient.execute(request);
            }
            try {
                // Errors are checked before extraction, so extractors only see statuses below 400.
                handleErrors(response);
                T returnValue = extractor.apply(response);
                // Drains any unread content so the connection can be reused.
                EntityUtils.consume(response.getEntity());
                return returnValue;
            } finally {
                // Also runs when handleErrors or the extractor throws. The client serves this
                // request alone, so it is closed with it.
                response.close();
                httpClient.close();
            }
        } catch (IOException e) {
            // HttpException and other runtime exceptions pass through unwrapped.
            throw new IllegalStateException("Failed to execute request", e);
        }
    }


    private void handleErrors(CloseableHttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        if (status >= 400) {
            // Read fully so it can be parsed and still serve as the fallback message.
            String responseBodyString = responseBodyToString(response);

            String displayMessage;
            try {
                if (responseObjectMapper != null) {
                    displayMessage = responseObjectMapper.readValue(responseBodyString, ErrorResponse.class)
                            .getDisplayMessage();
                } else {
                    displayMessage = responseBodyString;
                }
            } catch (IOException e) {
                // An unparsable error body falls back to the raw text, so the HttpException is
                // still thrown with the original status.
                log.error("Could not serialize an ExceptionDto", e);
                displayMessage = responseBodyString;
            }
            throw new HttpException(status, displayMessage);
        }
    }

    private HttpEntity httpEntity() {
        if (body == null) {
            return null;
        } else {
            BasicHttpEntity entity = new BasicHttpEntity();

            if (requestObjectMapper == null) {
                if (body instanceof String) {
                    entity.setContent(new ByteArrayInputStream(((String) body).getBytes()));
                } else {
                    // Without an ObjectMapper only a String body can be sent.
                    throw new IllegalArgumentException(String.format("Could not convert body %s to %s", body, contentType));
                }
            } else {
                try {
                    // The whole body is serialized into memory before sending.
                    entity.setContent(new ByteArrayInputStream(requestObjectMapper.writeValueAsBytes(body)));
                } catch (JsonProcessingException e) {
                    throw new IllegalArgumentException(String.format("Could not convert body %s to json.", body), e);
                }
            }

            return entity;
        }
    }

    public URI asUri() {
        try {
            URL url = new URL(baseUri + relativePath);

            return new URIBuilder()
                    .setScheme(url.getProtocol())
                    .setUserInfo(url.getUserInfo())
                    .setHost(url.getHost()).setPort(url.getPort())
                    .setPath(url.getPath())
                    .setFragment(url.getRef())
                    .addParameters(queryParams)
                    .build();
        } catch (MalformedURLException | URISyntaxException e) {
            throw new IllegalArgumentException("Failed to construct request URI", e);
        }
    }

    private static String responseBodyToString(CloseableHttpResponse response) {
        try {
            InputStream inputStream = response.getEntity().getContent();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // Reads in 1024-byte chunks until end of stream, then decodes as UTF-8 whatever
            // charset the response declares.
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            return result.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read response body to string", e);
        }
    }
}
