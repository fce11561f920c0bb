/*
 * Signs in through the Google API client's ClientLogin with the public fields and returns only the
 * auth token. The service field becomes the auth token type. A new transport is made for each
 * call, and HTTP or network failures from authenticate reach the caller unchanged.
 */
package com.prilelia.android.persistency;

import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;

/**
 * A Google ClientLogin sign-in with email and password.
 */
public class ClientLoginRequest {

    public String email;
    public String password;
    public String accountType;
    public String service;

    public static class Result {
        public String auth;
    }

    public Result login() throws HttpResponseException, IOException {
        ClientLogin clientLogin = new ClientLogin();
        clientLogin.transport = new NetHttpTransport();
        clientLogin.username = email;
        clientLogin.password = password;
        clientLogin.accountType = accountType;
        clientLogin.authTokenType = service;
        Result result = new Result();
        // Only auth is copied from the response; the rest of it is not kept.
        result.auth = clientLogin.authenticate().auth;
        return result;
    }
}
