/*
 * Lazily creates one static instance holding a single shared, mutable String-to-String HashMap;
 * getInstance is synchronized, but the map has no locking.
 */
package app.config2;

import java.util.HashMap;

public class ValueCache {

	private HashMap<String, String> cache;
	private static ValueCache instance;

	public static synchronized ValueCache getInstance() {
		if (instance == null) {
			instance = new ValueCache();
		}
		return instance;
	}

	private ValueCache() {
		if (cache == null) {
			cache = new HashMap<String, String>();
		}
	}
	
	public HashMap<String, String> getCache(){
		return cache;
	}

}
