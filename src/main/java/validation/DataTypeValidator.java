/*
 * Checks text against the category that a data type id maps to in a static table. Integer and
 * decimal ids need only digits, minus and locale separators laid out as a well-formed number, and
 * ids 14 to 16 must parse fully as a locale date or date-time. The separators are static, so a
 * refresh from the app locale in any validate call affects every instance. Blank input passes, and
 * failures leave a message in errorMessage.
 */
package validation;

import com.ralrerix.android.R;

import app.data.DateFormats;
import app.data.StyleUtils;

import android.util.Log;
import android.util.SparseIntArray;

import com.ralrerix.android.MstrApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataTypeValidator extends ChainedValidator {
	private int dataType;
	private static final SparseIntArray typeMap = new SparseIntArray();
	private static char decimalSeparator;
	private static char groupingSeparator;

	static {
		DecimalFormat numberFormat = new DecimalFormat();
		DecimalFormatSymbols dfs = numberFormat.getDecimalFormatSymbols();
		decimalSeparator = dfs.getDecimalSeparator();
		groupingSeparator = dfs.getGroupingSeparator();
		Log.d("DataTypeValidator",  "decimalSeparator, thousandSeparator " + decimalSeparator
				+ " " + groupingSeparator);

		// Maps data type ids to value categories: 1 integer, 2 and 5 decimal, 6 date
		for (int i = 1; i <= 2; i++) {
			typeMap.put(i, 1);
		}
		for (int i = 3; i <= 7; i++) {
			typeMap.put(i, 2);
		}
		for (int i = 8; i <= 10; i++) {
			typeMap.put(i, 3);
		}
		for (int i = 11; i <= 13; i++) {
			typeMap.put(i, 4);
		}
		for (int i = 14; i <= 16; i++) {
			typeMap.put(i, 6);
		}
		for (int i = 21; i <= 22; i++) {
			typeMap.put(i, 2);
		}

		// Ids missing from this table read back as 0 from SparseIntArray, so they match no
		// category and pass unchecked.
		typeMap.put(-1, -1);
		typeMap.put(23, 3);
		typeMap.put(24, 4);
		typeMap.put(25, 3);
		typeMap.put(30, 5);
	}

	public DataTypeValidator(int dataType) {
		super(MstrApplication.getInstance().getApplicationContext());
		this.dataType = dataType;
		NumberFormat.getInstance();
	}

	public DataTypeValidator(TextFieldValidator next, int dataType) {
		super(next, MstrApplication.getInstance().getApplicationContext());
		this.dataType = dataType;
	}

	private boolean isDateType() {
		return typeMap.get(dataType) == 6;
	}

	private boolean isIntegerType() {
		return typeMap.get(dataType) == 1;
	}

	private boolean isDecimalType() {
		return typeMap.get(dataType) == 2 || typeMap.get(dataType) == 5;
	}

	@Override
	public boolean validate(String input) {

		if (input != null && input.trim().length() != 0) {
			if(context != null) {
				// refresh the separators from the app locale
				Locale locale = StyleUtils.getAppLocale();
				decimalSeparator = (new DecimalFormatSymbols(locale)).getDecimalSeparator();
				groupingSeparator = (new DecimalFormatSymbols(locale)).getGroupingSeparator();
			}
			if (isIntegerType() || isDecimalType()) {
				// A character-set test comes first: a decimal type allows digits, '-', and the
				// decimal and grouping separators, while an integer type drops the decimal
				// separator, so with '.' as decimal "1.5" fails as an integer before any layout
				// check.
				String regexString = "[0-9-" + (isDecimalType() ? decimalSeparator : "") + groupingSeparator + "]*";
				if (!input.matches(regexString)){
					errorMessage = String.format(context.getString(R.string.invalid_value_format),
							(isDecimalType()? context.getString(R.string.decimal_type_name) : context.getString(R.string.integer_type_name)));
					return false;
				}
				// The grouped layout needs one to three leading digits, then groups of exactly
				// three: with ',' grouping and '.' decimal, "-1,234.5" matches but "12,34" does
				// not.
				String groupingRegString = "^(\\-)?[0-9]{1,3}(\\" + groupingSeparator + "[0-9]{3})*(\\" + decimalSeparator + "[0-9]+)?$";
				// The plain layout requires at least one final digit, so ".5" and "-12.5" match
				// but "5." fails.
				String normalRegString = "^(\\-)?[0-9]*(\\" + decimalSeparator + ")?[0-9]+$";
				// "1234" stays valid, but once any grouping separator appears every group must be
				// complete.
				String realRegString = (!input.contains(new String(new char[]{groupingSeparator})))? normalRegString : groupingRegString;
				if (!input.matches(realRegString)) {
					errorMessage = context.getString(R.string.invalid_number_format);
					return false;
				}
			}
			if (isDateType()) {
				return isValidDate(input);
			}
		}
		return true;
	}

	/**
	 * Null or empty text fails with no message set, and ids other than 14 to 16 get no pattern and
	 * are accepted.
	 */
	public boolean isValidDate(String dateString) {
		if (dateString == null || dateString.length() == 0) {
			return false;
		}
		int localeID = DateFormats.localeId();
		String pattern = null;
		switch (dataType) {
			case 14:
				pattern = DateFormats.datePattern(localeID);
				break;
			case 15:
			case 16:
				pattern = DateFormats.dateTimePattern(localeID);
				break;
			default:
				break;
		}

		if (pattern != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
			dateFormat.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = dateFormat.parse(dateString, position);
			// parse stops at the first character it cannot use, so comparing the end index with
			// the length rejects trailing text after an otherwise valid date.
			if (date == null || position.getIndex() != dateString.length()) {
				errorMessage = String.format(context.getString(R.string.invalid_value_format), context.getString(R.string.date_type_name));
				return false;
			}
		}

		return true;
	}
}
