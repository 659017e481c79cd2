/*
 * Builds the file-backed data stores that the OAuth flow keeps its state in. The inherited
 * getDataStore caches one store per ID and calls createDataStore only the first time an ID is
 * asked for. Each store is a PropertyStore file, named after its ID, in the directory given to the
 * constructor.
 */
package com.ralnobex.codescan.oauth;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.FileDataStoreFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * Data store factory that keeps each data store in a {@link PropertyStore} file, named after the
 * data store ID, in the specified directory.
 */
public class PropertyStoreFactory extends FileDataStoreFactory {

  /**
   * @param dataDirectory data directory
   */
  public PropertyStoreFactory(File dataDirectory) throws IOException {
    // The library constructor creates the directory if it is absent, so the stores can write there
    // at once.
    super(dataDirectory);
  }

  /**
   * The credential ID gets a {@link StoredCredentialsStore}, since the flow and the credential
   * listener both need that type; any other ID gets the plain string store.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected <V extends Serializable> DataStore<V> createDataStore(String id) throws IOException {
    PropertyStore store = new PropertyStore(this, getDataDirectory(), id);
    if (StoredCredential.DEFAULT_DATA_STORE_ID.equals(id)) {
      // The unchecked cast holds only when the caller asks this ID for StoredCredential values; a
      // different V would fail with ClassCastException when the values are used.
      return (DataStore<V>) new StoredCredentialsStore(store);
    }
    return (DataStore<V>) store;
  }
}
