/*
 * Holds an ordered list of ElementController children and passes container-wide operations on to
 * each of them: reload, refresh with parameters, layout, moves and enabled-state updates for link
 * targets. addChild links each element back to this container through setGridInfo. computeBounds
 * recomputes the extents and content size from the visible children, and sortChildren orders them
 * by z-order.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.MstrApplication;

import app.logging.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main container of a set of {@link ElementController} objects.
 */
public class LayoutContainer 
{
	protected ArrayList<ElementController> children; // Elements
	public float contentWidth;
	public float contentHeight;
	
	/**
	 * Extents of the visible children from the last computeBounds. The minimums start at
	 * Float.MAX_VALUE and the maximums at 0, so the first visible child sets them.
	 */
	public float minX;
	public float minY;
	public float maxX;
	public float maxY;
	protected int level;
	
	public LayoutContainer(int level)
	{
		this.contentWidth = 0;
		this.contentHeight = 0;
		this.minX = Float.MAX_VALUE;
		this.minY = Float.MAX_VALUE;
		this.maxX = 0;
		this.maxY= 0;
		this.level = level;
		children = new ArrayList<ElementController>();
	}
	
	public void addChild(ElementController element)
	{
		children.add(element);
		element.setGridInfo(this);
	}
	
	public void updateChildren()
	{
		for(ElementController element : getChildren())
		{
			element.reload();
		}
	}
	
	/**
	 * Returns null rather than throwing for an index outside the list.
	 */
	public ElementController getChild(int position)
	{
		if (children != null && position >= 0 
				&& position < children.size()) return children.get(position);
		else
			return null;
	}
	public ArrayList<ElementController> getChildren()
	{
		return children;
	}
	public int getLevel()
	{
		return level;
	}
	
	public void applyParams(HashMap<String,Object> params)
	{
		for(ElementController element : getChildren())
		{
			element.refresh(params);
		}
	}
	
	/**
	 * With clearCache set, every child gets updateEnabledState(true, false). Otherwise
	 * non-external children get (false, true) at once, and external ones are checked in one batch
	 * against the transport's link-target cache.
	 */
	public void cacheLinkTargets(boolean clearCache)
	{
		if(!clearCache)
		{
			ArrayList<ElementController> elements = getChildren();
			ArrayList<ElementController> external = new ArrayList<ElementController>(elements.size());
			for(ElementController element : elements)
			{
				if(element.isExternalLink())
				{
					external.add(element);
				}
				else
				{
					element.updateEnabledState(false, true);
				}
			}
			
			if(external.size()>0){
				MstrApplication application = MstrApplication.getInstance();
				JSONArray array = new JSONArray();
				for(ElementController element : external)
				{
					// Params go under items in the same order as the external list, and the answer
					// array is read back by that same index.
					array.put(element.buildRequestParams());
				}
				JSONObject cacheRequest = new JSONObject();
				try {
					cacheRequest.put("items",array);
				} catch (JSONException e) {
					AppLog.ignore(e);
				}
				String expected = cacheRequest.toString();
				String cacheResult = application.getHttpTransport().checkLinkTargetsCache(expected, true);		
				// A null or empty cache answer leaves the external elements untouched.
				if(cacheResult != null && cacheResult.length() > 0)
				{
					try {
						array = new JSONArray(cacheResult);
						for(int i=0; i<array.length(); i++)
						{
							// Entries that are missing or not booleans pass false.
							boolean enabled = array.optBoolean(i,false);
							external.get(i).updateEnabledState(false, enabled);
						}
					} catch (JSONException e) {
						AppLog.ignore(e);
					}
				}
			}
		}
		else
		{		
			for(ElementController element : getChildren())
			{
				element.updateEnabledState(true, false);
			}
		}
	}
	
	public void collapseAll()
	{
		for(ElementController element : getChildren())
		{
			element.onShow();
		}
	}
	
	/**
	 * Recomputes the bounds of the visible children; a width or height
	 * of -1 counts as 2.
	 */
	public void computeBounds()
	{
		minX = Float.MAX_VALUE;
		minY = Float.MAX_VALUE;
		maxX = 0;
		maxY = 0;
		for(ElementController element : getChildren())
		{
			// onHide runs on every child, hidden or not, before its size and isHidden are read.
			element.onHide();
			float elementWidth = element.getWidth();
			float elementHeight = element.getHeight();
			// A dimension of -1 counts as 2, so a child at x 10 with width -1 extends maxX to at
			// least 12.
			elementWidth = (elementWidth == -1 ) ? 2 : elementWidth;
			elementHeight = (elementHeight == -1 ) ? 2 : elementHeight;
			if(!element.isHidden())
			{
				minX = Math.min(minX, element.getX());
				minY = Math.min(minY, element.getY());
				maxX = Math.max(maxX, elementWidth + element.getX());
				maxY = Math.max(maxY, elementHeight + element.getY());
			}
		}
		// The +1 makes the span inclusive; with no visible child, minX stays at Float.MAX_VALUE
		// and the size comes out negative.
		this.contentWidth = (maxX - minX)+ 1;
		this.contentHeight = (maxY - minY) + 1;
	}
	
	public void finishLayout()
	{
		for(ElementController element : getChildren())
		{
			element.refreshLayout();
		}
	}
	
	public void translateAll(float xIntercept, float yIntercept)
	{
		for(ElementController element : getChildren())
		{
			element.onMove(xIntercept, yIntercept);
		}
	}
	
	public void sortChildren()
	{	
		Collections.sort(this.children, new PositionComparator());
	}
	
	private class PositionComparator implements Comparator<ElementController>
	{
		@Override
		public int compare(ElementController left, ElementController right)
		{
			// Gives ascending z-order: z 5 against z 2 yields 3, so the z 2 child sorts first.
			// Collections.sort is stable, so equal z-orders keep their insertion order.
			return left.getZOrder() - right.getZOrder();
		}
	}
}
