/*
 * Runs an OAuth 2.0 authorization-code login for an installed app, then checks the token with one
 * authenticated GET for the instance's User sobject description. main calls tryRunning, which sets
 * the shared DATA_STORE_FACTORY under .oauth and gets a Credential from authorize. authorize
 * reuses a stored credential or waits for the browser callback on the configured local host and
 * port. tryRunning then builds a request factory that signs each request before run issues the
 * check. If the first attempt fails, main deletes the stored-credential file and tries exactly
 * once more, exiting 0 on success and 1 otherwise.
 */
package com.ralnobex.codescan.oauth;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.DataStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class CodeScanAuthorise {

  /**
   * Read by the flow and by the credential listener, and reassigned on every tryRunning call, so
   * authorize must only run after it has been set.
   */
  static PropertyStoreFactory DATA_STORE_FACTORY;

  /** Global instance of the HTTP transport. */
  private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

  /** Global instance of the JSON factory. */
  static final JsonFactory JSON_FACTORY = new JacksonFactory();

  /** Authorizes the installed application to access user's protected data. */
  private static Credential authorize() throws Exception {
    // set up authorization code flow
    AuthorizationCodeFlow.CredentialCreatedListener storeUserInfo = new AuthorizationCodeFlow.CredentialCreatedListener() {
      @Override
      public void onCredentialCreated(Credential credential, TokenResponse tokenResponse) throws IOException {
        // store the user id and instance url next to the credential
        DataStore<StoredCredential> dataStore = DATA_STORE_FACTORY
            .getDataStore(StoredCredential.DEFAULT_DATA_STORE_ID);
        // The cast succeeds only if the factory hands out a StoredCredentialsStore for the default
        // stored-credential id; the extra fields then land in the same property file as the
        // tokens.
        StoredCredentialsStore storedCredentialsStore = (StoredCredentialsStore) dataStore;
        HashMap<String, String> otherData = new HashMap<>();
        // id and instance_url are extra fields of the token response; if either is absent the map
        // holds null, and PropertyStore.set throws on it before writing any entry.
        otherData.put("id", (String) tokenResponse.get("id"));
        otherData.put("instance_url", (String) tokenResponse.get("instance_url"));
        storedCredentialsStore.getStringStore().set(otherData.entrySet());

      }
    };
    // Scopes come from splitting SCOPE on commas; the client id and secret are sent as request
    // parameters to the token server, and the data store factory lets the flow load and persist
    // the credential under the user id passed below.
    AuthorizationCodeFlow flow = new AuthorizationCodeFlow.Builder(BearerToken.authorizationHeaderAccessMethod(), HTTP_TRANSPORT, JSON_FACTORY, new GenericUrl(OAuth2ClientCredentials.TOKEN_SERVER_URL), new ClientParametersAuthentication(OAuth2ClientCredentials.API_KEY, OAuth2ClientCredentials.API_SECRET), OAuth2ClientCredentials.API_KEY, OAuth2ClientCredentials.AUTHORIZATION_SERVER_URL).setScopes(Arrays.asList(OAuth2ClientCredentials.SCOPE.split(","))).setDataStoreFactory(DATA_STORE_FACTORY).setCredentialCreatedListener(storeUserInfo).build();
    // authorize
    LocalServerReceiver localReceiver = new LocalServerReceiver.Builder().setHost(OAuth2ClientCredentials.DOMAIN).setPort(OAuth2ClientCredentials.PORT).build();
    // "user" is the only key StoredCredentialsStore reads or writes, so any other id would never
    // find or save a stored credential.
    return new AuthorizationCodeInstalledApp(flow, localReceiver).authorize("user");
  }

  private static void run(HttpRequestFactory requestFactory) throws IOException {
    // The instance.url system property picks the API host; the whole body is read as one string.
    GenericUrl url = new GenericUrl(System.getProperty("instance.url", "https://ap1.salesforce.com") + "/services/data/v27.0/sobjects/User/");
    HttpRequest request = requestFactory.buildGetRequest(url);
    String ret = request.execute().parseAsString();
    // Only a body containing objectDescribe counts as authenticated; any other body is just
    // reported, and because nothing is thrown, tryRunning still returns true.
    if (ret.contains("objectDescribe")) {
      System.out.println("Succesfully authenticated");
    } else {
      System.err.println("Unexpected response");
    }
  }

  public static void main(String[] args) {

    // Deleting the credential file before the retry means the second attempt does not start from
    // the stored state that just failed.
    if (!tryRunning()) {
      // Drop the stored credential
      new File(".oauth", StoredCredential.DEFAULT_DATA_STORE_ID).delete();
      // Try again
      System.exit(tryRunning() ? 0 : 1);
    } else {
      System.exit(0);
    }
  }

  private static boolean tryRunning() {
    try {

      // A new factory per attempt, so the retry does not reuse the store objects from the failed
      // one.
      DATA_STORE_FACTORY = new PropertyStoreFactory(new File(".oauth"));
      // authorization
      final Credential credential = authorize();
      // request factory that authorizes each request with the credential
      HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {

        @Override
        public void initialize(HttpRequest request) throws IOException {
          // Adds the bearer Authorization header and lets the credential refresh its token when
          // the server rejects it.
          credential.initialize(request);
          request.setParser(new JsonObjectParser(JSON_FACTORY));
        }
      });

      // run commands
      CodeScanAuthorise.run(requestFactory);

      // success!
      return true;
    } catch (IOException e) {
      // IO failures, including a non-success HTTP status raised by execute, fail the attempt
      // quietly; any other throwable is printed first.
      return false;
    } catch (Throwable t) {
      t.printStackTrace(System.err);
      return false;

    }
  }
}
