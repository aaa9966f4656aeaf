/*
 * Lazily creates one static instance that hands out a single shared, mutable String-to-String
 * HashMap; only getInstance is synchronized, not the map.
 */
package app.config2;

import java.util.HashMap;

public class LocalizationCache {

	private HashMap<String, String> cache;
	private static LocalizationCache instance;

	public static synchronized LocalizationCache getInstance() {
		if (instance == null) {
			instance = new LocalizationCache();
		}
		return instance;
	}

	private LocalizationCache() {
		if (cache == null) {
			cache = new HashMap<String, String>();
		}
	}
	
	public HashMap<String, String> getCache(){
		return cache;
	}
}
