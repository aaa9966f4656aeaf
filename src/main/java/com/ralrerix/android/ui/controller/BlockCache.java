/*
 * Fetches a paged list of cells from the server for the current CacheKey and keeps them in a map
 * from block index to cell list, bounded by maxCachedBlocks. Callers set the key and then call
 * loadInitialBlocks, refresh or requestMoreBlock. Each of these goes through requestBlocks, whose
 * asynchronous callback hands the JSON to handleResponse. handleResponse drops answers for a key
 * that is no longer current, records the total size and last response, and passes the built cells
 * to cacheBlock. Raw responses are also stored per key so that refresh can rebuild from them
 * without a network call.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.network.ResponseCallback;

import app.config2.Project;
import app.logging.AppLog;
import app.report.CellData;
import app.report.PromptFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads items from the server in blocks and keeps a limited number of
 * blocks in memory, dropping the block farthest from the one being added.
 */
public class BlockCache 
{
	/**
	 * Receives the outcome of a load; onError gets either the server's message and code, or an
	 * exception message with status 0.
	 */
	public interface LoadCallback 
	{
		void onLoaded(BlockCache l_cache);
		void onError(String message, int status);
	}
	/**
	 * Identifies one list query; it keys the stored responses and is the check that discards
	 * answers for a query that is no longer current.
	 */
	public static class CacheKey implements Serializable 
	{
		public String objectId;
		public String sourceId;
		public String parentId;
		public String path;
		public String folderPath;
		public String viewKey;
		public String title;
		public String subtitle;
		public String templateId;
		public boolean expanded;
		public String label;
		public String filter;
		public boolean sorted;
		public CacheKey() {
			expanded = false;
			sorted = false;
		}
		public CacheKey(CacheKey key) {
			this();
			objectId = (key.objectId != null)? new String(key.objectId): null;
			sourceId = (key.sourceId != null)? new String(key.sourceId): null;
			parentId = (key.parentId != null)? new String(key.parentId): null;
			path = (key.path != null)? new String(key.path): null;
			folderPath = (key.folderPath != null)? new String(key.folderPath): null;
			viewKey = (key.viewKey != null)? new String(key.viewKey): null;
			templateId = (key.templateId != null)? new String(key.templateId): null;
			expanded = key.expanded;
			filter = (key.filter != null)? new String(key.filter): null;
		}
		@Override
		public boolean equals(Object o) 
		{
			if (!(o instanceof CacheKey)) {
				return false;
			}
			CacheKey l_key = (CacheKey) o;
			if (!TextUtils.equals(objectId, l_key.objectId)) {
				return false;
			}
			if (!TextUtils.equals(sourceId, l_key.sourceId)) {
				return false;
			}
			if (!TextUtils.equals(parentId, l_key.parentId)) {
				return false;
			}
			if (!TextUtils.equals(path, l_key.path)) {
				return false;
			}
			if (!TextUtils.equals(folderPath, l_key.folderPath)) {
				return false;
			}
			if (!TextUtils.equals(viewKey, l_key.viewKey)) {
				return false;
			}
			if (!TextUtils.equals(templateId, l_key.templateId)) {
				return false;
			}
			if (expanded != l_key.expanded) {
				return false;
			}
			if (!TextUtils.equals(title, l_key.title)) {
				return false;
			}
			if (!TextUtils.equals(subtitle, l_key.subtitle)) {
				return false;
			}
			if (!TextUtils.equals(label, l_key.label)) {
				return false;
			}
			if (!TextUtils.equals(filter, l_key.filter)) {
				return false;
			}
			return true;
		}
		@Override
		public int hashCode() 
		{
			// Hashes only part of what equals compares, so keys that differ only in title,
			// subtitle or label share a hash but stay unequal; sorted takes part in neither.
			return Objects.hashCode(objectId, sourceId, parentId, path, viewKey, folderPath,templateId, expanded, filter);
		}
	}
	public interface KeyProvider 
	{
		CacheKey getKey();
	}
	
	/**
	 * Item count from the last accepted response; 0 means unknown, which makes loadInitialBlocks
	 * probe with one ordinary block first.
	 */
	private int totalSize = 0;
	/**
	 * Items per block; each response replaces it with its own blockCount, or with 25 when the
	 * response gives none.
	 */
	private int blockCount = 0;
	private int maxCachedBlocks = 0;
	/**
	 * Block indexes requested through requestMoreBlock and not yet answered, used to refuse
	 * duplicates and to cap requests in flight.
	 */
	private List<Integer> pendingBlocks;
	private String lastResponse;
	private CacheKey currentKey;
	/**
	 * Cached blocks keyed by zero-based block index.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, List<CellData>> blocks;
	/**
	 * First raw response received for each key, replayed by refresh.
	 */
	private Map<CacheKey, String> responses;
	
	public BlockCache(int blockCount, int maxCache) {
		totalSize = 0;
		this.blockCount = 0;
		maxCachedBlocks = 0;
		// At most three requestMoreBlock calls may be in flight unless a caller allows more.
		maxPending = 3;
		pendingBlocks = new ArrayList<Integer>();
		currentKey = new CacheKey();
		blocks = new HashMap<Integer, List<CellData>>();
		responses = new HashMap<CacheKey, String>();

		this.blockCount = blockCount;
		maxCachedBlocks = maxCache;
	}
	
	/**
	 * Asks the server for `blocks` items starting at the 1-based position blockIndex * blocks + 1,
	 * so block 2 of 25 starts at item 51. The key is captured here, so a later setCurrentKey
	 * cannot change which query the answer belongs to.
	 */
	private void requestBlocks(final MstrApplication application, final int blockIndex, int blocks, final LoadCallback callback) 
	{
		try {
			final CacheKey key = currentKey;
			// Uses the config item named by the key's filter when both exist, otherwise the server
			// state.
			Project filter = (key.filter != null && application.getConfigObject() != null)
					? application.getConfigObject().findItem(key.filter)
					: application.getServerState();
			ServerRequests.browseElements(
					application,
					filter,
					key,
					blockIndex * blocks + 1,
					blocks,
					new ResponseCallback() {
						@Override
						public void onProgress(int p) {
						}
	
						@Override
						public void returnResponse(String response, boolean success) {
							// Cleared before parsing so that a failed or malformed answer still
							// frees the slot for a retry.
							pendingBlocks.remove(Integer.valueOf(blockIndex));
							try {
								if (success) {
									handleResponse(key, response, callback);
								}
								else {
									// A failed call is read as JSON with message and code; if that
									// parse throws, the catch reports the exception message with
									// status 0.
									JSONObject error = new JSONObject(response);
									callback.onError(error.optString("message"), error.optInt("code"));
								}
							} catch (Exception e) {
								callback.onError(e.getMessage(), 0);
							}
						}	
					}
			);
		} catch (ServiceException e) {
			AppLog.ignore(e);
			pendingBlocks.remove(Integer.valueOf(blockIndex));
			callback.onError(e.getMessage(), 0);
		}
	}
	private void handleResponse(final CacheKey key, String response, LoadCallback callback)
	{
		try {
			JSONObject l_responseJson = new JSONObject(response);
			// The server's block size overrides the constructor value, and 0 or a missing field
			// falls back to 25.
			blockCount = l_responseJson.optInt("blockCount");
			if (blockCount == 0) {
				blockCount = 25;
			}
			// Derives the block from the 1-based first item: blockBegin 51 with blockCount 25
			// gives (51 - 1) / 25 = 2. The field bb takes precedence when present.
			int blockIndex = (l_responseJson.optInt("blockBegin") - 1)/ blockCount;
			if (l_responseJson.has("bb")) {
				blockIndex = (l_responseJson.optInt("bb") - 1)/ blockCount;
			}
			List<CellData> items = new ArrayList<CellData>();
			JSONObject item;
			synchronized (BlockCache.this) 
			{
				// An answer for a key that is no longer current returns here without calling
				// either callback.
				if (!key.equals(currentKey)) {
					return;
				}
				// Only the first response per key is kept, so later pages do not replace the one
				// refresh replays.
				if (responses.get(key) == null) {
					responses.put(key, response);
				}
				setLastResponse(response);
				if (l_responseJson.has("sz")) {
					setTotalSize(l_responseJson.optInt("sz"));
				}
				else {
					setTotalSize(l_responseJson.optInt("totalSize"));
				}
				JSONArray itemArray = l_responseJson.optJSONArray("items");
				if (l_responseJson.has("es")) {
					itemArray = l_responseJson.optJSONArray("es");
				}
				if (itemArray != null) {
					for (int l_i = 0; l_i < itemArray.length(); l_i++) {
						item = itemArray.optJSONObject(l_i);
	
						// Items the factory cannot turn into a cell are skipped, so a block may
						// hold fewer entries than the array.
						CellData cell = PromptFactory.getInstance().createItem(item);
						if (cell != null) {
							items.add(cell);
						}
					}
					// With no item array nothing is cached, though onLoaded still fires below.
					cacheBlock(blockIndex, items);
				}
			}
			callback.onLoaded(this);
		} catch (Exception e) {
			callback.onError(e.getMessage(), 0);
		}
	}
	
	/**
	 * When the cache is full, evicts the block whose index is farthest from the incoming one.
	 * Holding 0, 3 and 5 with room for three, adding 4 evicts 0 (distance 4); on ties, the first
	 * key met in the map's order goes.
	 */
	private synchronized void cacheBlock(int blockIndex, List<CellData> items) 
	{
		if (blocks.size() >= maxCachedBlocks) {
			int distance = -1;
			Integer farthest = null;
			for (Object key: blocks.keySet().toArray()) {
				if (key instanceof Integer) {
					int diff = (Integer) key - blockIndex;
					if (diff < 0) {
						diff *= -1;
					}
					if (diff > distance) {
						distance = diff;
						farthest = (Integer) key;
					}
				}
			}
			blocks.remove(farthest);
		}
		blocks.put(blockIndex, items);
	}
	
	private void setLastResponse(String response) {
		lastResponse = response;
	}
	
	private void setTotalSize(int l_size) {
		totalSize = l_size;
	}
	
	public void clearResponses() 
	{
		if (responses != null) {
			responses.clear();
		}
	}

	/**
	 * When the total is known, fetches everything as one block 0. Otherwise it first fetches one
	 * ordinary block to learn the total, then repeats the request with the total as the block
	 * size.
	 */
	public void loadInitialBlocks(final MstrApplication application, final LoadCallback callback) 
	{
		if (totalSize > 0) {
			requestBlocks(application, 0, totalSize, callback);
		}
		else {
			requestBlocks(application, 0, blockCount, new LoadCallback() 
			{
				@Override
				public void onLoaded(BlockCache l_cache) {
					requestBlocks(application, 0, totalSize, callback);
				}
				@Override
				public void onError(String message, int status) {
					callback.onError(message, status);
				}
			});
		}
	}

	/**
	 * Re-requests block 0 without clearing cached blocks or pending indexes.
	 */
	public void refreshBlocks(final MstrApplication application, LoadCallback callback)
	{
		requestBlocks(application, 0, blockCount, callback);
	}
	
	public int getBlockCount() {
		return blockCount;
	}
	
	public List<CellData> getBlock(int blockIndex) {
		return blocks.get(blockIndex);
	}
	
	public String getLastResponse() {
		return lastResponse;
	}
	
	public int getTotalSize() {
		return totalSize;
	}
	
	/**
	 * Ignores a block already in flight; allowMultiRequest lifts the maxPending cap but not this
	 * duplicate check.
	 */
	public synchronized void requestMoreBlock(final MstrApplication application, final int blockIndex, boolean allowMultiRequest, final LoadCallback callback) 
	{
		if (pendingBlocks.contains(blockIndex)) {
			return;
		}
		if (allowMultiRequest || pendingBlocks.size() < maxPending) {
			pendingBlocks.add(blockIndex);
			requestBlocks(application, blockIndex, blockCount, callback);
		}
	}
	private int maxPending;

	/**
	 * With a stored response for the current key, replays it through handleResponse with no
	 * network call, rebuilding the block that response described. Otherwise it discards pending
	 * indexes, blocks and the total, and fetches block 0 again.
	 */
	public void refresh(final MstrApplication application, final LoadCallback callback)
	{
		String response = responses.get(currentKey);
		if (response != null) {
			handleResponse(currentKey, response, callback);
			return;
		}
		pendingBlocks.clear();
		blocks.clear();
		totalSize = 0;
		requestBlocks(application, 0, blockCount, callback);
	}
	/**
	 * A null key is ignored, so currentKey is never null.
	 */
	public void setCurrentKey(CacheKey key)
	{
		if (key == null) {
			return;
		}
		this.currentKey = key;
	}
}
