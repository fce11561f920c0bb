/*
 * Parses a Graph response body as JSON. If the body has a top-level "error" field, it maps that
 * field to GraphAPIError and throws it inside GraphApiException. A null body passes without
 * checks.
 */
package com.prilelia.android.model;

import com.prilelia.common.exchange.GraphAPIError;

import java.io.IOException;

import graph.GraphApiException;

import org.codehaus.jackson.JsonNode;

/** Checks a Microsoft Graph response body for the error object Graph sends in place of a result. */
public class ResponseChecker {

    public static void check(String body) throws IOException {
        if (body == null) {
            return;
        }
        // Malformed JSON makes Jackson throw an IOException out of check.
        JsonNode error = KotlinUtils.INSTANCE.getObjectMapper().readTree(body).get("error");
        if (error != null) {
            throw new GraphApiException(KotlinUtils.INSTANCE.getObjectMapper().readValue(error, GraphAPIError.class));
        }
    }
}
