/*
 * Static helpers that add query parameters to a URL, send it through HttpRequest with the caller's
 * headers, and map JSON replies to Java types with Jackson. getJson binds the reply to a requested
 * class. postJson and putJson first serialize a given object with null fields left out, then bind
 * the reply the same way. getString instead delegates to HttpClientFactory.fetchString.
 */
package app.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.apache.http.client.utils.URIBuilder;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class JsonHttpClient {

    private static OkHttpClient client = new OkHttpClient();

    /**
     * Returns the raw reply text. headers must not be null because its keys are iterated directly,
     * while params may be null.
     */
    public static String getRequest(String url, Map<String, String> params, Map<String, String> headers) throws IOException, URISyntaxException {
        URIBuilder uri = buildUrl(url, params);
        HttpRequest request = new HttpRequest(uri.build().toString());
        for (String headerKey : headers.keySet()) {
            request.putHeader(headerKey, headers.get(headerKey));
        }
        String reply = request.get();
        return reply;
    }
    /**
     * headers must not be null, but params may be. The reply is parsed into a tree and then bound
     * to act.
     */
    public static <T> T getJson(String url, Map<String, String> params, Class<T> act, Map<String,String> headers) throws IOException, URISyntaxException {
        URIBuilder uri = buildUrl(url, params);
        // call get
        HttpRequest request = new HttpRequest(uri.build().toString());
        for (String headerKey : headers.keySet()) {
            request.putHeader(headerKey, headers.get(headerKey));
        }
        String reply = request.get();
        ObjectMapper mapper = new ObjectMapper();
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        JsonNode rootNode = mapper.readTree(reply);
        // Disabled before readValue, so extra JSON fields that act has no property for do not make
        // the binding fail.
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        T model = mapper.readValue(rootNode, act);
        return model;

    }

    /**
     * Adds each entry as a query pair in the map's iteration order. A null map leaves the URL
     * unchanged.
     */
    private static URIBuilder buildUrl(String url, Map<String, String> params) throws URISyntaxException {
        URIBuilder uri = new URIBuilder(url);
        if (params != null) {
            for (String key : params.keySet()) {
                uri.addParameter(key, params.get(key));
            }
        }
        return uri;
    }

    /**
     * Serializes act with null fields left out and sends it as the POST body. The reply is bound
     * to returnClass with unknown properties ignored, and headers must not be null.
     */
    public static <T> T postJson(String url, Map<String, String> params, T act, Class<T> returnClass, Map<String,String> headers) throws IOException, URISyntaxException {
        URIBuilder uri = buildUrl(url, params);
        // call post
        HttpRequest request = new HttpRequest(uri.build().toString());
        for (String headerKey : headers.keySet()) {
            request.putHeader(headerKey, headers.get(headerKey));
        }
        ObjectMapper mapper = new ObjectMapper();
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        String reply = request.postJson(mapper.writeValueAsString(act));
        JsonNode rootNode = mapper.readTree(reply);
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        T returnValue = mapper.readValue(rootNode, returnClass);
        return returnValue;
    }


    /**
     * Same flow as postJson, but the body is sent with PUT.
     */
    public static <T> T putJson(String url, Map<String, String> params, T act, Class<T> returnValue, Map<String,String> headers) throws IOException, URISyntaxException {
        URIBuilder uri = buildUrl(url, params);
        HttpRequest request = new HttpRequest(uri.build().toString());
        for (String headerKey : headers.keySet()) {
            request.putHeader(headerKey, headers.get(headerKey));
        }
        ObjectMapper mapper = new ObjectMapper();
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        String reply = request.putJson(mapper.writeValueAsString(act));
        JsonNode rootNode = mapper.readTree(reply);
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        T value = mapper.readValue(rootNode, returnValue);
        return value;
    }


    /**
     * Unlike the other helpers, this goes through HttpClientFactory's cached OkHttp client with no
     * Authorization header. It returns null when the response has no body.
     */
    public static String getString(String url) throws IOException, URISyntaxException {
        return HttpClientFactory.fetchString(url, null);
    }
}
