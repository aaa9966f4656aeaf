/*
 * Backs a searchable list of CellData from one of two sources. One is a local list given through
 * setResults and filtered in memory. The other, used when that list is empty, is a BlockCache that
 * loads results block by block for a key from a KeyProvider. search records the query and then
 * stops, runs a geo search for a single-quoted query when geo is enabled, or runs a text search.
 * getCount and getItem read the filtered local list when local items exist, and the pager's blocks
 * otherwise. Pager loads report to the callback set through setResultListener.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;

import app.adapter.SearchAdapter;
import app.logging.AppLog;
import app.report.CellData;

import com.ralrerix.android.MstrApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemSearchModel extends BaseSearchModel<CellData>
{
    // copy of the raw search results
    private JSONArray rawResults = null;
    // whether the model has more data to show
    private boolean hasMoreResults = false;
    private boolean loadable = true;
    // whether a search has been performed on the list
    private boolean searching = false;
    // whether data in the list is paging loaded
    private boolean pagingEnabled = true;
    /**
     * Passed to every pager refresh and block request; null until setResultListener is called.
     */
    private BlockCache.LoadCallback resultListener;
    // whether display is filtered
    private boolean filtered = false;
    // the array to keep the results
    private List<CellData> allItems = new ArrayList<CellData>();
    /**
     * Null until the first setResults call; after that it holds the items of allItems that match
     * the last local search.
     */
    private List<CellData> filteredItems = null;
    
    // current query
    private String query = "";
    // text shown to user
    private String displayQuery = "";
    
    private BlockCache resultPager;
    public BlockCache getResultPager()
    {
        return resultPager;
    }
    
    private BlockCache.KeyProvider textSearcher;
    public BlockCache.KeyProvider getTextSearcher()
    {
        return textSearcher;
    }
    
    public String getDisplayQuery()
    {
        return displayQuery;
    }

    public String getQuery()
    {
        return query;
    }
    public JSONArray getRawResults()
    {
        return rawResults;
    }

    /**
     * True when setResults supplied at least one item in allItems. This switches the model between
     * in-memory filtering and pager-backed search. allItems is only filled by setResults, which
     * also creates filteredItems, so true here means filteredItems is non-null.
     */
    private boolean hasFilteredItems()
    {
        if (allItems == null)
        {
            return false;
        }
        if (allItems.size() > 0)
        {
            return true;
        }
        return false;
    }
    
    public boolean isLoadable()
    {
        return loadable;
    }

    /**
     * Whether searches only re-filter the locally supplied items.
     */
    public boolean isLocalSearch()
    {
        return hasFilteredItems();
    }
    
    public boolean isFiltered()
    {
        return filtered;
    }

    @Override
    protected String getText(CellData item)
    {
        String text = null;
        if (item != null)
        {
            text = item.getName();
        }
        return text;
    }
    
    /**
     * Strips the quotes only when geo is enabled and the text starts and ends with a single quote.
     * For example, 'a/b' (length 5) gives substring(1, 4) = a/b. A lone quote is shorter than 2
     * and gives null.
     */
    private String unquoteGeo(String geoQuery)
    {
        String folderPath = null;
        if (geoQuery != null 
                && isGeoEnabled()
                && geoQuery.length() >= 2 
                && geoQuery.charAt(0) == '\''
                && geoQuery.charAt(geoQuery.length() - 1) == '\'')
        {
            folderPath = geoQuery.substring(1, geoQuery.length() - 1);
        }
        return folderPath;
    }
    
    private boolean geoEnabled = false;
    public boolean isGeoEnabled()
    {
        return geoEnabled;
    }
    
    public void setFiltered(boolean filtered)
    {
        this.filtered = filtered;
    }
    
    public void setResultPager(BlockCache helper)
    {
        this.resultPager = helper;
    }
    
    public void setResultListener(BlockCache.LoadCallback listener)
    {
        this.resultListener = listener;
    }
    
    public void setTextSearcher(BlockCache.KeyProvider ts)
    {
        this.textSearcher = ts;
    }
    
    public void setGeoEnabled(boolean geoEnabled)
    {
        this.geoEnabled = geoEnabled;
    }
    
    private BlockCache.KeyProvider geoSearcher;
    public void setGeoSearcher(BlockCache.KeyProvider gs)
    {
        this.geoSearcher = gs;
    }
    
    public void setLoadable(boolean loadable)
    {
        this.loadable = loadable;
    }
    
    public void setHasMoreResults(boolean hasMore)
    {
        this.hasMoreResults = hasMore;
    }
    
    public void setDisplayQuery(String displayQuery)
    {
        this.displayQuery = displayQuery;
    }
    
    public void setQuery(String query)
    {
        this.query = query;
    }
    
    public void setSearching(boolean searching)
    {
        this.searching = searching;
    }
    
    public void setResults(List<CellData> items, JSONArray results)
    {
        // keep raw data that is used in search result display
        rawResults = null;
        if (results != null)
        {                           
            try
            {
                // Copies the array by serialising it and parsing it again, so rawResults is
                // separate from the caller's array. If the copy fails, the exception is ignored
                // and rawResults stays null.
                rawResults = new JSONArray(results.toString());
            }
            catch (JSONException e)
            {
                AppLog.ignore(e);
            }
        }

        allItems.clear();
        allItems.addAll(items);

        // filteredItems is refilled on every call, so counts and lookups follow the new items.
        if (filteredItems == null)
        {
            filteredItems = new ArrayList<CellData>();
        }
        // Resets the filtered view to every new item, so any earlier local filter is dropped.
        filteredItems.clear();
        filteredItems.addAll(allItems);
    }
    
    public int getCount()
    {
        // Keeps to the same source as getItem: the filtered local list if local items exist, else
        // the pager's total size, or zero with no pager.
        if (hasFilteredItems())
        {
            return filteredItems.size();
        }
        
        return resultPager != null ? resultPager.getTotalSize() : 0;
    }

    public boolean hasMore()
    {
        return hasMoreResults;
    }

    public boolean isSearchable()
    {
        return searching;
    }
    
    private int getPageSize()
    {
        // Falls back to 25 when there is no pager or it reports zero blocks, so the divisions in
        // getItem and onPageRequested never divide by zero.
        int blockSize = resultPager != null ? resultPager.getBlockCount() : 25;
        if (blockSize == 0)
        {
            blockSize = 25;
        }
        return blockSize;
    }

    public void onPageRequested(Activity activity, int cursorPosition)
    {
        // Maps a position to its block, so cursor 60 with page size 25 asks for block 2. A pager
        // must already be set, and the activity's application must be a MstrApplication for the
        // cast.
        int targetBlockPosition = cursorPosition / getPageSize();
        getResultPager().requestMoreBlock((MstrApplication)activity.getApplication(), targetBlockPosition, false, resultListener);
    }

    public SearchAdapter.SearchMode search(Activity activity, String text)
    {
        setQuery(text);
        setDisplayQuery(text);

        // Empty text while more results remain turns searching off and runs no search, so
        // isSearchable then returns false.
        if (text.equals("") && hasMore())
        {
            setSearching(false);
            return SearchAdapter.SearchMode.SEARCH_NOT_PERFORMED;
        }
        else
        {
            setSearching(true);

            // folderPath is non-null only for a quoted query with geo enabled. The geo search then
            // gets the text without its quotes.
            String folderPath = unquoteGeo(text);
            if (isGeoEnabled() && folderPath != null)
            {
                searchGeo(activity, folderPath);
                return SearchAdapter.SearchMode.SEARCH_GEO;
            }
            else
            {
                searchText(activity, text);
                return SearchAdapter.SearchMode.SEARCH_TEXT;
            }
        }
    }

    public CellData getItem(int position)
    {
        CellData item = null;
        if (pagingEnabled)
        {
            if (hasFilteredItems())
            {
                // Local items take priority over the pager, matching getCount.
                return filteredItems.get(position);
            }
            
            if (resultPager == null)
            {
                return item;
            }
            
            int pageSize = getPageSize();
            // Splits the position into a block index and an offset: with page size 25, position 60
            // is offset 10 in block 2. A block not yet loaded (null), or one shorter than the
            // offset, gives null until onPageRequested fetches it.
            List<CellData> block = resultPager.getBlock(position / pageSize);
            
            if (block != null && position % pageSize < block.size())
            {
                return block.get(position % pageSize);
            }

            return null;
        }
        
        if (getItems() == null || getItems().size() <= position)
        {
            return item;
        }
        
        return getItems().get(position);
    }

    private void searchGeo(Activity activity, String folderPath)
    {
        if (getResultPager() == null)
        {
            // Creates a pager if none exists, before the searcher check, so the pager is created
            // even when no request is sent.
            setResultPager(new BlockCache(25, 20));
        }

        if (geoSearcher == null)
        {
            return;    
        }

        // Sets the unquoted path on the provider's key, makes that the pager's current key, and
        // refreshes so results load for the new path.
        BlockCache.CacheKey key = geoSearcher.getKey();
        key.folderPath = folderPath;
        getResultPager().setCurrentKey(key);
        getResultPager().refresh((MstrApplication)activity.getApplication(), resultListener);
    }

    private List<CellData> filterItems(String query)
    {
        // Case-insensitive substring match on item names. A null or empty query returns allItems
        // itself, which the caller then copies into filteredItems.
        if (query != null && !query.isEmpty())
        {
            List<CellData> displayedItems = new ArrayList<CellData>();
            for (CellData t : allItems)
            {
                if (t.getName().toLowerCase().contains(query.toLowerCase()))
                {
                    displayedItems.add(t);
                }
            }
            return displayedItems;
        }
        return allItems;
    }
    
	private void searchText(Activity activity, String text)
    {
        // With local items, filtering happens in memory and the pager is never touched.
        if (hasFilteredItems())
        {
            filteredItems.clear();
            filteredItems.addAll(filterItems(text));
        }
        else
        {
            if (getResultPager() == null)
            {
                setResultPager(new BlockCache(25, 20));
            }

            if (textSearcher == null)
            {
                return;    
            }
            
            BlockCache.CacheKey key = textSearcher.getKey();
            // The search text goes into the key's folderPath field, the same field the geo search
            // fills with its path.
            key.folderPath = text;
            getResultPager().setCurrentKey(key);
            getResultPager().refresh((MstrApplication)activity.getApplication(), resultListener);         
        }
    }   
}
