/*
 * Adapts a PropertyStore to the StoredCredential store the OAuth flow expects, flattening a
 * credential into accessToken, refreshToken and expirationTime properties. get and set act only
 * for the key "user" and ignore every other key, and containsKey is true only when get can build a
 * credential. The remaining operations pass straight to the property store. CodeScanAuthorise also
 * reaches that store through getStringStore to save extra token-response fields in the same file.
 */
package com.ralnobex.codescan.oauth;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.DataStoreFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Data store of the user's stored credential, backed by a {@link PropertyStore}.
 */
public class StoredCredentialsStore implements DataStore<StoredCredential> {

	
	private PropertyStore delegate;
	private static final String USER_KEY = "user";
	private static final String ACCESS_TOKEN = "accessToken";
	private static final String EXPIRATION_TIME = "expirationTime";
	private static final String REFRESH_TOKEN = "refreshToken";
	
	@Override
	public StoredCredential get(String key) throws IOException {
		// Both token keys must be present, while the expiration is optional; an empty access
		// token, as written by set when none was issued, still counts as present.
		if(USER_KEY.equals(key) && delegate.containsKey(ACCESS_TOKEN) && delegate.containsKey(REFRESH_TOKEN)  ){
			StoredCredential ret = new StoredCredential();
			ret.setAccessToken(delegate.get(ACCESS_TOKEN));
			ret.setRefreshToken(delegate.get(REFRESH_TOKEN));
			String expiration = delegate.get(EXPIRATION_TIME); 
			// A missing or empty value leaves the expiration unset; any other value must parse as
			// a long, for example "3600000" becomes 3600000 milliseconds.
			if(expiration!=null && ! "".equals(expiration))
				ret.setExpirationTimeMilliseconds(Long.valueOf(expiration));
			return ret;
		}
		return null;
	}

	@Override
	public DataStore<StoredCredential> set(String key, StoredCredential value) throws IOException {
		if(USER_KEY.equals(key)){
			HashMap<String, String> values = new HashMap<>();
			// The map accepts nulls, but PropertyStore.set rejects them, so a credential without a
			// refresh token makes this call throw before anything is written.
			values.put(ACCESS_TOKEN, value.getAccessToken());
			values.put(REFRESH_TOKEN, value.getRefreshToken());
			// A null access token is stored as an empty string, which get later returns as an
			// empty token rather than null.
			if(value.getAccessToken()==null) values.put(ACCESS_TOKEN,"");
			// Without an expiration, an expirationTime entry already in the file stays there,
			// because the delegate only adds or replaces keys.
			if(value.getExpirationTimeMilliseconds()!=null) values.put(EXPIRATION_TIME,Long.toString(value.getExpirationTimeMilliseconds()));
			delegate.set( values.entrySet());
		}
		return this;
	}

	StoredCredentialsStore(PropertyStore delegate) {
		this.delegate = delegate;
	}

	/**
	 * Return the delegate
	 */
	public PropertyStore getStringStore() {
		return this.delegate;
	}
	
	@Override
	public boolean containsValue(StoredCredential value) throws IOException {
	  return values().contains(value);
	}

	@Override
	public DataStoreFactory getDataStoreFactory() {
		return delegate.getDataStoreFactory();
	}

	@Override
	public Set<String> keySet() throws IOException {
		return delegate.keySet();
	}

	@Override
	public boolean containsKey(String key) throws IOException {
		// True only for "user" and only when both token properties exist.
		return get(key) != null;
	}

	@Override
	public Collection<StoredCredential> values() throws IOException {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

	public boolean containsValue(String value) throws IOException {
		return delegate.containsValue(value);
	}

	public DataStore<String> set(String key, String value) throws IOException {
		return delegate.set(key,value);
	}

	@Override
	public boolean isEmpty() throws IOException {
		return delegate.isEmpty();
	}

	@Override
	public DataStore<StoredCredential> clear() throws IOException {
		// Empties the whole property file, including the id and instance_url entries written by
		// the credential listener.
		delegate.clear();
		return this;
	}

	@Override
	public DataStore<StoredCredential> delete(String key) throws IOException {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

	@Override
	public int size() throws IOException {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

	public String toString() {
	    return delegate.toString();
	}

	public String getId() {
		return this.delegate.getId();
	}

}
