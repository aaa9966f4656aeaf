/*
 * Holds one report page read from JSON. fromJson builds an empty page and readFields fills in its
 * rows, column widths and flags, after which the getters only read that state. Rows come from
 * Row.fromJson and widths from PixelSize.parseArray, and the column-count getters combine the
 * width array with the first row's cell count.
 */
package app.report;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Page implements Serializable
{	
	private Row[] items;
	private PixelSize[] cws;
	private boolean show;
	private boolean merge;
	private boolean lock;
	private boolean hasMetrics;
	private boolean lastMetricUnit;
	
	private void readFields(JSONObject json)
	{
		if(json == null)
			return;
		
		// Rows are set only when an "items" array is present; a missing entry still goes to
		// Row.fromJson, which then yields a row with no cells.
		JSONArray items = json.optJSONArray("items");
		if(items != null)
		{
			this.items = new Row[items.length()];
			for(int i=0; i<this.items.length; i++)
			{
				this.items[i] = Row.fromJson(items.optJSONObject(i));
			}
		}
		
		cws = PixelSize.parseArray(json.optJSONArray("cws"));
		// Unlike the other flags, show defaults to true when the key is absent.
		show = json.optBoolean("show", true);
		merge = json.optBoolean("merge");
		lock = json.optBoolean("lock");
		hasMetrics = json.optBoolean("hasMetrics");
		if(json.has("lastMetricUnit"))
			lastMetricUnit = json.optBoolean("lastMetricUnit");
		else
			lastMetricUnit = false;
	}
	
	static Page fromJson(JSONObject json)
	{
		Page ret = new Page();
		ret.readFields(json);
		return ret;
	}

	public boolean isLastMetricUnit()
	{
		return lastMetricUnit;
	}

	public boolean isShow()
	{
		return show;
	}
	
	public int getRowCount()
	{
		return items.length;
	}
	
	/**
	 * 取指定列的宽度
	 * @param column 列索引
	 * @return 单位是像素
	 */
	public int getColumnWidth(int column)
	{
		if(cws == null || column >= cws.length)
			return 0;
		
		// Widths are rounded up, so a width of 12.2 pixels is reported as 13.
		return (int)Math.ceil(cws[column].getPixels());
	}
	
	/**
	 * 取合并后的列数
	 */
	public int getColumnCount()
	{
		return cws == null ? 0 : cws.length;
	}

	public Row getRow(int index)
	{
		if(index < items.length)
			return items[index];
		else
			return null;
	}

	/**
	 * 获取合并后，此页的最大列数：首行单元格数与列宽数取较大者
	 */
	public int getMaxColumnCount(boolean merge)
	{
		int ret = items.length > 0 ? items[0].getCellCount() : 0;
		return Math.max(ret, cws != null ? cws.length : 0);
	}

	public boolean hasMetrics()
	{
		return hasMetrics;
	}

	public boolean isLock()
	{
		return lock;
	}

	public boolean isMerge()
	{
		return merge;
	}
}
