/*
 * Holds the header cells of one row, built either from a JSON "items" array by fromJson or as a
 * fixed-size empty array that alignCells then fills from another row.
 */
package app.report;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Row implements Serializable
{	
	private HeaderCell[] cells;
	
	private void readItems(JSONObject json)
	{
		if(json == null)
			return;
		
		JSONArray items = json.optJSONArray("items");
		if(items != null)
		{
			cells = new HeaderCell[items.length()];
			for(int i=0; i<cells.length; i++)
			{
				cells[i] = HeaderCell.fromJson(items.optJSONObject(i));
			}
		}
	}
	
	Row(int size)
	{
		cells = new HeaderCell[size];
	}
	
	Row()
	{
	}
	
	static Row fromJson(JSONObject json)
	{
		Row ret = new Row();
		ret.readItems(json);
		return ret;
	}
	
	public HeaderCell getCell(int index)
	{
		return cells[index];
	}
	
	/**
	 * Copies temp's cells in from the right end: each cell takes the first slot of its column span
	 * and its later slots become null; e.g. a length-4 row given A (span 1) and B (span 2) ends as
	 * [unchanged, A, B, null].
	 */
	void alignCells(Row temp)
	{
		if(getCellCount() < temp.getCellCount())
			return;
		
		HeaderCell[] array = temp.cells;
		int index=cells.length-1;
		for(int k=array.length-1; k>=0; k--)
		{
			HeaderCell cell = array[k];
			for(int i=cell.getColumnSpan()-1; i>0; i--)
			{
				// 因合并单元格而原本空出的，置位为null
				cells[index] = null;
				index--;
			}
			cells[index] = cell;
			index--;
		}
	}

	public int getCellCount()
	{
		return cells.length;
	}
}
