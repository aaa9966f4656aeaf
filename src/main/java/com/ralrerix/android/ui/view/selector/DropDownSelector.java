/*
 * Shows the selector as a DropDownSpinner with a list popup for single choice and a separate
 * multi-select popup, and receives its callbacks through OnSelectionChangeListener. The chosen
 * indices live in selections; a single choice is element 0, and getSingleSelection reports
 * getOptions().length when nothing is chosen. createView styles the spinner from the FillColor and
 * color attributes, loads the selections from the controller, attaches itself as listener and
 * keeps both popup windows. The callbacks update selections, the spinner text, refreshSelection
 * and the popup, and restoreState pushes restored selections into the spinner while notifyEnabled
 * is false.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import app.adapter.StringListAdapter;
import app.data.StyleUtils;
import app.report.CellData;
import com.google.common.primitives.Ints;

import com.ralrerix.android.ui.controller.StandAloneSelectorController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DropDownSelector extends SelectorView implements DropDownSpinner.OnSelectionChangeListener {

	/**
	 * False only while restoreState calls spinner.setSelections; onSingleSelectionChanged reads it
	 * when popups are disabled.
	 */
	private boolean notifyEnabled = true;
	private ListPopupWindow listPopUp;
	private PopupWindow multiSelectPopUp;
	DropDownSpinner spinner;
	protected StringListAdapter spinnerAdapter;
	/**
	 * Selected option indices; null until setCurrentSelections or setSingleSelection first runs.
	 */
	protected List<Integer> selections;

	public DropDownSelector(Context context, StandAloneSelectorController controller) {
		super(context, controller);
	}


	private Integer getSingleSelection()
	{
		// With no selections, the result is one past the last option: with 4 options it returns 4.
		return (selections != null && !selections.isEmpty()) ?
				selections.get(0) : getOptions().length;
	}

	private String getSpinnerShowText() {
		// Starts from the text key and is replaced only when options exist and something is
		// selected: one index shows that option's name, more show the count string.
		String showText = selectorDef != null ? selectorDef.getTextKey() : "";
		if (getOptions() != null && getOptions().length > 0 && !hasEmptySelection() && !hasNoSelection()) {
			if (selections.size() == 1) {
				showText = getOptions()[selections.get(0)];
			} else {
				showText = context.getString(R.string.selected_items_count, selections.size());
			}
		}
		return showText;
	}

	private boolean hasNoSelection()
	{
		return selections == null || selections.isEmpty();
	}

	private void setSingleSelection(Integer sel)
	{
		// The list is created on first use; only element 0 is replaced, so [2, 5] with sel 3
		// becomes [3, 5].
		if (selections == null) {
			selections = new ArrayList<Integer>();
		}
		if (selections.isEmpty()) {
			selections.add(sel);
		} else {
			selections.set(0, sel);
		}
	}

	private void setCurrentSelections(int[] ints)
	{
		// Ints.asList wraps the array as a list, and the overload below copies it into selections
		// with addAll.
		setCurrentSelections(Ints.asList(ints));
	}

	private void setCurrentSelections(List<Integer> ls)
	{
		if (selections == null) {
			selections = new ArrayList<Integer>();
		}
		// The same list instance is kept and refilled rather than replaced.
		selections.clear();
		selections.addAll(ls);
	}

	private void refreshOptions()
	{
		List<CellData> optionList = widget.getRows();
		if (null != optionList && !optionList.isEmpty()) {
			// A first row whose value is "-1" is removed from the list getRows returns before the
			// option names are reloaded from the controller.
			if (optionList.get(0).getValue().equals("-1")) {
				optionList.remove(0);
			}
		}
		options = controller.getItemNames();
		// The spinner only exists after createView, so earlier calls just refresh options.
		if (spinner != null) {
			spinner.setOptions(options);
		}
	}

	@Override
	public void onMultiSelectionChanged(List<Integer> ls) {
		if (hasEmptySelection()) {
			return;
		}
		// The multi-select popup is closed before the new selections are applied.
		if (multiSelectPopUp.isShowing()) {
			multiSelectPopUp.dismiss();
		}
		setCurrentSelections(ls);
		String showText;
		// One index shows that option's name; any other count, including zero, shows the count
		// string.
		if (ls.size() == 1) {
			showText = getOptions()[ls.get(0)];
		} else {
			showText = context.getString(R.string.selected_items_count, ls.size());
		}
		spinner.setText(showText);

		// fire selection change event
		refreshSelection();

		// The TreeSet sorts and de-duplicates the indices before the popup string is built.
		TreeSet<Integer> selectedIndices = new TreeSet<Integer>(ls);
		String showString = buildSelectionString(selectedIndices);
		showPopup(this.selectorDef, showString, spinner);
	}

	@Override
	public void onSingleSelectionChanged(int pos) {
		if (hasEmptySelection()) {
			return;
		}
		// With popups disabled, choosing the current index again, or any choice while
		// notifyEnabled is false, only closes the list popup and leaves the selection as it was.
		if (!this.popupsEnabled && ((getSingleSelection().intValue() == pos) || !this.notifyEnabled)) {
			if (listPopUp.isShowing()) {
				listPopUp.dismiss();
			}
			return;
		}
		setSingleSelection(pos);

		String showText = getSpinnerShowText();

		spinner.setText(showText);
		if (spinnerAdapter == null) {
			spinnerAdapter = spinner.getAdapter();
		}
		spinnerAdapter.notifyDataSetChanged();
		refreshSelection();
		// The popup here gets the raw index as text, unlike the multi-select path, which builds a
		// selection string.
		showPopup(selectorDef, "" + pos, spinner);
	}

	@Override
	public void onSelectionChanged() {
		super.onSelectionChanged();
		invalidate();
	}

	@Override
	public int[] getCurrentSelectionInfo() {
		boolean isTextWrapped = selectorDef.isTextWrapped() && getSingleSelection().intValue() == getAllIndex();
		int[] result = new int[] { getCurrentSelectionNumber(), isTextWrapped ? 1 : 0 };
		return result;
	}

	@Override
	public int getCurrentSelectionNumber() {
		// Requires selections to be non-null, which createView ensures.
		return selections.size();
	}

	public ListPopupWindow getListPopUpWindow() {
		return this.listPopUp;
	}

	public PopupWindow getMultiSelectPopUpWindow() {
		return this.multiSelectPopUp;
	}

	@Override
	protected int[] getMultipleSelectionIndex() {
		int[] indices = controller.getSelectedIndices();
		// When text is not visible, more than one controller index becomes an empty array: [1, 3]
		// gives [], while [2] stays [2].
		return !selectorDef.isTextVisible() && indices.length > 1 ? new int[0] : indices;
	}

	@Override
	public void restoreState(HashMap<String, Object> state) {
		super.restoreState(state);
		setCurrentSelections(getMultipleSelectionIndex());
		refreshOptions();
		// The adapter is fetched and reloaded only if it was never cached.
		if (spinnerAdapter == null) {
			spinnerAdapter = spinner.getAdapter();
			if (spinnerAdapter != null) {
				if (options != null && options.length > 0) {
					spinnerAdapter.setItems(options);
				}
				spinnerAdapter.notifyDataSetChanged();
			}
		}
		// Turning notification off stops the spinner's own callbacks from altering the selection
		// while restored values are pushed in.
		notifyEnabled = false;
		spinner.setSelections(selections);
		spinner.setText(getSpinnerShowText());
		notifyEnabled = true;
		invalidate();
	}

	@Override
	protected View createView()
	{
		spinner = new DropDownSpinner(context);
		setCurrentSelections(getMultipleSelectionIndex());
		int selectedColor = 0;
		int strokeColor;
		// FillColor is used only when it is set and greater than zero; otherwise both background
		// and stroke are cleared to 0.
		if (selectorDef.getElementParent().isAttrSet("FillColor")
				&& selectorDef.getElementParent().getLongAttr("FillColor") > 0) {
			selectedColor = StyleUtils.getColorProperty(context, selectorDef.getElementParent(), "FillColor");
			spinner.setSpinnerTextBackgroundColor(selectedColor);
			strokeColor = getResources().getColor(R.color.spinner_stroke_alpha);
			// The fill's low 24 RGB bits are ORed into the resource color, so the alpha byte comes
			// from the resource: 0x40000000 | (0xFF3366CC & 0xFFFFFF) gives 0x403366CC.
			strokeColor = strokeColor | (selectedColor & 0XFFFFFF);
			spinner.setInnerStrokeColor(strokeColor);
		} else {
			spinner.setSpinnerTextBackgroundColor(0);
			spinner.setInnerStrokeColor(0);
		}
		// Text and arrow share the color attribute; without it the spinner keeps its default
		// colors.
		if (selectorDef.getElementParent().isAttrSet("color")) {
			selectedColor = StyleUtils.getColorProperty(context, selectorDef.getElementParent(), "color");
			spinner.setTextColor(selectedColor);
			spinner.setSpinnerArrowColor(selectedColor);
		}
		spinner.setText(getSpinnerShowText());

		StyleUtils.applyFontStyleCompact(controller, selectorDef.getElementParent(), spinner, 0);
		spinner.setSingleLine(true);
		spinner.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		spinner.setPadding((int) getResources().getDimension(R.dimen.spinner_text_padding_left), 0, 0, 0);
		spinner.setGravity(Gravity.CENTER_VERTICAL);
		setStrikeout(spinner, true);
		spinner.setSelectorDef(selectorDef);
		spinner.showPopup();
		spinner.setSelectorViewerInfo(getSelectorViewerController());
		refreshOptions();
		spinnerAdapter = spinner.getAdapter();
		spinner.setOnItemClickListener(this);
		spinner.setSelections(selections);
		// Both popup windows are kept after the spinner is set up, because the callbacks call
		// isShowing and dismiss on them.
		listPopUp = spinner.getListPopupWindow();
		multiSelectPopUp = spinner.getMultiSelectPopupWindow();
		if (!hasDisplayValues()) {
			spinner.setText(getSpinnerShowText());
		}
		return spinner;
	}
}
