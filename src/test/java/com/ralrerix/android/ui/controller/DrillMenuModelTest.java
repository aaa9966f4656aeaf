/*
 * Builds a DrillMenuModel from four action items parsed from JSON. It checks how many show flat
 * and how many entries there are in all, once items are grouped by their "grp" name.
 */
package com.ralrerix.android.ui.controller;

import static org.junit.Assert.assertEquals;

import app.report.ActionItem;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrillMenuModelTest {

	private static ActionItem item(String json) throws Exception {
		// Each item is filled only by fromJson, so the JSON keys here are the only state it has.
		ActionItem item = new ActionItem();
		item.fromJson(new JSONObject(json));
		return item;
	}

	@Test
	public void groupsItemsByNameAndListsOnlyImportantOrAlwaysShownOnes() throws Exception {
		// The items differ in type, in "im", in group "Region" and in the "as" flag. Only the
		// second constructor argument, true, is shared by all.
		DrillMenuModel model = new DrillMenuModel(Arrays.asList(
				item("{n:'Up',t:1,im:1}"),
				item("{n:'Low down',t:2,im:3}"),
				item("{n:'Across grouped',t:3,im:1,grp:'Region'}"),
				item("{n:'Across shown',t:3,im:3,grp:'Region',as:true}")), true);

		// Flat items: the high up item and the always-shown across item; the low item and the
		// grouped across item stay out of the flat list.
		assertEquals(2, model.getItemCount());
		// Groups: the unnamed one and "Region".
		assertEquals(4, model.getTotalCount());
	}
}
