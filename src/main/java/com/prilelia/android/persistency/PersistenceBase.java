/*
 * Signs in through the Google API client's ClientLogin and returns a NetHttpTransport whose
 * default headers authorize every later request made with it. The method is protected, for use by
 * subclasses.
 */
package com.prilelia.android.persistency;

import android.content.Context;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;

/**
 * Base of the clients that sign in to Google with ClientLogin.
 */
public class PersistenceBase {

    /**
     * Signs in and returns a transport whose default headers carry the authorization.
     */
    protected HttpTransport clientLogin(String email, String password, String captchaToken, String service, String captchaAnswer, String accountType, boolean hosted, Context context) throws IOException {
        HttpTransport transport = new NetHttpTransport();
        // GoogleHeaders is installed before authenticate so that setAuthorizationHeader has these
        // default headers to put the token in.
        transport.defaultHeaders = new GoogleHeaders();
        ClientLogin clientLogin = new ClientLogin();
        clientLogin.transport = transport;
        clientLogin.username = email;
        clientLogin.password = password;
        clientLogin.authTokenType = service;
        clientLogin.captchaToken = captchaToken;
        clientLogin.captchaAnswer = captchaAnswer;
        // An explicit accountType wins. Otherwise hosted selects HOSTED_OR_GOOGLE and not hosted
        // selects GOOGLE.
        clientLogin.accountType = accountType != null ? accountType : (hosted ? "HOSTED_OR_GOOGLE" : "GOOGLE");
        // A refused sign-in ends here with the IOException of authenticate, and no transport is
        // returned.
        clientLogin.authenticate().setAuthorizationHeader(transport);
        return transport;
    }
}
