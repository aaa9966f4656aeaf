/*
 * Holds a list of items for a search screen and turns each item into the text shown for it.
 * Subclasses supply getText, search and paging; the base versions return null, report
 * SEARCH_NOT_PERFORMED or do nothing. getDisplayText takes the text from getText. When the
 * selected type is 14, it parses that text as a date in the model's locale and formats it again,
 * so dates all appear in one form.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.content.Context;

import app.adapter.SearchAdapter;
import app.data.DateFormatter;
import app.data.LocaleConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * 
 * Data model for a searchable list of items
 * 
 */
public class BaseSearchModel<T>
{
	// selected type of the searched items
	private int selectedType = -1;
	// searched items
	private List<T> items = new ArrayList<T>();
	// locale
	private int locale = 1033;

	public int getLocale()
	{
	    return locale;
	}
	
	public T getItem(int postion)
	{
		T item = null;
		// A position past the end yields null instead of an exception.
		if (items == null || items.size() <= postion)
			return item;

		item = items.get(postion);
		return item;
	}

	public List<T> getItems()
	{
		return items;
	}
	
	/**
	 * The base version always returns null, so getDisplayText returns null for every item until a
	 * subclass overrides this.
	 */
	protected String getText(T item)
	{
		String text = null;
		return text;
	}
	
	public int getCount()
	{
		if (items == null)
		{
			return 0;
		}
		return items.size();
	}

	public boolean hasMore()
	{
		boolean more = false;
		return more;
	}
	
	public boolean isSearchable()
	{
	    return false;
	}
	
	public String getDisplayText(T item, Context context)
	{
		// Returns null when the item, the context or the text from getText is null.
		if (item == null || context == null)
			return null;

		String text = null;
		text = getText(item);
		if (text == null)
		    return null;

		String display = text;

		// if it's date type, need to do formatting
		// get date time format and standardize the format
		if (selectedType == 14) {
			// Loads the formats for this model's locale into the shared LocaleConfig before
			// reading them, so the formatter matches getLocale.
			LocaleConfig localeConfig = LocaleConfig.getInstance();
			localeConfig.loadFormats(getLocale(), context);
			DateFormatter formatter = localeConfig.getDateTimeFormats();

			// Long.MIN_VALUE marks text that could not be parsed as a date, and then the raw text
			// is shown unchanged.
			long parsed = formatter.parse(text, DateFormatter.DateInputType.INPUT_DATE);

			if (parsed != Long.MIN_VALUE)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(parsed);

				// Parsing and formatting again through a Calendar rewrites the date in the
				// INPUT_DATE form; a null result keeps the raw text.
				String normalized = formatter.format(calendar, DateFormatter.DateInputType.INPUT_DATE);
				
				if (normalized != null)
				{
				    display = normalized;
				}
			}
		}

		return display;
	}

	/**
	 * get more items
	 */
	public void onPageRequested(Activity activity, int postion)
	{
	}

	/**
	 * search the items for the given text
	 * 
	 * @param text
	 */
	public SearchAdapter.SearchMode search(Activity activity, String text)
	{
		// The base model never searches and always reports that no search ran.
		SearchAdapter.SearchMode type = SearchAdapter.SearchMode.SEARCH_NOT_PERFORMED;
		return type;
	}

	public void setSelectedType(int type)
	{
		selectedType = type;
	}

	public void setLocale(int locale)
	{
	    this.locale = locale;
	}
	
	public void setItems(Collection<? extends T> col)
	{
		// A null collection leaves the current items as they are. Otherwise the items are
		// replaced, not appended, and copied into the model's own list.
		if (col == null)
		{
			return;
		}
		if (items != null)
		{
			items.clear();
		}
		if (items == null)
		{
			items = new ArrayList<T>();
		}
		items.addAll(col);
	}
	
	/**
	 * check whether the items contain the given item
	 */
	public boolean containsItem(T item)
	{
		if (item == null)
		{
			return false;
		}

		// Matches by equals and skips null entries, so a null argument never matches.
		for (T t : items)
		{
			if (t != null && t.equals(item))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * basic listener
	 */
	public interface Listener<T>
	{
		public void onFinished();
		public void onItemSelected(T item, int selectType, boolean pathEnabled);
	}
	
}
