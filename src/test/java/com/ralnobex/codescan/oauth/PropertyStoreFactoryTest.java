/*
 * Checks PropertyStoreFactory and the stores it hands out against a temporary folder. Each check
 * builds a new factory wherever it reads back, because the library caches stores per factory. A
 * value seen through a new factory must therefore have come from the file. The checks cover which
 * store type an ID gets, open files after writes, batch writes that hold a null, and which keys
 * the credential store keeps.
 */
package com.ralnobex.codescan.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.DataStore;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyStoreFactoryTest {

  @TempDir
  File dir;

  DataStore<StoredCredential> credentialStore() throws IOException {
    return new PropertyStoreFactory(dir).getDataStore(StoredCredential.DEFAULT_DATA_STORE_ID);
  }

  @Test
  void handsOutStoresKeptInFilesNamedAfterTheirIds() throws IOException {
    assertTrue(credentialStore() instanceof StoredCredentialsStore);
    DataStore<String> store = new PropertyStoreFactory(dir).getDataStore("settings");
    assertTrue(store instanceof PropertyStore);
    store.set("name", "value");
    assertTrue(new File(dir, "settings").isFile());
    // A new factory has no cached store, so "value" here was read from the settings file.
    assertEquals("value", new PropertyStoreFactory(dir).<String>getDataStore("settings").get("name"));
  }

  @Test
  void writesLeaveTheFileClosed() throws IOException {
    DataStore<String> store = new PropertyStoreFactory(dir).getDataStore("settings");
    // The cast works only on a Unix JVM; elsewhere it throws ClassCastException.
    UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    long open = os.getOpenFileDescriptorCount();
    for (int i = 0; i < 100; i++) {
      store.set("name", "value" + i);
    }
    // Allows a margin below 50 for files other threads may open, while one descriptor leaked per
    // write would pass 100.
    assertTrue(os.getOpenFileDescriptorCount() - open < 50);
  }

  @Test
  void batchWithANullValueWritesNothing() throws IOException {
    // The cast reaches PropertyStore's batch set, which takes entries rather than a single key and
    // value.
    PropertyStore store = (PropertyStore) new PropertyStoreFactory(dir).<String>getDataStore("settings");
    Map<String, String> values = new HashMap<>();
    values.put("id", "kept");
    values.put("instance_url", null);
    assertThrows(NullPointerException.class, () -> store.set(values.entrySet()));
    // Read through a new factory: the rejected batch must not have written the non-null "id"
    // either.
    assertTrue(new PropertyStoreFactory(dir).getDataStore("settings").isEmpty());
  }

  @Test
  void credentialIsKeptForTheUserOnly() throws IOException {
    credentialStore().set("other", new StoredCredential().setAccessToken("a").setRefreshToken("r"));
    // A credential stored under any key other than "user" is not found for "user".
    assertNull(credentialStore().get("user"));
    // a refused refresh stores the credential without its access token
    credentialStore().set("user", new StoredCredential().setRefreshToken("r").setExpirationTimeMilliseconds(42L));
    StoredCredential stored = credentialStore().get("user");
    // The missing access token comes back as "", not null, while the refresh token and expiry
    // survive.
    assertEquals("", stored.getAccessToken());
    assertEquals("r", stored.getRefreshToken());
    assertEquals(42L, stored.getExpirationTimeMilliseconds());
    // Writing "user" left no "other" entry behind.
    assertNull(credentialStore().get("other"));
  }
}
