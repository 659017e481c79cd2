package com.ralnobex.codescan.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program's main in a child JVM against stubs/SalesforceStandIn.java, playing the browser. */
class CodeScanAuthoriseTest {

  /**
   * The java launcher of the running JVM, so both child processes run the same Java as the tests.
   */
  static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
  static String base;

  @TempDir
  Path dir;
  Process standIn;
  int browserSteps;
  String output;

  @BeforeAll
  static void pickPort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      base = "http://localhost:" + socket.getLocalPort();
    }
  }

  /** Starts the stand-in afresh, which revokes all tokens an earlier one issued. */
  void startStandIn(String secret, int accessTokenSeconds) throws Exception {
    stopStandIn();
    standIn = new ProcessBuilder(JAVA, "stubs/SalesforceStandIn.java", base.substring(base.lastIndexOf(':') + 1),
        OAuth2ClientCredentials.API_KEY, secret, String.valueOf(accessTokenSeconds)).redirectErrorStream(true).start();
    assertTrue(new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine().startsWith("Listening"));
  }

  @AfterEach
  void stopStandIn() throws InterruptedException {
    if (standIn != null) {
      standIn.destroy();
      standIn.waitFor();
    }
  }

  /** Runs the program in its working folder, opening each address it prints; returns its exit code. */
  int runProgram(String instanceUrl) throws Exception {
    // The child gets the test classpath so it can load the program and its libraries. Its stderr
    // goes to err.txt in the working folder, which the last test reads.
    Process program = new ProcessBuilder(JAVA, "-Dlogin.url=" + base, "-Dinstance.url=" + instanceUrl, "-cp",
        System.getProperty("java.class.path"), CodeScanAuthorise.class.getName())
        .directory(dir.toFile()).redirectError(dir.resolve("err.txt").toFile()).start();
    // Kills a program still waiting for a browser after 60 seconds; readLine then sees end of
    // stream and the test goes on to fail on the exit code.
    CompletableFuture.runAsync(program::destroyForcibly, CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS));
    browserSteps = 0;
    StringBuilder out = new StringBuilder();
    try (BufferedReader lines = new BufferedReader(new InputStreamReader(program.getInputStream()))) {
      for (String line; (line = lines.readLine()) != null; out.append(line).append('\n')) {
        if (line.trim().startsWith(base + "/services/oauth2/authorize")) {
          browserSteps++;
          HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
              .send(HttpRequest.newBuilder(URI.create(line.trim())).build(), HttpResponse.BodyHandlers.discarding());
        }
      }
    }
    output = out.toString();
    return program.waitFor();
  }

  Properties stored() throws IOException {
    Properties properties = new Properties();
    // Read as a properties file, since the credential store writes one.
    try (Reader reader = Files.newBufferedReader(dir.resolve(".oauth/StoredCredential"))) {
      properties.load(reader);
    }
    return properties;
  }

  @Test
  void firstAuthorisationStoresTheCredential() throws Exception {
    startStandIn(OAuth2ClientCredentials.API_SECRET, 3600);
    assertEquals(0, runProgram(base));
    assertEquals(1, browserSteps);
    assertTrue(output.contains("Succesfully authenticated"));
    for (String key : new String[] {"accessToken", "refreshToken", "id"}) {
      assertNotNull(stored().getProperty(key), key);
    }
    assertEquals(base, stored().getProperty("instance_url"));
  }

  @Test
  void laterRunUsesTheStoredToken() throws Exception {
    startStandIn(OAuth2ClientCredentials.API_SECRET, 3600);
    runProgram(base);
    Properties first = stored();
    assertEquals(0, runProgram(base));
    // runProgram resets browserSteps, so 0 means the second run never opened an authorize address;
    // equal properties mean nothing was rewritten.
    assertEquals(0, browserSteps);
    assertEquals(first, stored());
  }

  @Test
  void expiredTokenIsRefreshed() throws Exception {
    startStandIn(OAuth2ClientCredentials.API_SECRET, 1);
    runProgram(base);
    Properties first = stored();
    Thread.sleep(1500);
    assertEquals(0, runProgram(base));
    assertEquals(0, browserSteps);
    assertNotEquals(first.getProperty("accessToken"), stored().getProperty("accessToken"));
    assertEquals(first.getProperty("refreshToken"), stored().getProperty("refreshToken"));
  }

  @Test
  void revokedCredentialIsDroppedAndAuthorisedAfresh() throws Exception {
    startStandIn(OAuth2ClientCredentials.API_SECRET, 3600);
    runProgram(base);
    Properties first = stored();
    startStandIn(OAuth2ClientCredentials.API_SECRET, 3600);
    assertEquals(0, runProgram(base));
    assertEquals(1, browserSteps);
    assertNotEquals(first.getProperty("refreshToken"), stored().getProperty("refreshToken"));
    // revoked again, and now the server refuses the client too
    startStandIn("another secret", 3600);
    // With a different secret the token endpoint answers invalid_client even for the new code, so
    // the run exits with 1 after its one browser step.
    assertEquals(1, runProgram(base));
    assertEquals(1, browserSteps);
  }

  @Test
  void answerWithoutObjectDescribeIsReported() throws Exception {
    HttpServer instance = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    instance.createContext("/", exchange -> {
      // The length 2 matches the two bytes of "{}", an answer with no objectDescribe.
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("{}".getBytes());
      exchange.close();
    });
    instance.start();
    try {
      new PropertyStoreFactory(dir.resolve(".oauth").toFile()).<StoredCredential>getDataStore(
          StoredCredential.DEFAULT_DATA_STORE_ID).set("user", new StoredCredential().setAccessToken("a").setRefreshToken("r"));
      assertEquals(0, runProgram("http://localhost:" + instance.getAddress().getPort()));
      assertTrue(Files.readString(dir.resolve("err.txt")).contains("Unexpected response"));
    } finally {
      instance.stop(0);
    }
  }
}
