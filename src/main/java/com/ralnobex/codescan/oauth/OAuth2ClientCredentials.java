/*
 * Holds the fixed OAuth client settings: the token and authorize endpoints built from the
 * login.url system property or its default host, the client id and secret, and the local host and
 * port where the browser callback is received.
 */
package com.ralnobex.codescan.oauth;

/**
 * Static class to hold all the client credentials
 */
public class OAuth2ClientCredentials {

  public static final String SCOPE = "";


  public static final String TOKEN_SERVER_URL = System.getProperty("login.url", "https://login.salesforce.com") + "/services/oauth2/token";
  public static final String AUTHORIZATION_SERVER_URL = System.getProperty("login.url", "https://login.salesforce.com") + "/services/oauth2/authorize";

  public static final String API_KEY = "YOUR_CLIENT_ID";
  public static final String API_SECRET = "YOUR_CLIENT_SECRET";
  public static final int PORT = 57131;
  public static final String DOMAIN = "localhost";

}
