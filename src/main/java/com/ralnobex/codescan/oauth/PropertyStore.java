/*
 * Keeps string key/value pairs for the OAuth data store API in a java.util.Properties map mirrored
 * to one file named after the store id. The constructor either creates that file, writing an empty
 * property set, or loads it. Every mutating method changes the map and rewrites the whole file
 * while holding the same lock, so after each successful call the file matches the map. Reads use
 * only the in-memory map, so edits made to the file by other processes after construction are not
 * seen.
 */
package com.ralnobex.codescan.oauth;

import com.google.api.client.util.IOUtils;
import com.google.api.client.util.Lists;
import com.google.api.client.util.Preconditions;
import com.google.api.client.util.store.AbstractDataStore;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.DataStoreUtils;
import com.google.api.client.util.store.FileDataStoreFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Data store of string values kept in a Properties file, named after the data
 * store ID, in the specified directory.
 */
public class PropertyStore extends AbstractDataStore<String> {
 

  /** File the properties are stored in. */
  private final File dataFile;

  /**
   * Internal lock that guards the properties and the data file against multi-thread access.
   */
  private final Lock lock = new ReentrantLock();

  /**
   * Package-visible, so code that touches it directly does so without the lock.
   */
  Properties properties;

  /**
   * @param dataStoreFactory data store factory
   * @param dataDirectory data directory
   * @param id data store ID
   */
  PropertyStore(PropertyStoreFactory dataStoreFactory, File dataDirectory, String id) throws IOException {
    super(dataStoreFactory, id);
    dataFile = new File(dataDirectory, id);
    properties = new Properties();
    // make sure symbolic links are not supported
    if (IOUtils.isSymbolicLink(dataFile)) {
      throw new IOException("unable to use a symbolic link: " + dataFile);
    }
    // createNewFile returns true only when no file existed, so a new store writes an empty file at
    // once and an existing one is loaded; a missing directory makes it throw IOException.
    if(dataFile.createNewFile()){
      save();
    } else {
      try (FileInputStream in = new FileInputStream(dataFile)) {
        properties.load(in);
      }
    }
  }

  @Override
  public final Set<String> keySet() throws IOException {
    lock.lock();
    try {
      // Copies the keys into a new set, so the returned set is a snapshot that later writes do not
      // change.
      return Collections.unmodifiableSet(new HashSet<>(Arrays.asList( properties.keySet().toArray(new String[properties.size()]))));
    } finally {
      lock.unlock();
    }
  }

  @Override
  public final Collection<String> values() throws IOException {
    lock.lock();
    try {
      List<String> result = Lists.newArrayList();
      for (Object value : properties.values()) {
        // Values placed in properties by other code may not be strings; they come back as null
        // instead of failing a cast.
        result.add((value instanceof String)?(String)value:null);
      }
      return Collections.unmodifiableList(result);
    } finally {
      lock.unlock();
    }
  }


  @Override
  public final String get(String key) throws IOException {
    if (key == null) {
      return null;
    }
    lock.lock();
    try {
        return properties.getProperty(key);
    } finally {
      lock.unlock();
    }
  }

  public final DataStore<String> set(Set<Map.Entry<String, String>> values) throws IOException {
    // All entries are checked before the lock is taken, so one null key or value throws before any
    // entry is stored or the file is touched.
    for (Map.Entry<String, String> e : values) {
      Preconditions.checkNotNull(e.getKey());
      Preconditions.checkNotNull(e.getValue());
    }
    lock.lock();
    try {
      for (Map.Entry<String, String> e : values) {
        properties.put( e.getKey(), e.getValue());
      }
      // One save per batch, so the file is rewritten once rather than once per entry.
      save();
    } finally {
      lock.unlock();
    }
    return this;
  }

  @Override
  public final DataStore<String> set(String key, String value) throws IOException {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);
    lock.lock();
    try {
      properties.put(key, value);
      save();
    } finally {
      lock.unlock();
    }
    return this;
  }
  
  @Override
  public DataStore<String> delete(String key) throws IOException {
    if (key == null) {
      return this;
    }
    lock.lock();
    try {
        // Removing a key that is not present still rewrites the file.
        properties.remove(key);
        save();
    } finally {
      lock.unlock();
    }
    return this;
  }

  @Override
  public final DataStore<String> clear() throws IOException {
    lock.lock();
    try {
      properties.clear();
      save();
    } finally {
      lock.unlock();
    }
    return this;
  }

  @Override
  public boolean containsKey(String key) throws IOException {
    if (key == null) {
      return false;
    }
    lock.lock();
    try {
      return properties.containsKey(key);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public boolean containsValue(String value) throws IOException {
    if (value == null) {
      return false;
    }
    lock.lock();
    try {
      for (Object v : properties.values()) {
        // The non-null argument is the receiver, so stored values of any type simply compare
        // false.
        if (value.equals(v)) {
          return true;
        }
      }
      return false;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public boolean isEmpty() throws IOException {
    lock.lock();
    try {
      return properties.isEmpty();
    } finally {
      lock.unlock();
    }
  }

  @Override
  public int size() throws IOException {
    lock.lock();
    try {
      return properties.size();
    } finally {
      lock.unlock();
    }
  }

  /** Writes the properties to the data file. */
  void save() throws IOException {
    // FileWriter truncates and rewrites the whole file; every caller holds the lock except the
    // constructor, which runs before the object can be shared.
    try (FileWriter writer = new FileWriter(dataFile)) {
      properties.store(writer, "");
    }
  }

  @Override
  public FileDataStoreFactory getDataStoreFactory() {
    // Succeeds only when the factory given to the constructor is a FileDataStoreFactory.
    return (FileDataStoreFactory) super.getDataStoreFactory();
  }

  @Override
  public String toString() {
    return DataStoreUtils.toString(this);
  }
}
