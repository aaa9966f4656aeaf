package com.ralrerix.android.ui.controller;

import android.text.TextUtils;

import app.report.ActionItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Data Model for drill menu
 * 
 */
public class DrillMenuModel
{
	private List<ActionItem> items;
	private boolean grouped;
	
	// drill items by drill type
	// drill up
	private List<ActionItem> upDrillItems = new ArrayList<ActionItem>();
	// drill down
	private List<ActionItem> downDrillItems = new ArrayList<ActionItem>();
	// drill template
	private List<ActionItem> templateDrillItems = new ArrayList<ActionItem>();
	// drill across
	private List<ActionItem> acrossDrillItems = new ArrayList<ActionItem>();
	// other drill types
	private List<ActionItem> otherDrillItems = new ArrayList<ActionItem>();
	// group
	private List<DrillGroup> drillGroups = new ArrayList<DrillGroup>();
	
	// count of drill items in respective groups
	private int upCount = 0;
	private int downCount = 0;
	private int templateCount = 0;
	private int acrossCount = 0;
	private int otherCount = 0;
	private int groupCount = 0;

	/**
	 * Builds a flat menu of up, down, template, across and other items, followed by one section
	 * per drill group. When items is null every count stays zero, so the model is empty and the
	 * lookups return their invalid-position defaults.
	 */
	public DrillMenuModel(List<ActionItem> items, boolean grouped)
	{
		this.grouped = grouped;
		if (items == null)
			return;

		// The caller's list is copied, so later changes to it do not shift positions in this
		// model.
		this.items = new ArrayList<ActionItem>(items);

		// regroup by drill type
		classify(this.items);
	}
	
	/**
	 * get the size of given {@link List}
	 * 
	 * @param list
	 * @return zero if {@code list} is {@code null}, otherwise return the size of {@code list}
	 */
	private static int sizeOf(List<?> list)
	{
		return (list == null) ? 0 : list.size();
	}

	/**
	 * classify given {@code drillItems} into different drill groups. and then
	 * calculate the number of different kinds of drill groups
	 */
	private void classify(List<ActionItem> drillItems)
	{
		// Each item goes into exactly one group, matched by name. Only the priority filter below
		// decides whether it also shows up as a flat item.
		for (int i = 0; drillItems != null && i < drillItems.size(); i++)
		{
			ActionItem drillItem = drillItems.get(i);
			if (drillItem == null)
				continue;

			String drillItemGroup = drillItem.getGroupName();
			DrillGroup drillGroup = null;
			for (DrillGroup group : drillGroups)
			{
				// Null and empty group names match one another, so items without a name all share
				// a single unnamed group.
				if (sameName(drillItemGroup, group.getName()))
				{
					drillGroup = group;
					break;
				}
			} // for: drillGroups

			if (drillGroup == null)
			{
				drillGroup = new DrillGroup(drillItemGroup);
				drillGroups.add(drillGroup);
			}
			drillGroup.addItem(drillItem);

			// Exclude Drill items below medium priority
			if (drillItem.getImportance() == ActionItem.DrillImportance.DssDrillImportanceHigh
					|| drillItem.getImportance() == ActionItem.DrillImportance.DssDrillImportanceMedium
					|| drillItem.isAlwaysShown())
			{
				switch (drillItem.getDrillType())
				{
				case DssDrillUp:
					upDrillItems.add(drillItem);
					break;
				case DssDrillDown:
					downDrillItems.add(drillItem);
					break;
				case DssDrillTemplate:
					templateDrillItems.add(drillItem);
					break;
				case DssDrillAcross:
				{
					// A drill-across item that has a group name is listed only inside that group,
					// unless it is always shown.
					if (drillItem.isAlwaysShown() || drillItem.getGroupName() == null || drillItem.getGroupName().length() == 0)
						acrossDrillItems.add(drillItem);
				}
		        	break;
				default:
					otherDrillItems.add(drillItem);
				}
			} // if
		} // for: drillItems

		// The counts are captured here and position arithmetic relies on them. The flat lists must
		// not change after this point, or getSectionType and getItem will disagree.
		upCount = sizeOf(upDrillItems);
		downCount = sizeOf(downDrillItems);
		templateCount = sizeOf(templateDrillItems);
		acrossCount = sizeOf(acrossDrillItems);
		otherCount = sizeOf(otherDrillItems);
		groupCount = sizeOf(drillGroups);

		sortItems(upDrillItems);
		sortItems(downDrillItems);
		sortItems(templateDrillItems);
		sortItems(acrossDrillItems);
		sortItems(otherDrillItems);
		// Groups are sorted last. This leaves their order, and each group's position after the
		// flat items, fixed.
		sortGroups(drillGroups);

	} // classify
	
	/**
	 * whether two group names are the same, treating null and empty names as equal
	 */
	private static boolean sameName(String s1, String s2)
	{
		return (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2))
				|| (TextUtils.equals(s1, s2));
	}

	/**
	 * get the total number of flat drill items
	 */
	private int getFlatCount()
	{
		return getItemCount();
	}

	/**
	 * sort groups by name and the items inside each group; the group without
	 * a name is kept last
	 * 
	 * @param drillGroups
	 */
	private void sortGroups(List<DrillGroup> drillGroups)
	{
		if (drillGroups == null || drillGroups.size() <= 0)
			return;

		DrillGroup general = null;

		// Only the first unnamed group is pulled out. That is enough because sameName keeps at
		// most one such group.
		for (int j = 0; j < drillGroups.size(); j++)
		{
			String groupName = drillGroups.get(j).getName();
			if (groupName == null || groupName.length() == 0)
			{
				general = drillGroups.get(j);
				drillGroups.remove(general);
				break;
			} // if
		} // for: drillGroups

		// Named groups are sorted by name, ignoring case. The unnamed group is removed before this
		// step and added back at the end, so it always comes last.
		if (drillGroups.size() > 1)
		{
			Collections.sort(drillGroups, new Comparator<DrillGroup>()
			{
				public int compare(DrillGroup lhs, DrillGroup rhs)
				{
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			}); // sort: drillGroups
		} // if

		// for every group, sort items in it
		for (int i = 0; i < drillGroups.size(); i++)
		{
			List<ActionItem> actionItems = drillGroups.get(i).getItems();
			sortItems(actionItems);
		} // for: drillGroups

		// for items not belonging to any group
		if (general != null && general.getCount() > 1)
		{
			List<ActionItem> actionItems = general.getItems();
			sortByDrillType(actionItems);
		} // if

		if (general != null)
			drillGroups.add(general);
	} // method: sortGroups

	/**
	 * sort drillItems by priority, then by name within the same priority
	 * 
	 * @param drillItems
	 */
	private void sortItems(List<ActionItem> drillItems)
	{
		if (drillItems == null || drillItems.size() <= 1)
			return;

		int length = drillItems.size();
		ActionItem[] items = new ActionItem[length];
		for (int i = 0; i < drillItems.size(); i++)
		{
			items[i] = drillItems.get(i);
		}

		// compare by importance
		Arrays.sort(items, 0, length, new Comparator<ActionItem>()
		{
			public int compare(ActionItem i1, ActionItem i2)
			{
				return i1.getImportance().getValue() - i2.getImportance().getValue();
			}
		});

		// This walks runs of equal importance. For example, importance values [1,1,2] give the
		// runs [0,2) and [2,3), and each run is then sorted by name.
		for (int j = 0; j < length - 1;)
		{
			int k = j + 1;
			for (; k < length; k++)
			{
				if (items[k].getImportance().getValue() != items[j].getImportance()
						.getValue())
					break;
			}

			// compare by name
			Arrays.sort(items, j, k, new Comparator<ActionItem>()
			{
				public int compare(ActionItem i1, ActionItem i2)
				{
					// Item names must not be null here, or the comparison will throw.
					return i1.getName().compareToIgnoreCase(i2.getName());
				}
			});
			j = k;
		}

		// set result
		for (int i = 0; i < drillItems.size(); i++)
		{
			drillItems.set(i, items[i]);
		}
	}

	/**
	 * sort drillItems by drill type, then by priority within the same drill
	 * type, then by name within the same drill type and priority.
	 * 
	 * @param drillItems
	 */
	private void sortByDrillType(List<ActionItem> drillItems)
	{
		if (drillItems == null || drillItems.size() <= 1)
			return;
		// The first pass groups by drill type value. The next two passes sort only within runs, so
		// the drill-type order is kept.
		Collections.sort(drillItems, new Comparator<ActionItem>()
		{
			public int compare(ActionItem i1, ActionItem i2)
			{
				return i1.getDrillType().getValue() - i2.getDrillType().getValue();
			}
		}); // sort: drillItems

		int length = drillItems.size();
		ActionItem[] items = new ActionItem[length];
		for (int i = 0; i < drillItems.size(); i++)
		{
			items[i] = drillItems.get(i);
		}

		// compare by importance
		for (int j = 0; j < length - 1;)
		{
			int k = j + 1;
			for (; k < length; k++)
			{
				if (items[j].getDrillType().getValue() != items[k]
						.getDrillType().getValue())
					break;
			}

			Arrays.sort(items, j, k, new Comparator<ActionItem>()
			{
				public int compare(ActionItem i1, ActionItem i2)
				{
					return i1.getImportance().getValue() - i2.getImportance().getValue();
				}
			});
			j = k;
		}

		// Runs here need both the same drill type and the same importance. This way the name sort
		// never crosses either boundary.
		for (int j = 0; j < length - 1;)
		{
			int k = j + 1;
			for (; k < length; k++)
			{
				if (items[j].getDrillType().getValue() != items[k]
						.getDrillType().getValue() || items[j].getImportance().getValue() != items[k].getImportance().getValue())
					break;
			}

			// compare by name
			Arrays.sort(items, j, k, new Comparator<ActionItem>()
			{
				public int compare(ActionItem i1, ActionItem i2)
				{
					return i1.getName().compareToIgnoreCase(i2.getName());
				}
			});
			j = k;
		} // for

		// set result
		for (int i = 0; i < drillItems.size(); i++)
		{
			drillItems.set(i, items[i]);
		}
	} // method: sortByDrillType

	/**
	 * get drill item name by given group position and index of items inside the
	 * group
	 * 
	 * @param groupPosition
	 * @param childPosition
	 * @return return empty string if the group or index is invalid, otherwise
	 *         return drill item name.
	 */
	public String getItemName(int groupPosition, int childPosition)
	{
		if (!isValidPosition(groupPosition, childPosition))
			return "";
		ActionItem item = getItem(groupPosition, childPosition);
		return (item != null) ? item.getName() : "";
	}

	/**
	 * get drill item style by given group position and index of items inside the
	 * group
	 * 
	 * @param groupPosition
	 * @param childPosition
	 * @return If the group or index is invalid, return DRILL_ITEM_STYLE_NONE.
	 *         If this is a drill group, return DRILL_ITEM_STYLE_HEADER.
	 *         Otherwise return DRILL_ITEM_STYLE_ITEM
	 */
	public int getItemStyle(int groupPosition, int childPosition)
	{
		if (!isValidPosition(groupPosition, childPosition))
			return DRILL_ITEM_STYLE_NONE;
		int style = DRILL_ITEM_STYLE_NONE;

		// Every flat section holds one item and uses the item style. Group sections use the header
		// style.
		switch (getSectionType(groupPosition))
		{
		case TYPE_DRILL_UP:
		case TYPE_DRILL_DOWN:
		case TYPE_DRILL_TEMPLATE:
		case TYPE_DRILL_ACROSS:
		case TYPE_DRILL_OTHER:
			style = DRILL_ITEM_STYLE_ITEM;
			break;

		case TYPE_DRILL_GROUP:
			style = DRILL_ITEM_STYLE_HEADER;
			break;

		default:
			break;
		}
		return style;
	}

	/**
	 * number of styles
	 */
	public int getStyleCount()
	{
		return DRILL_ITEM_STYLE_COUNT;
	}

	/**
	 * get the size of items in the group(given {@code groupPosition}),
	 * typically it is one, but drill group can have more than one items.
	 * 
	 * @param groupPosition
	 * @return return zero if the given section is a invalid section,
	 *         otherwise return the size of section, typically it is one, but
	 *         drill group can have more than one items.
	 */
	public int getChildCount(int groupPosition)
	{
		if (!isValidIndex(groupPosition))
			return 0;
		int count = 0;

		switch (getSectionType(groupPosition))
		{
		case TYPE_DRILL_UP:
		case TYPE_DRILL_DOWN:
		case TYPE_DRILL_TEMPLATE:
		case TYPE_DRILL_ACROSS:
		case TYPE_DRILL_OTHER:
			count = 1;
			break;

		case TYPE_DRILL_GROUP:
		{
			// Groups come after all flat items. For example, with 3 flat items, position 4 maps to
			// drillGroups index 1.
			int index = groupPosition - getFlatCount();
			// A group section reports its whole item count, while a flat section always reports 1.
			count = drillGroups.get(index).getCount();
		}
			break;

		default:
			break;
		}

		return count;
	}

	/**
	 * get drill item by given section and index of items inside the section.
	 * 
	 * @param groupPosition
	 * @param childPosition
	 * @return return null if the section or index is invalid, otherwise return
	 *         the result.
	 * @see #getChildCount(int)
	 */
	public ActionItem getItem(int groupPosition, int childPosition)
	{
		if (!isValidPosition(groupPosition, childPosition))
			return null;

		ActionItem item = null;
		switch (getSectionType(groupPosition))
		{
		case TYPE_DRILL_UP:
			// Each flat section holds one item. The section's offset within its own list is the
			// position minus the counts of the lists before it.
			item = upDrillItems.get(groupPosition);
			break;
		case TYPE_DRILL_DOWN:
			item = downDrillItems.get(groupPosition - upCount);
			break;
		case TYPE_DRILL_TEMPLATE:
			item = templateDrillItems.get(groupPosition - upCount
					- downCount);
			break;
		case TYPE_DRILL_ACROSS:
			item = acrossDrillItems.get(groupPosition - upCount - downCount
					- templateCount);
			break;
		case TYPE_DRILL_OTHER:
			item = otherDrillItems.get(groupPosition - upCount - downCount
					- templateCount - acrossCount);
			break;
		case TYPE_DRILL_GROUP:
			int index = groupPosition - getFlatCount();
			item = drillGroups.get(index).getItem(childPosition);
			break;
		default:
			break;
		}
		return item;
	} // method: getItem

	/**
	 * get the total number of flat drill menu items, including drill up, drill
	 * down, drill template, drill across and other drill items.
	 */
	public int getItemCount()
	{
		return upCount + downCount + templateCount + acrossCount + otherCount;
	}

	/**
	 * get total menu count(all flat drill items + drill groups)
	 */
	public int getTotalCount()
	{
		return getItemCount() + groupCount;
	}

	/**
	 * get the section name by given section.
	 * 
	 * @param groupPosition
	 * @return the drill group name if the section type is
	 *         TYPE_DRILL_GROUP(drill group), otherwise an empty string.
	 *         
	 * @see #TYPE_DRILL_UP
	 * @see #TYPE_DRILL_DOWN
	 * @see #TYPE_DRILL_TEMPLATE
	 * @see #TYPE_DRILL_ACROSS
	 * @see #TYPE_DRILL_OTHER
	 * @see #TYPE_DRILL_GROUP
	 */
	public String getGroupName(int groupPosition)
	{
		if (!isValidIndex(groupPosition))
			return "";
		String groupName = "";

		switch (getSectionType(groupPosition))
		{
		case TYPE_DRILL_GROUP:
		{
			int index = groupPosition - getFlatCount();
			groupName = drillGroups.get(index).getName();
		}
			break;
		default:
			break;
		}

		return groupName;
	}

	/**
	 * get the type of given section.
	 * 
	 * @param groupPosition
	 * @return legal types are listed below
	 * @see #TYPE_DRILL_UP
	 * @see #TYPE_DRILL_DOWN
	 * @see #TYPE_DRILL_TEMPLATE
	 * @see #TYPE_DRILL_ACROSS
	 * @see #TYPE_DRILL_OTHER
	 * @see #TYPE_DRILL_GROUP
	 */
	public int getSectionType(int groupPosition)
	{
		if (!isValidIndex(groupPosition))
			return TYPE_NULL;
		// Section order is up, down, template, across, other, then groups. The boundaries are the
		// running sums of the counts.
		if (groupPosition < upCount)
			return TYPE_DRILL_UP;
		if (groupPosition < upCount + downCount)
			return TYPE_DRILL_DOWN;
		if (groupPosition < upCount + downCount + templateCount)
			return TYPE_DRILL_TEMPLATE;
		if (groupPosition < upCount + downCount + templateCount + acrossCount)
			return TYPE_DRILL_ACROSS;
		if (groupPosition < upCount + downCount + templateCount + acrossCount
				+ otherCount)
			return TYPE_DRILL_OTHER;
		// This line is reached only for positions at or after getItemCount() and below
		// getTotalCount(), which the validity check guarantees.
		return TYPE_DRILL_GROUP;
	}

	/**
	 * get number of different types of group
	 */
	public int getSectionTypeCount()
	{
		return TYPE_COUNT;
	}

	/**
	 * whether the given section is a drill up, drill down or drill template
	 * item, or a drill group that contains at least one such item
	 * 
	 * @param groupPosition
	 */
	public boolean hasDrillChildren(int groupPosition)
	{
		// Up, down and template items report drill children, but across and other items do not. A
		// group reports them if any of its items is up, down or template, whatever its priority.
		if (!isValidIndex(groupPosition))
			return false;

		switch (getSectionType(groupPosition))
		{
		case TYPE_DRILL_UP:
		case TYPE_DRILL_DOWN:
		case TYPE_DRILL_TEMPLATE:
			return true;

		case TYPE_DRILL_ACROSS:
		case TYPE_DRILL_OTHER:
			return false;

		case TYPE_DRILL_GROUP:
			int index = groupPosition - getFlatCount();
			List<ActionItem> actionItems = drillGroups.get(index).getItems();
			if (actionItems != null)
			{
				for (int i = 0; i < actionItems.size(); i++)
				{
					ActionItem.DrillType type = actionItems.get(i).getDrillType();
					if (type == ActionItem.DrillType.DssDrillUp
							|| type == ActionItem.DrillType.DssDrillDown
							|| type == ActionItem.DrillType.DssDrillTemplate)
						return true;
				}
			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * whether this drill menu has valid drill items in it, including drill up,
	 * drill down and drill template.
	 */
	public boolean hasDrillItems()
	{
		// Across and other items are not counted here, and neither are group-only items.
		return (upCount + downCount + templateCount > 0);
	}

	/**
	 * whether the given position is valid. A position is valid if the section
	 * of it is a valid section and index of items under this section is valid
	 * 
	 * @param groupPosition
	 * @param childPosition
	 */
	public boolean isValidPosition(int groupPosition, int childPosition)
	{
		// A position is valid only when childPosition is within the child count. Flat sections
		// accept only child 0.
		return isValidIndex(groupPosition) && childPosition >= 0
				&& childPosition < getChildCount(groupPosition);
	}

	public boolean isValidIndex(int groupPosition)
	{
		return groupPosition >= 0 && groupPosition < getTotalCount();
	}

	/**
	 * drill type
	 * @see #getSectionType(int)
	 */
	public static final int TYPE_NULL = 0;
	public static final int TYPE_DRILL_UP = 1;
	public static final int TYPE_DRILL_DOWN = 2;
	public static final int TYPE_DRILL_TEMPLATE = 3;
	public static final int TYPE_DRILL_ACROSS = 4;
	public static final int TYPE_DRILL_OTHER = 5;
	public static final int TYPE_DRILL_GROUP = 6;

	private static final int TYPE_COUNT = 7;

	/**
	 * Drill item styles
	 * @see #getItemStyle(int, int)
	 */
	public static final int DRILL_ITEM_STYLE_NONE = 0;
	public static final int DRILL_ITEM_STYLE_HEADER = 1;
	public static final int DRILL_ITEM_STYLE_ITEM = 2;

	private static final int DRILL_ITEM_STYLE_COUNT = 3;
	
	/**
	 * A named bucket of items. Null items are never added, and a null name reads back as the empty
	 * string.
	 */
	private static class DrillGroup
	{
		String name;
		List<ActionItem> items = new ArrayList<ActionItem>();

		DrillGroup(String drillGroupName)
		{
			name = drillGroupName;
		}

		public void addItem(ActionItem item)
		{
			if (item == null)
				return;
			items.add(item);
		}

		public ActionItem getItem(int childPosition)
		{
			return items.get(childPosition);
		}

		public List<ActionItem> getItems()
		{
			return items;
		}

		public String getName()
		{
			return (name == null) ? "" : name;
		}

		public int getCount()
		{
			return items.size();
		}
	} // class: DrillGroup
}
