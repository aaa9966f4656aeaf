/*
 * Extends DrillNode parsing with a height read from "ht", which getCellCount returns.
 */
package app.report;

import org.json.JSONObject;

import app.core.ModelCellInfo;

public class HeightedItem extends DrillNode implements ModelCellInfo {

	/**
	 * Item height
	 */
	private int height;

	
	@Override
	public int getCellCount() {
		return height;
	}


	@Override
	void parseJson(JSONObject json) {
		super.parseJson(json);
		height = json.optInt("ht");
	}

}
