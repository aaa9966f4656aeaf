/*
 * Shows a numeric condition picker: a drop-down of functions plus up to two text fields. It turns
 * the chosen function and the typed values into a selection string that is passed to showPopup.
 * The widget's span and column span set the starting type, and its index value sets the starting
 * function; createView sets both before building the spinner and the fields. A spinner pick goes
 * through onSingleSelectionChanged, which may switch type, reshape the inputs and submit at once.
 * Keyboard Done submits through onEditorAction, and each edit re-validates the focused field.
 * selectedType and selectedIndex together decide the function code, which decides how many inputs
 * show and which pattern their text must match.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.StringListAdapter;
import com.ralrerix.android.R;
import app.data.StyleUtils;
import toast.ToastMaker;

import com.ralrerix.android.ui.controller.StandAloneSelectorController;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 适用于数值选择器
 *	等于、小于、大于...
 */
public class ConditionSelectorView extends SelectorView implements TextView.OnEditorActionListener, View.OnFocusChangeListener, DropDownSpinner.OnSelectionChangeListener {
	// 检查实时输入是否正确输入 ？
	static boolean validateEditText(ConditionSelectorView instance, EditText input) {
		// Called from the anonymous TextWatcher in createView; a null input, meaning neither field
		// has focus, returns true and marks nothing.
		return instance.validateAndMark(input);
	}

	// 获取当前聚焦的输入框 focus
	static EditText getFocusedEditText(ConditionSelectorView instance) {
		// Returns whichever of the two fields holds focus, or null, so the TextWatcher checks only
		// the field being typed in.
		return instance.getFocusedInput();
	}

	// 十进制数字
	static String integerPattern = "((-?[1-9][0-9]*)|0)"; // string representation of an integer with no leading zeros or negative zero.
	/**
	 * Accepts an integer, or an integer followed by a dot and at least one digit, e.g. "-3.25" or
	 * "0.5", but not ".5", "5." or "05".
	 */
	static String decimalPattern = "((" + integerPattern + ")|(" + integerPattern + "\\.[0-9]+))";



    // 一位或者两位数字，小数点
    static String percentRangePattern = "(((0|([1-9][0-9]{0,1}))(\\.[0-9]+){0,1})|100)%?";

    /**
     * Accepts any non-negative number of any size, with an optional fraction and percent sign,
     * e.g. "250.5%"; formatInputForType uses it to find text whose percent sign can be stripped.
     */
    static String percentPattern = "((0|([1-9][0-9]*))(\\.[0-9]+)?)%?";


	static String listSeparator = ";";
	/**
	 * A list form joins one or more single values with the separator, e.g. "1;-2;30" for integers,
	 * with no empty items and no trailing separator.
	 */
	static String integerListPattern = integerPattern + "(" + listSeparator + integerPattern + ")*";
	static String decimalListPattern = decimalPattern + "(" + listSeparator + decimalPattern + ")*";
	static String percentListPattern = percentRangePattern + "(" + listSeparator + percentRangePattern + ")*";

	// when user selects Value Type, the selected option will have one of these indices.
	private static int[] valueTypeFunctionCodes = {6, 7, 8, 10, 9, 11, 17, 44, 22, 57, 54, 55};

	// when user selects Numeric Ranges/Percent Ranges Type, the selected option will be one of these indices.
	private static int[] rangeTypeFunctionCodes = {15, 16, 4, 18, 20, 1, 13, 14, 22, 24};

	// when user selects Value/Rank Type
	private static int[] rankTypeFunctionCodes = {7, 8, 5, 17, 19, 2, 3, 6, 21, 23};

	/**
	 * Function code for each of the four rank options while useRankTypes is set: positions 0 and 2
	 * give 1, and positions 1 and 3 give 2, so highest and lowest entries share a code and differ
	 * only in type.
	 */
	private static int[] typeIndexMap = {1, 2, 1, 2};

	// useRankTypes as hard coded variable
	static boolean useRankTypes = true;

	/**
	 * Child group from the layout; setupSpinner hides it while keeping its space.
	 */
	private View containerView;

	// 下拉列表
	private DropDownSpinner spinner;

	// 选中的适配器
	private StringListAdapter adapter;

	/**
	 * Position in the current option list; it indexes valueTypeFunctionCodes, typeIndexMap or the
	 * range or rank code arrays, depending on the widget span.
	 */
	private int selectedIndex;
	/**
	 * 1, 2 or 3: selects decimal, whole-number or percent validation, and is the first field of
	 * the submitted string.
	 */
	private int selectedType;
	/**
	 * Type before the latest spinner pick; formatInputForType compares it with selectedType to
	 * decide whether to convert the first field's text.
	 */
	private int previousType;

	/**
	 * Option labels built on first use and then reused.
	 */
	String[] valueOptions;
	String[] rankOptions;

	/**
	 * onSingleSelectionChanged ignores picks while this is false.
	 */
	private boolean selectionEnabled = true;

	// 聚焦状态
	private boolean firstConditionFocused = false;

	// 带两个值输入 condition
	private EditText firstEditText;
	private EditText secondEditText;

	/**
	 * Input count recorded at the end of updateInputVisibility, so the next call can tell whether
	 * the second field has just become needed.
	 */
	private int conditionCount = 1;

	public ConditionSelectorView(Context context, StandAloneSelectorController controller) {
		super(context, controller);
		conditionCount = getConditionNumber();
	}



	/**
	 * Start position used when the widget holds a negative function code.
	 */
	private static int defaultIndex = 3;

	// 判断是否是十进制数字;
	public static boolean isDecimalValue(String value) {
		return matchesPattern(value, Pattern.compile(decimalPattern));
	}

	// 判断是否是百分比数字
	public static boolean isPercentValue(String value) {
		return Pattern.compile(percentPattern).matcher(value).matches();
	}

	// 验证并标记 edittext；不对就打上标记
	private boolean validateAndMark(EditText input) {
		if (input != null) {
			EditText editText = input;
			String inputString = input.getText().toString();
			// Empty text fails every pattern except for codes 54 and 55, but the error icon is
			// shown only for non-empty text, so a cleared field is not flagged.
			boolean result = isValidValue(inputString);
			setErrorIndicator(editText, !result && !inputString.equals(""));
			return result;
		}
		return true;
	}

	// 关闭键盘
	private void hideKeyboardAndClearFocus() {
		// Requires the context to be an Activity.
		Window window = ((Activity) context).getWindow();
		if (null != window) {
			InputMethodManager imm = (InputMethodManager) ((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE);
			if (window.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(window.getCurrentFocus().getWindowToken(), 0);
			}
		}
		// Focus is cleared from both fields even when no window or focused view was found.
		firstEditText.clearFocus();
		secondEditText.clearFocus();
	}

	// 获取具体的 options
	private String[] getOptionsForType(int type) {
		String[] result;
		// Type 1 gives the twelve value functions. Types 2 and 3 give the rank list, or, with rank
		// types off, all but the last two inherited options, with "(%)" added for type 3. Any
		// other type gives null.
		if (type != 1) {
			if (type != 2 && type != 3) {
				result = null;
			} else {
				if (useRankTypes) {
					result = getFunctionOptionsForRankType();
				} else {
					result = new String[this.options.length - 2];

					// skip the last two values
					for (int i = 0; i < this.options.length - 2; i++) {
						result[i] = this.options[i];
						if (type == 3) {
							result[i] = result[i] + "(%)";
						}
					}
				}
			}
		} else {
			result = getFunctionOptionsForValueType();
		}
		return result;
	}

	/**
	 * Maps the stored function code to a spinner position for the current selectedType, so
	 * selectedType must be set first. Type 1 searches valueTypeFunctionCodes, e.g. code 44 gives
	 * 7, and an unknown code gives 0. With rank types on, types 2 and 3 ignore the code and use
	 * span minus one, e.g. span 3 gives 2, the first percent entry. With rank types off, range
	 * codes are searched before rank codes.
	 */
	private int getIndexForFunction(int functionCode) {
		int result;
		if (functionCode < 0) {
			result = defaultIndex;
		} else if (this.selectedType == 1) {
			result = 0;
			for (int i = 0; i < valueTypeFunctionCodes.length; i++) {
				if (functionCode == valueTypeFunctionCodes[i]) {
					result = i;
					break;
				}
			}
		} else if (this.selectedType != 2 && this.selectedType != 3) {
			result = 0;
		} else if (useRankTypes) {
			result = widget.getSpan() - 1;
		} else {
			int index = 0;
			int i;
			for (i = 0; i < rangeTypeFunctionCodes.length; i++) {
				if (functionCode == rangeTypeFunctionCodes[i]) {
					index = i;
					break;
				}
			}
			if (i == rangeTypeFunctionCodes.length) {
				for (int j = 0; j < rankTypeFunctionCodes.length; j++) {
					if (functionCode == rankTypeFunctionCodes[j]) {
						index = j;
						break;
					}
				}
			}
			result = index;
		}
		return result;
	}

	/**
	 * Rank positions 0 and 1 are the plain entries and yield type 2; positions 2 and 3 are the
	 * percent entries and yield type 3.
	 */
	private int getConditionTypeForIndex(int index) {
		int type = 3;
		if (index == 0 || index == 1) {
			type = 2;
		}
		return type;
	}

	/**
	 * True only for type 1 with code 54 or 55, which take no value; such functions show no inputs
	 * and submit an empty value.
	 */
	private boolean isNoValueFunction() {
		boolean result = false;
		if (this.selectedType == 1) {
			int enumValue = getFunctionEnumValue();
			if (enumValue == 54 /* < is Null > */ || enumValue == 55 /* < not NULL > */) {
				result = true;
			}
		}
		return result;
	}

	// 是否需要第二个输入值
	private boolean requiresSecondValue(int enumValue) {
		// Types 2 and 3 need two values for codes 3, 6, 13 and 14, and type 1 for codes 17, 19,
		// 20, 39 and 44; every other case needs one.
		if (this.selectedType != 1) {
			if ((this.selectedType == 2 || this.selectedType == 3) && (enumValue == 3 || enumValue == 6 || enumValue == 13 || enumValue == 14)) {
				return true;
			}
		} else if (enumValue == 17 || enumValue == 39 || enumValue == 44
				|| enumValue == 19 || enumValue == 20) {
			return true;
		}
		return false;
	}

	// 匹配正则
	private static boolean matchesPattern(String value, Pattern pattern) {
		// A null pattern counts as no match.
		if (pattern == null) {
			return false;
		}
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

	private boolean isIntegerValue(String value) {
		return matchesPattern(value, Pattern.compile(integerPattern));
	}

	private boolean isPercentRangeValue(String value) {
		return matchesPattern(value, Pattern.compile(percentRangePattern));
	}

	/**
	 * 根据当前选择器选择提交 选择的选项
	 * @param isRealTime 是否是实时
	 */
	private void submitSelection(boolean isRealTime) {
		String selection = "" + this.selectedType + ";";
		int enumValue = getFunctionEnumValue();
		selection += enumValue + ";";
		boolean shouldSubmit = true;
		if (isNoValueFunction()) {
			// A no-value function sends a lone separator as its value part.
			selection += "\u001e";
		} else {
			String firstValue = firstEditText.getText().toString();
			if (firstValue == null || firstValue.equals("")) {
				shouldSubmit = false;
			} else {
				// The first field may hold a list; each item is sent separately, with a percent
				// sign added in type 3 when missing.
				String[] options = firstValue.split(listSeparator);
				for (int i = 0; i < options.length; i++) {
					if (this.selectedType == 3 && options[i].contains("%") == false) {
						options[i] += "%";
					}
					selection += options[i] + "\u001e";
				}

				if (requiresSecondValue(enumValue)) {
					String secondValue = secondEditText.getText().toString();
					if (secondValue == null || secondValue.equals("")) {
						shouldSubmit = false;
					} else {
						if (this.selectedType == 3 && secondValue.contains("%") == false) {
							secondValue += "%";
						}
						selection += secondValue;
					}
				}
			}
		}
		// An explicit submit drops the keyboard and focus even when an empty field stops the
		// submission.
		if (!isRealTime) {
			hideKeyboardAndClearFocus();
		}

		// Nothing is sent while a required field is empty.
		if (shouldSubmit) {
			showPopup(this.selectorDef, selection, null);
		}
	}

	// 提交
	private boolean validateAndSubmit(boolean isRealTime) {
		// A real-time call first adapts the first field's text to a new type, so a value typed in
		// one mode is not rejected in the other.
		if (isRealTime) {
			formatInputForType();
		}

		// Zero, one or two fields are checked according to the function; with zero fields the
		// selection is always valid.
		int visibleInputs = getConditionNumber();
		boolean isValid = false;
		boolean valueOneValid = true;
		boolean valueTwoValid = true;
		boolean valueOneEmpty = false;
		boolean valueTwoEmpty = false;

		if (visibleInputs == 1) {
			valueOneValid = isValidValue(this.firstEditText.getText().toString());
			valueOneEmpty = this.firstEditText.getText().toString().equals("");
			isValid = valueOneValid;
		} else if (visibleInputs == 2) {
			valueOneValid = isValidValue(this.firstEditText.getText().toString());
			valueTwoValid = isValidValue(this.secondEditText.getText().toString());
			valueOneEmpty = this.firstEditText.getText().toString().equals("");
			valueTwoEmpty = this.secondEditText.getText().toString().equals("");
			isValid = valueOneValid && valueTwoValid;
		} else if (visibleInputs == 0) {
			isValid = true;
		}
		if (isValid) {
			// A valid submit forgets that the first field had focus, so updateInputVisibility
			// stops re-focusing it.
			firstConditionFocused = false;
			submitSelection(isRealTime);
		} else {
			hideKeyboardAndClearFocus();

			// The toast appears only when some field has non-empty invalid text; empty fields fail
			// silently.
			if ((!valueOneValid && !valueOneEmpty) || (!valueTwoValid && !valueTwoEmpty)) {
				ToastMaker toast = ToastMaker.makeText(context, R.string.value_not_valid, 0);
				toast.setGravity(Gravity.BOTTOM, 0, (int) getResources().getDimension(R.dimen.value_not_valid_offset));
				toast.show();
			}
		}
		// Only real-time checks refresh both error icons here; while typing, the TextWatcher
		// handles the focused field.
		if (isRealTime) {
			if (visibleInputs == 1) {
				setErrorIndicator(firstEditText, !valueOneValid && !valueOneEmpty);
			} else if (visibleInputs == 2) {
				setErrorIndicator(firstEditText, !valueOneValid && !valueOneEmpty);
				setErrorIndicator(secondEditText, !valueTwoValid && !valueTwoEmpty);
			}
		}

		return isValid;
	}

	// 设置选中的下拉列表
	private void setupSpinner() {
		spinner.setSelectorDef(this.selectorDef);
		spinner.showPopup();

		spinner.setSelectorViewerInfo(getSelectorViewerController());
		// The spinner holds a single selection: the current position.
		List<Integer> integerArrayList = Collections.singletonList(selectedIndex);
		spinner.setSelections(integerArrayList);


		spinner.setOnItemClickListener(this);
		String[] optionsForType = getOptionsForType(this.selectedType);
		if (optionsForType != null && optionsForType.length > this.selectedType) {
			this.spinner.setText(optionsForType[this.selectedIndex]);
		}
		StyleUtils.applyFontStyleCompact(controller, this.selectorDef.getElementParent(), this.spinner, 0);
		this.spinner.setSingleLine(true);
		this.spinner.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		spinner.setPadding((int) getResources().getDimension(R.dimen.view_selector_condition_spinner_padding), 0, 0, 0);
		this.spinner.setGravity(Gravity.CENTER_VERTICAL);
		spinner.setOptions(getOptionsForType(this.selectedType));
		if (this.selectorDef.getElementParent().isAttrSet("FillColor")) {
			// The fill colour is applied only when the attribute is set and positive.
			if (this.selectorDef.getElementParent().getLongAttr("FillColor") > 0) {
				int color = StyleUtils.getColorProperty(context, this.selectorDef.getElementParent(), "FillColor");
				spinner.setSpinnerTextBackgroundColor(color);
				// Keeps the fill's RGB bits, dropping its alpha byte, and ORs in the default
				// button colour to get the inner stroke.
				color = (color & 0xffffff) | getResources().getColor(R.color.button_default_color);
				spinner.setInnerStrokeColor(color);
			}
		}
		if (this.selectorDef.getElementParent().isAttrSet("color")) {
			int color = StyleUtils.getColorProperty(context, this.selectorDef.getElementParent(), "color");
			spinner.setSpinnerArrowColor(color);
		}
		// The child group stays hidden but still takes layout space.
		containerView.setVisibility(View.INVISIBLE);
	}

	// 根据类型格式化输入的数据
	private void formatInputForType() {
		// Span 0 is the value-function mode, where no conversion applies.
		int type = widget.getSpan();
		if (type == 0) {
			return;
		}
		if (useRankTypes) {
			// Converts only when the latest spinner pick changed the type: "45%" becomes "45" in
			// type 2, and "45" becomes "45%" in type 3. Text that matches neither pattern is left
			// as it is.
			if (this.selectedType != previousType) {
				String firstInput = this.firstEditText.getText().toString();
				String converted = null;
				if (this.selectedType == 2) {
					if (isPercentValue(firstInput)) {
						converted = firstInput.replace("%", "");
					}
				} else if (this.selectedType == 3) {
					if (isDecimalValue(firstInput)) {
						converted = new StringBuilder(firstInput).append("%").toString();
					}
				}
				if (!TextUtils.isEmpty(converted)) {
					this.firstEditText.setText(converted);
					// Keeps the caret at the end of the rewritten text.
					this.firstEditText.setSelection(converted.length());
				}
			}
		}
	}

	// 设置输入框后面的错误小图标
	private void setErrorIndicator(EditText input, boolean isError) {
		if (input == null) {
			return;
		}
		// Sets the right-hand drawable to the error icon or to none, and clears the other three.
		input.setCompoundDrawablesWithIntrinsicBounds(null, null, isError ? getResources().getDrawable(R.drawable.ic_input_error) : null, null);
	}

	// 更新输入框显示
	private void updateInputVisibility() {
		// Both fields start visible and are then hidden by function: a no-value function removes
		// the first (GONE, no space) and hides the second (INVISIBLE, keeps space); a one-value
		// function hides only the second.
		this.firstEditText.setVisibility(View.VISIBLE);
		this.secondEditText.setVisibility(View.VISIBLE);

		if (isNoValueFunction()) {
			this.firstEditText.setVisibility(View.GONE);
			this.secondEditText.setVisibility(View.INVISIBLE);
		} else {
			int enumValue = getFunctionEnumValue();
			if (!requiresSecondValue(enumValue)) {
				this.firstEditText.setInputType(InputType.TYPE_NULL);
				// The first field's keyboard action is Done for one value, which submits, and Next
				// for two, which moves to the second field.
				this.firstEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				this.firstEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				this.secondEditText.setVisibility(View.INVISIBLE);
			} else {
				// When the second field has just become needed, its old text and icon are cleared
				// so stale input does not carry over.
				if (this.conditionCount != 2) {

					this.secondEditText.setText(null);
					this.secondEditText.setCompoundDrawables(null, null, null, null);
				}
				this.firstEditText.setInputType(InputType.TYPE_NULL);
				this.firstEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				this.firstEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			// Restores focus to the first field if it had focus before the layout changed.
			if (this.firstConditionFocused) {
				this.firstEditText.requestFocus();
			}
		}
		this.conditionCount = getConditionNumber();
	}

	private EditText getFocusedInput() {
		if (this.firstEditText.isFocused()) {
			return this.firstEditText;
		}
		if (this.secondEditText.isFocused()) {
			return this.secondEditText;
		}
		return null;
	}

	// 获取需要输入的值的个数
	private int getConditionNumber() {
		int enumValue = getFunctionEnumValue();
		// 0 for null-check functions, 2 for two-value functions, and 1 otherwise.
		return isNoValueFunction() ? 0 : requiresSecondValue(enumValue) ? 2 : 1;
	}

	private int getFunctionEnumValue() {
		int enumValue;
		// Span 0 uses value codes, spans 1 and 3 use range codes, and spans 2 and 4 use rank
		// codes; with rank types on, spans 1 to 4 all use typeIndexMap. Any other span gives -2.
		int selectionMode = widget.getSpan();
		if (selectionMode != 0) {
			if (selectionMode != 1 && selectionMode != 3) {
				if (selectionMode == 2 || selectionMode == 4) {
					if (useRankTypes) {
						enumValue = typeIndexMap[this.selectedIndex];
					} else {
						enumValue = rankTypeFunctionCodes[this.selectedIndex];
					}
				} else {
					enumValue = -2;
				}
			} else {
				if (useRankTypes) {
					enumValue = typeIndexMap[this.selectedIndex];
				} else {
					enumValue = rangeTypeFunctionCodes[this.selectedIndex];
				}
			}
		} else {
			enumValue = valueTypeFunctionCodes[this.selectedIndex];
		}
		return enumValue;
	}

	// 为 ranktype 生成下拉选项
	private String[] getFunctionOptionsForRankType() {
		// Built once and cached; the order matches typeIndexMap and getConditionTypeForIndex.
		if (rankOptions == null || rankOptions.length < 1) {
			rankOptions = new String[4];
			rankOptions[0] = this.context.getString(R.string.highest);
			rankOptions[1] = this.context.getString(R.string.lowest);
			rankOptions[2] = this.context.getString(R.string.highest) + " %";
			rankOptions[3] = this.context.getString(R.string.lowest) + " %";
		}
		return rankOptions;
	}

	private String[] getFunctionOptionsForValueType() {
		if (valueOptions == null || valueOptions.length < 1) {
			// Labels follow the order of valueTypeFunctionCodes, so one spinner position picks
			// both the label and the code.
			valueOptions = new String[]{
					context.getString(R.string.equals),
					context.getString(R.string.doesnotequal),
					context.getString(R.string.islessthan),
					context.getString(R.string.islessthanorequalto),
					context.getString(R.string.isgreaterthan),
					context.getString(R.string.isgreaterthanorequalto),
					context.getString(R.string.between),
					context.getString(R.string.like),
					context.getString(R.string.in_list),
					context.getString(R.string.not_like),
					context.getString(R.string.is_null),
					context.getString(R.string.is_not_null)};
		}
		return valueOptions;
	}

	private int getFunctionType() {
		// A positive column span overrides the span-derived type; otherwise span 0 gives 1, spans
		// 1 and 2 give 2, spans 3 and 4 give 3, and others give 0.
		if (widget.getColSpan() > 0) {
			return widget.getColSpan();
		}
		int type = 0;
		int selectionMode = widget.getSpan();
		if (selectionMode != 0) {
			if (selectionMode == 1 || selectionMode == 2) {
				type = 2;
			} else if (selectionMode == 3 || selectionMode == 4) {
				type = 3;
			}
		} else {
			type = 1;
		}
		return type;
	}

	/**
	 * Picks the pattern from type and function. Type 1 takes decimals, decimal lists for codes 22
	 * and 57, and anything for 54 and 55. Type 2 takes integers, and type 3 takes percents from 0
	 * to 100. Codes 21 to 24 take ;-separated lists in types 2 and 3, and any other type rejects
	 * everything.
	 */
	boolean isValidValue(String value) {
		boolean result = false;
		int enumValue = getFunctionEnumValue();
		if (this.selectedType != 1) {
			if (this.selectedType != 2) {
				if (this.selectedType == 3) {
					if (enumValue == 22 || enumValue == 24 || enumValue == 21 || enumValue == 23) {
						result = Pattern.compile(percentListPattern).matcher(value).matches();
					} else {
						result = isPercentRangeValue(value);
					}
				}
			} else if (enumValue == 22 || enumValue == 24 || enumValue == 21 || enumValue == 23) {
				result = Pattern.compile(integerListPattern).matcher(value).matches();
			} else {
				result = isIntegerValue(value);
			}
		} else if (enumValue == 22 || enumValue == 57) {
			result = Pattern.compile(decimalListPattern).matcher(value).matches();
		} else if (enumValue == 54 /* is null */ || enumValue == 55 /* is not null */) {
			result = true;
		} else {
			result = Pattern.compile(decimalPattern).matcher(value).matches();
		}

		return result;
	}

	@Override
	public void onMultiSelectionChanged(List<Integer> positions) {
	}

	// 选项下拉列表被选中选择器
	@Override
	public void onSingleSelectionChanged(int selectedIndex) {
		// Re-selecting the current position does nothing.
		if (this.selectedIndex != selectedIndex && this.selectionEnabled) {
			this.selectedIndex = selectedIndex;
			// With rank types on, a rank pick may switch between whole-number and percent mode;
			// the old type is kept for formatInputForType.
			if (useRankTypes && widget.getSpan() != 0) {
				previousType = selectedType;
				selectedType = getConditionTypeForIndex(this.selectedIndex);
			}

			if (null == adapter) {
				// The adapter is fetched from the spinner on first use and then cached.
				adapter = spinner.getAdapter();
			}
			String[] optionsForType = getOptionsForType(this.selectedType);
			if (optionsForType != null && optionsForType.length > this.selectedType) {
				spinner.setText(optionsForType[this.selectedIndex]);
			}
			adapter.setViewType(this.selectedIndex);
			adapter.notifyDataSetChanged();

			// Inputs are reshaped before validating so the field count matches the new function.
			updateInputVisibility();

			validateAndSubmit(true);
		}
	}

	@Override
	public void onSelectionChanged() {
		invalidate();
	}

	@Override
	public void restoreState(HashMap<String, Object> state) {
		invalidate();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Next moves focus to the second field, with the caret at its end, only if the first field
		// has text; otherwise the keyboard closes. Either way the event is consumed.
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			String valueOne = this.firstEditText.getText().toString();
			if (valueOne != null && !valueOne.equals("")) {
				String getSecond = this.secondEditText.getText().toString();
				int length = getSecond.length();
				this.secondEditText.requestFocus();
				this.secondEditText.setSelection(length);
			} else {
				hideKeyboardAndClearFocus();
			}
			return true;
		} else if (actionId == EditorInfo.IME_ACTION_DONE) {
			// Done returns whether the input was valid and submitted.
			return validateAndSubmit(false);
		} else {
			return false;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		String tag = (String) v.getTag();
		if (tag != null) {
			// Only focus gain is recorded; the flag is cleared after a valid submit, not on focus
			// loss.
			if (tag.equals("condition_one") && hasFocus) {
				this.firstConditionFocused = hasFocus;
			}
		}
		return;
	}

	@Override
	protected View createView() {
		LinearLayout rootView = (LinearLayout) ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.layout_condition_selector, this, false);

		spinner = (DropDownSpinner) rootView.findViewById(R.id.spinner);

		// After each edit in either field, the focused field is re-validated and its error icon
		// updated; text set while neither field has focus is not marked.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence w, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence w, int start, int count, int before) {
			}

			@Override
			public void afterTextChanged(Editable w) {
				EditText inputSelector = getFocusedEditText(ConditionSelectorView.this);
				validateEditText(ConditionSelectorView.this, inputSelector);
			}
		};

		firstEditText = (EditText) rootView.findViewById(R.id.first_condition);
		firstEditText.setOnEditorActionListener(this);
		firstEditText.setOnFocusChangeListener(this);
		firstEditText.addTextChangedListener(watcher);

		secondEditText = (EditText) rootView.findViewById(R.id.second_condition);
		secondEditText.setOnEditorActionListener(this);
		// The second field gets no focus listener, so only the first field's focus is tracked.
		secondEditText.addTextChangedListener(watcher);

		containerView = rootView.findViewById(R.id.child_group);

		// Order matters: getIndexForFunction reads selectedType, and getConditionNumber reads
		// selectedIndex.
		selectedType = getFunctionType();
		previousType = selectedType;
		selectedIndex = getIndexForFunction(widget.getIndexValue());
		requiresSecondValue(selectedIndex);
		conditionCount = getConditionNumber();

		firstEditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		setupSpinner();
		updateInputVisibility();

		// initial Value
		int selectedFunctionCode = widget.getIndexValue();
		// Initial values come from the inherited ranges only for a stored function that takes
		// values; the first value gets a percent sign in type 3, and the second is used as it is.
		if (selectedFunctionCode >= 0 && !isNoValueFunction()) {
			BigDecimal[] ranges = getRangesForMetricSelector();
			if (ranges != null) {
				int numRanges = ranges.length;
				if (numRanges >= 1) {
					this.firstEditText.setText("" + ranges[0].toPlainString() + (selectedType == 3 ? "%" : ""));
				}
				if (numRanges >= 2) {
					this.secondEditText.setText("" + ranges[1].toPlainString());
				}
			}
		}
		return rootView;
	}
}
