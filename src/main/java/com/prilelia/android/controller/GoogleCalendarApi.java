package com.prilelia.android.controller;

import android.content.ContentResolver;

import com.prilelia.android.model.Account;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tasks.OAuthHelper;

/**
 * The Google Calendar API v3 (JSON over HTTPS) of one Google account. Requests carry the account's
 * OAuth2 bearer token, renewed first when it has expired (Account.authenticateOAuth2). They go
 * through google-api-client's HttpRequest over the app's OkHttp client (OAuthHelper.client), so a
 * failing status arrives as its HttpResponseException.
 */
public class GoogleCalendarApi {
    public static final String BASE = "https://www.googleapis.com/calendar/v3";

    private final Account account;
    private final ContentResolver resolver;
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpTransport transport = new OkHttpTransport();

    public GoogleCalendarApi(Account account, ContentResolver resolver) {
        this.account = account;
        this.resolver = resolver;
    }

    public ObjectNode newObject() {
        return mapper.createObjectNode();
    }

    /**
     * Every page of a list request (url has a query), its items in one array, with the
     * nextSyncToken of the last page.
     */
    public ObjectNode list(String url) throws IOException {
        ObjectNode all = mapper.createObjectNode();
        ArrayNode items = all.putArray("items");
        String pageToken = null;
        do {
            JsonNode page = send(HttpMethod.GET, pageToken == null ? url : url + "&pageToken=" + java.net.URLEncoder.encode(pageToken, "UTF-8"), null);
            if (page.has("items")) {
                items.addAll((ArrayNode) page.get("items"));
            }
            if (page.has("nextSyncToken")) {
                all.put("nextSyncToken", page.get("nextSyncToken").textValue());
            }
            pageToken = page.path("nextPageToken").textValue();
        } while (pageToken != null);
        return all;
    }

    /** The answer to one request with body as its JSON; null for an empty one. */
    public JsonNode send(HttpMethod method, String url, JsonNode body) throws IOException {
        account.authenticateOAuth2(resolver, false);
        HttpRequest request = transport.buildRequest();
        request.method = method;
        request.setUrl(url);
        request.headers.authorization = account.getOauth2tokentype() + " " + account.getOauth2accesstoken(resolver);
        if (body != null) {
            ByteArrayContent content = new ByteArrayContent(mapper.writeValueAsBytes(body));
            content.type = "application/json";
            request.content = content;
        }
        String text = request.execute().parseAsString();
        return text.isEmpty() ? null : mapper.readTree(text);
    }

    /** google-api-client's transport over OAuthHelper.client. */
    private static class OkHttpTransport extends HttpTransport {
        @Override
        protected LowLevelHttpRequest buildDeleteRequest(String url) {
            return new OkHttpRequest("DELETE", url);
        }

        @Override
        protected LowLevelHttpRequest buildGetRequest(String url) {
            return new OkHttpRequest("GET", url);
        }

        @Override
        protected LowLevelHttpRequest buildPostRequest(String url) {
            return new OkHttpRequest("POST", url);
        }

        @Override
        protected LowLevelHttpRequest buildPutRequest(String url) {
            return new OkHttpRequest("PUT", url);
        }
    }

    private static class OkHttpRequest extends LowLevelHttpRequest {
        private final String method;
        private final Request.Builder builder;
        private RequestBody body;

        OkHttpRequest(String method, String url) {
            this.method = method;
            this.builder = new Request.Builder().url(url);
        }

        @Override
        public void addHeader(String name, String value) {
            builder.addHeader(name, value);
        }

        @Override
        public void setContent(HttpContent content) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            content.writeTo(out);
            body = RequestBody.create(MediaType.parse(content.getType()), out.toByteArray());
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {
            if (body == null && (method.equals("POST") || method.equals("PUT"))) {
                body = RequestBody.create(null, new byte[0]);
            }
            Response response = OAuthHelper.client.newCall(builder.method(method, body).build()).execute();
            // Read at once, which closes the response whether the request succeeded or not.
            byte[] content = response.body().bytes();
            return new LowLevelHttpResponse() {
                @Override
                public InputStream getContent() {
                    return new ByteArrayInputStream(content);
                }

                @Override
                public String getContentEncoding() {
                    return response.header("Content-Encoding");
                }

                @Override
                public long getContentLength() {
                    return content.length;
                }

                @Override
                public String getContentType() {
                    return response.header("Content-Type");
                }

                @Override
                public String getStatusLine() {
                    return "HTTP/1.1 " + response.code() + " " + response.message();
                }

                @Override
                public int getStatusCode() {
                    return response.code();
                }

                @Override
                public String getReasonPhrase() {
                    return response.message();
                }

                @Override
                public int getHeaderCount() {
                    return response.headers().size();
                }

                @Override
                public String getHeaderName(int index) {
                    return response.headers().name(index);
                }

                @Override
                public String getHeaderValue(int index) {
                    return response.headers().value(index);
                }
            };
        }
    }
}
