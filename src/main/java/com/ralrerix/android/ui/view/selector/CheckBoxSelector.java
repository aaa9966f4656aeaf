/*
 * Presents a selector's options as checkboxes, either as a horizontally scrolling row of lazily
 * rendered checkboxes when selectorDef.isTextMarked() is true, or as a ListView fed by an adapter
 * otherwise. createView builds three TreeSets (selected, temp and pending), seeds selectedIndices
 * through fillSelections, then builds one of the two layouts. Both click paths pass those sets and
 * the clicked index to updateSelection, then call refreshSelection and show a popup with the
 * string built from selectedIndices. Checked state is recomputed from selectedIndices whenever a
 * row is bound or rendered. onSelectionChanged and restoreState either adjust the existing layout
 * or rebuild it, depending on which kind of view is in place.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapter.StringListAdapter;
import app.data.StyleUtils;

import com.ralrerix.android.ui.controller.StandAloneSelectorController;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class CheckBoxSelector extends SelectorView {

	/**
	 * Selected, pending and temp sets are created together in createView and passed
	 * as a group to updateSelection; they are null before that call.
	 */
	private Set<Integer> selectedIndices;
	private Set<Integer> pendingIndices;
	private Set<Integer> tempIndices;
	/**
	 * Column count from computeRemainingWidth, passed to createCellLayoutParams for each checkbox;
	 * it is only computed in the marked-text path.
	 */
	private int columnCount;
	private CheckBoxAdapter listAdapter;
	/**
	 * Set to false while updateSelection and applySelectionState run in the row listener, so any
	 * onCheckedChanged that fires during that window returns without starting a nested update.
	 */
	private boolean clickEnabled = true;

	/**
	 * Adapter for the list path; it binds each option string into a single-line, end-ellipsized
	 * CheckBox.
	 */
	private class CheckBoxAdapter extends StringListAdapter {

		CheckBoxAdapter(Context context, int layoutId, String[] strings) {
			super(context, layoutId, strings);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a null convertView inflates checkbox_list_item; a recycled view is reused, and
			// its root must be a CheckBox for the cast below. The context must be an Activity for
			// the inflater cast.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				convertView = inflater.inflate(R.layout.checkbox_list_item, parent, false);
			}
			CheckBox checkBox = (CheckBox) convertView;
			AbsListView.LayoutParams layoutParams = createMeasuredParams(position);
			// A measured height is applied only when params exist and the height is positive;
			// otherwise the checkbox keeps its own height.
			if (layoutParams != null && layoutParams.height > 0) {
				checkBox.setHeight(layoutParams.height);
			}
			checkBox.setText(getItem(position));
			StyleUtils.applyFontStyleCompact(controller, selectorDef.getElementParent(), checkBox, 0);
			// The position is stored in the tag so that later code can read the row index back
			// from the view.
			checkBox.setTag(Integer.valueOf(position));
			checkBox.setSingleLine(true);
			checkBox.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			boolean checked;
			// When text is visible, the visibility-flag entry in selectedIndices checks every row;
			// otherwise only the row's own index counts.
			if (selectorDef.isTextVisible()) {
				checked = selectedIndices.contains(getVisibilityFlag()) || selectedIndices.contains(position);
			} else {
				checked = selectedIndices.contains(position);
			}
			checkBox.setChecked(checked);
			setStrikeout(checkBox, checked);
			return checkBox;
		}
	}

	/**
	 * Row layout for the marked-text path; LazyScrollOptionsView calls renderRange for a slice
	 * [start, end) of options, and each call appends new CheckBoxes to the given LinearLayout.
	 */
	private class CheckBoxRowLayout extends LazyScrollOptionsView {

		public CheckBoxRowLayout(Context context, String[] options) {
			super(context, options);
		}

		@Override
		protected void renderRange(int start, int end, LinearLayout layout) {
			final CheckBoxSelector owner = CheckBoxSelector.this;
			for (int i = start; i < end; i++) {
				final CheckBox checkBox = new CheckBox(getContext());
				checkBox.setText(options[i]);
				StyleUtils.applyFontStyleCompact(owner.controller, owner.selectorDef.getElementParent(), checkBox, 0);
				checkBox.setTag(Integer.valueOf(i));
				// Unlike the adapter, this checks the row if either its index or getAllIndex() is
				// in selectedIndices, whatever isTextVisible returns; strikeout uses the same
				// test.
				checkBox.setChecked(owner.selectedIndices.contains(owner.getAllIndex())
						|| owner.selectedIndices.contains(i));
				checkBox.setSingleLine();
				owner.setStrikeout(checkBox, owner.selectedIndices.contains(i) || owner.selectedIndices.contains(owner.getAllIndex()));
				LinearLayout.LayoutParams layoutParams = owner.createCellLayoutParams(i, owner.columnCount, 0);
				checkBox.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				checkBox.setLayoutParams(layoutParams);
				checkBox.setFocusable(true);
				checkBox.setClickable(true);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Reads back the option index stored by setTag above.
						int pos = (Integer) checkBox.getTag();
						// Checking a box whose index is already selected is ignored, so repeated
						// checks don't re-run updateSelection; unchecking always continues past
						// this test.
						if (owner.selectedIndices.contains(pos) && isChecked) {
							return;  // We don't want to update the UI if already checked
						}
						if (!clickEnabled) {
							return;
						}
						clickEnabled = false;
						owner.updateSelection(owner.selectedIndices, owner.tempIndices, owner.pendingIndices, pos);
						// applySelectionState pushes the temp and pending sets onto the checkboxes
						// in this layout; clickEnabled is still false here.
						owner.applySelectionState(layout, owner.tempIndices, owner.pendingIndices);
						clickEnabled = true;
						// refreshSelection and the popup run after the guard is cleared, using the
						// updated selectedIndices.
						owner.refreshSelection();
						String showString = owner.buildSelectionString(owner.selectedIndices);
						owner.showPopup(owner.selectorDef, showString, buttonView);
					}
				});
				layout.addView(checkBox);
			}
		}

		@Override
		public void setOptions(String[] options) {
			// selectedIndices is refilled before the new options reach the superclass, so any rows
			// rendered from them read the refreshed set.
			fillSelections(selectedIndices);
			super.setOptions(options);
		}
	}

	public CheckBoxSelector(Context context, StandAloneSelectorController controller) {
		super(context, controller);
	}

	/*
	 * Create custom content view
	 */
	@Override
	protected View createView() {
		// The sets must exist before fillSelections and before any row is bound or rendered,
		// because both dereference selectedIndices.
		selectedIndices = new TreeSet<Integer>();
		tempIndices = new TreeSet<Integer>();
		pendingIndices = new TreeSet<Integer>();
		fillSelections(selectedIndices);
		return createContentView();
	}

	private View createContentView()
	{
		ViewGroup layout;
		if (selectorDef.isTextMarked()) {
			// The element parent's height is converted to rounded, scaled pixels and passed with
			// the options and 4 to computeRemainingWidth to get the column count.
			int height = StyleUtils.dpToPxScaledRounded(selectorDef.getElementParent().getHeightValue(), this.controller);
			columnCount = computeRemainingWidth(height, getOptions(), 4);
			layout = new CheckBoxRowLayout(context, getOptions());
		} else {
			// create and adapter and fill with data
			ListView listView = new ListView(context);
			layout = listView;
			setupContentforListView(listView);
		}
		return layout;
	}

	private void setupContentforListView(final ListView listView) {
		// The adapter is built from getOptions() as they are at this call; restoreState reloads it
		// later.
		listAdapter = new CheckBoxAdapter(context, R.layout.checkbox_list_item, getOptions());
		listAdapter.setHost(selectorDef);

		// Add a listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {

				updateSelection(selectedIndices, tempIndices, pendingIndices, position);
				refreshSelection();
				String showString = buildSelectionString(selectedIndices);
				// notifyDataSetChanged rebinds the visible rows so their checked and strikeout
				// state follows the updated selectedIndices.
				listAdapter.notifyDataSetChanged();
				Log.i("CHECKBOX-VISIBLE-NUMBER", "" + listView.getChildCount());
				Log.i("CHECKBOX-VISIBLE-NUMBER-1", "" + listView.getChildAt(0).getTag());
				Log.i("CHECKBOX-VISIBLE-NUMBER-1", "" + listView.getChildAt(listView.getChildCount() - 1).getTag());
				showPopup(selectorDef, showString, view);
			}
		});
		listView.setAdapter(listAdapter);
	}

	@Override
	public void onSelectionChanged() {
		if (selectorDef.isTextMarked()) {
			// In marked mode with the scroll view in place, its first child is the LinearLayout
			// holding the checkboxes, which are restyled and re-sized in place; any other content
			// is rebuilt.
			if (contentView instanceof HorizontalScrollView) {
				LinearLayout layout = (LinearLayout) ((ViewGroup)contentView).getChildAt(0);
				for (int i = 0; i < layout.getChildCount(); i++) {
					CheckBox cb = (CheckBox) layout.getChildAt(i);
					StyleUtils.applyFontStyleCompact(controller, selectorDef.getElementParent(), cb, 0);
					cb.setLayoutParams(createCellLayoutParams(i, columnCount, 0));
				}
			} else {
				replaceContentView(createContentView());
			}
		} else {
			// In list mode, an existing ListView only needs a redraw; any other content, such as a
			// row layout, is replaced by a freshly built view.
			if (contentView instanceof ListView) {
				invalidate();
			} else {
				replaceContentView(createContentView());
			}
		}
		super.onSelectionChanged();
	}

	@Override
	public int[] getCurrentSelectionInfo() {
		// The second element is 1 only when text wrapping is on and the all index is selected.
		boolean isTextWrapped = selectorDef.isTextWrapped() && selectedIndices.contains(getAllIndex());
		int[] result = new int[] { getCurrentSelectionNumber(), isTextWrapped ? 1 : 0 };
		return result;
	}

	@Override
	public int getCurrentSelectionNumber() {
		// A null set counts as 0, and so does a set holding only getOptions().length. With 5
		// options, {5} gives 0 and {1, 3} gives 2.
		if (selectedIndices != null && !(selectedIndices.size() == 1 && selectedIndices.contains(getOptions().length))) {
			return selectedIndices.size();
		} else {
			return 0;
		}
	}

	@Override
	public void restoreState(HashMap<String, Object> state) {
		// The mode is read before super.restoreState, so the branch follows the mode the current
		// contentView was built for; the marked branch casts contentView to CheckBoxRowLayout.
		boolean marked = selectorDef.isTextMarked();
		super.restoreState(state);
		if (marked) {
			int height = StyleUtils.dpToPxScaledRounded(selectorDef.getElementParent().getHeightValue(), this.controller);
			columnCount = computeRemainingWidth(height, getOptions(), 4);
			CheckBoxRowLayout layout = (CheckBoxRowLayout)contentView;
			// The overridden setOptions refills selectedIndices before passing the options on.
			layout.setOptions(getOptions());
			invalidate();
			return;
		}
		listAdapter.clear();
	    String[] options = this.options;
	    // Null or empty options leave the cleared adapter empty; notifyDataSetChanged runs either
	    // way.
	    if (options != null && options.length > 0) {
		    listAdapter.setItems(options);
	    }
	    listAdapter.notifyDataSetChanged();
		fillSelections(selectedIndices);
	}
}
