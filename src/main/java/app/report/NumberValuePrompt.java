/*
 * Holds a numeric, text-length or date-time prompt answer and converts it between the input,
 * output and display number formats. Formatting and parsing share one cached DecimalFormat that
 * getDecimalFormat rebuilds or re-patterns on each call, so the pattern in force is whatever the
 * latest call applied. Patterns come from the locale configuration when the application context
 * exists, and from instance pattern fields otherwise. validateInput picks a validator by data type
 * code, and each validator fills a ValidationResult with a validity flag and an error kind.
 * buildXml writes the current value, reformatted from input to output pattern where possible, as a
 * small XML fragment.
 */
package app.report;

import android.content.Context;
import android.graphics.Point;
import android.util.Xml;

import app.data.DateFormatter;
import app.data.LocaleConfig;
import elements.DataElement;
import app.fields.DataTypes;
import app.logging.AppLog;
import app.prompt.AttributeDataItem;
import app.prompt.DataItem;

import com.ralrerix.android.MstrApplication;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class NumberValuePrompt
  extends BasePrompt
  implements AttributeDataItem
{
  /**
   * Shared, mutable formatter that getDecimalFormat creates lazily and may replace; callers must
   * not keep a reference across another getDecimalFormat call and expect the same patterns.
   */
  protected DecimalFormat decimalFormat;
  protected com.ralrerix.android.ui.controller.TextInputController controller;
  /**
   * The six pattern fields are read by getDecimalFormat and formatValue only when there is no
   * application context; otherwise LocaleConfig supplies the patterns.
   */
  private String integerInputPattern;
  private String integerOutputPattern;
  private String integerDisplayPattern;
  private String numberInputPattern;
  private String numberOutputPattern;
  private String numberDisplayPattern;
  protected static enum PatternType
  {
    EnumPatternTypeIntegerInput, 
    EnumPatternTypeIntegerOutput, 
    EnumPatternTypeIntegerDisplay, 
    EnumPatternTypeNumberInput, 
    EnumPatternTypeNumberOutput, 
    EnumPatternTypeNumberDisplay;
  }
  
  /**
   * A null format or a null or empty pattern is ignored. With an application context the pattern
   * is first tried as a standard pattern, then as a localized one; without it only the localized
   * form is tried. A rejected pattern is logged, not rethrown.
   */
  private void applyPattern(DecimalFormat localDecimalFormat, String paramString)
  {
    if ((localDecimalFormat == null) || (paramString == null) || (paramString.isEmpty())) {
      return;
    }
    try
    {
      if (hasMstrContext()) {
        try
        {
          localDecimalFormat.applyPattern(paramString);
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
          localDecimalFormat.applyLocalizedPattern(paramString);
        }
      } else {
        localDecimalFormat.applyLocalizedPattern(paramString);
      }
    }
    catch (IllegalArgumentException localIllegalArgumentException1)
    {
      AppLog.warn("Value prompt apply pattern failed:" + localIllegalArgumentException1.getMessage());
    }
  }
  
  /**
   * Returns null when the text is empty, when both patterns are null or equal, or when the text is
   * not consumed entirely by the input pattern; callers then fall back to the raw text.
   */
  private String reformatDecimal(String text, String inputPattern, String outputPattern)
  {
    String result = null;
    boolean bothNull = (inputPattern == null) && (outputPattern == null);
    boolean samePattern = ((inputPattern != null) && (outputPattern != null) && (inputPattern.equals(outputPattern))) || (bothNull);
    if ((text != null) && (text.length() > 0) && (!samePattern))
    {
      // Passing null forces getDecimalFormat to build a fresh locale instance, so patterns left by
      // earlier calls do not leak into this parse.
      DecimalFormat localDecimalFormat = getDecimalFormat(null);
      applyPattern(localDecimalFormat, inputPattern);
      // BigDecimal parsing keeps every digit of the value, so no precision is lost between the
      // input and output patterns.
      localDecimalFormat.setParseBigDecimal(true);
      ParsePosition localParsePosition = new ParsePosition(0);
      BigDecimal localBigDecimal = (BigDecimal)localDecimalFormat.parse(text, localParsePosition);
      // Requiring the whole string to be consumed rejects trailing text such as "12abc", which
      // parse would otherwise accept as 12.
      if (localParsePosition.getIndex() == text.length())
      {
        // The same instance is re-patterned after parsing, so the parse must happen first.
        applyPattern(localDecimalFormat, outputPattern);
        result = localDecimalFormat.format(localBigDecimal);
      }
    }
    return result;
  }
  
  /**
   * Same flow as reformatDecimal but with default parsing; for example with input pattern "#,##0"
   * and output pattern "0", "1,234" parses to 1234 and formats to "1234". When integral is true
   * the parsed number is truncated by longValue, so "12.9" would be written as 12.
   */
  private String reformatNumber(String text, String inputPattern, String outputPattern, boolean integral)
  {
    String result = null;
    boolean bothNull = (inputPattern == null) && (outputPattern == null);
    boolean samePattern = ((inputPattern != null) && (outputPattern != null) && (inputPattern.equals(outputPattern))) || (bothNull);
    if ((text != null) && (text.length() > 0) && (!samePattern))
    {
      DecimalFormat localDecimalFormat = getDecimalFormat(null);
      applyPattern(localDecimalFormat, inputPattern);
      ParsePosition localParsePosition = new ParsePosition(0);
      Number localNumber = localDecimalFormat.parse(text, localParsePosition);
      if (localParsePosition.getIndex() == text.length())
      {
        applyPattern(localDecimalFormat, outputPattern);
        result = integral ? localDecimalFormat.format(localNumber.longValue()) : localDecimalFormat.format(localNumber.doubleValue());
      }
    }
    return result;
  }
  
  private String formatNumber(Number paramNumber, PatternType paramPatternType)
  {
    // Null input gives null rather than an empty string.
    return paramNumber != null ? getDecimalFormat(paramPatternType).format(paramNumber) : null;
  }
  
  /**
   * Each call re-patterns the shared instance for the requested kind; a null kind, or a kind whose
   * pattern is null, replaces the instance with a fresh locale default instead.
   */
  private DecimalFormat getDecimalFormat(PatternType paramPatternType)
  {
    if (this.decimalFormat == null)
    {
      // LocaleConfig maps this prompt's numeric locale to a java Locale; the cast assumes
      // NumberFormat returns a DecimalFormat for it.
      this.decimalFormat = ((DecimalFormat)NumberFormat.getInstance(LocaleConfig.getLocale(getLocale())));
    }
    String pattern = null;
    if ((paramPatternType != null) && (hasMstrContext()))
    {
      LocaleConfig localLocaleConfig = getLocaleHelper();
      switch (paramPatternType)
      {
      case EnumPatternTypeIntegerInput: 
        pattern = localLocaleConfig.getIntegerFormat().input;
        break;
      case EnumPatternTypeIntegerOutput: 
        pattern = localLocaleConfig.getIntegerFormat().output;
        break;
      case EnumPatternTypeIntegerDisplay: 
        pattern = localLocaleConfig.getIntegerFormat().display;
        break;
      case EnumPatternTypeNumberInput: 
        pattern = localLocaleConfig.getNumberFormat().input;
        break;
      case EnumPatternTypeNumberOutput: 
        pattern = localLocaleConfig.getNumberFormat().output;
        break;
      case EnumPatternTypeNumberDisplay: 
        pattern = localLocaleConfig.getNumberFormat().display;
      }
    }
    else if (paramPatternType != null)
    {
      switch (paramPatternType)
      {
      case EnumPatternTypeIntegerInput: 
        pattern = this.integerInputPattern;
        break;
      case EnumPatternTypeIntegerOutput: 
        pattern = this.integerOutputPattern;
        break;
      case EnumPatternTypeIntegerDisplay: 
        pattern = this.integerDisplayPattern;
        break;
      case EnumPatternTypeNumberInput: 
        pattern = this.numberInputPattern;
        break;
      case EnumPatternTypeNumberOutput: 
        pattern = this.numberOutputPattern;
        break;
      case EnumPatternTypeNumberDisplay: 
        pattern = this.numberDisplayPattern;
      }
    }
    if (pattern != null) {
      applyPattern(this.decimalFormat, pattern);
    } else {
      // Resetting here discards any pattern a previous call applied, so an unpatterned request
      // gets plain locale defaults.
      this.decimalFormat = ((DecimalFormat)NumberFormat.getInstance(LocaleConfig.getLocale(getLocale())));
    }
    // English (South Africa): force '.' as decimal and ',' as grouping separator
    if ((getLocale() == 7177) && ("za".equalsIgnoreCase(Locale.getDefault().getCountry())) && ("en".equalsIgnoreCase(Locale.getDefault().getLanguage())))
    {
      DecimalFormatSymbols localDecimalFormatSymbols = this.decimalFormat.getDecimalFormatSymbols();
      localDecimalFormatSymbols.setDecimalSeparator('.');
      localDecimalFormatSymbols.setGroupingSeparator(',');
      this.decimalFormat.setDecimalFormatSymbols(localDecimalFormatSymbols);
      // Only number display and output get up to ten fraction digits; input and integer kinds keep
      // the pattern's limit.
      if ((paramPatternType == PatternType.EnumPatternTypeNumberDisplay) || (paramPatternType == PatternType.EnumPatternTypeNumberOutput)) {
        this.decimalFormat.setMaximumFractionDigits(10);
      }
    }
    return this.decimalFormat;
  }
  
  /**
   * Formats are reloaded for the current locale on every call, not only when the helper is first
   * created, so a locale change is picked up.
   */
  private LocaleConfig getLocaleHelper()
  {
    if (this.localeHelper == null) {
      this.localeHelper = LocaleConfig.getInstance();
    }
    this.localeHelper.loadFormats(getLocale(), MstrApplication.getInstance().getBaseContext());
    return this.localeHelper;
  }
  
  private boolean hasMstrContext()
  {
    // True only when both the application instance and its base context exist; getLocaleHelper
    // needs that context to load formats.
    return (MstrApplication.getInstance() != null) && (MstrApplication.getInstance().getBaseContext() != null);
  }
  
  /**
   * Compares against minValue first and checks maxValue only when the minimum passed, so a value
   * below the minimum reports only the minimum error. Bounds are parsed with the number input
   * pattern; a bound that fails to parse is logged, and the result keeps the state reached before
   * the failure. The result's valid flag is written last from the final outcome.
   */
  private boolean checkRange(Number paramNumber, boolean integral, DataItem.ValidationResult paramResult)
  {
    NumberFormat localNumberFormat = getDecimalFormat(PatternType.EnumPatternTypeNumberInput);
    boolean inRange = true;
    try
    {
      inRange = true;
      if (this.minValue != null)
      {
        Number minNumber = localNumberFormat.parse(this.minValue);
        if (integral) {
          // Integral comparison uses longValue, so fractional bounds are truncated, for example a
          // minimum of "2.7" acts as 2.
          inRange = paramNumber.longValue() >= minNumber.longValue();
        } else {
          inRange = paramNumber.doubleValue() >= minNumber.doubleValue();
        }
        if ((!inRange) && (paramResult != null)) {
          paramResult.error = DataItem.ValidationError.EnumLessThanDefinedMinValue;
        }
      }
      if (inRange)
      {
        inRange = true;
        if (this.maxValue != null)
        {
          Number maxNumber = localNumberFormat.parse(this.maxValue);
          if (integral) {
            inRange = paramNumber.longValue() <= maxNumber.longValue();
          } else {
            inRange = paramNumber.doubleValue() <= maxNumber.doubleValue();
          }
          if ((!inRange) && (paramResult != null)) {
            paramResult.error = DataItem.ValidationError.EnumGreaterThanDefinedMaxValue;
          }
        }
      }
    }
    catch (ParseException localParseException)
    {
      AppLog.ignore(localParseException);
    }
    if (paramResult != null) {
      paramResult.valid = inRange;
    }
    return inRange;
  }
  
  protected String maxValue = null;
  protected String minValue = null;
  protected LocaleConfig localeHelper;
  protected String value;
  protected String displayValue;
  protected String answer;
  protected int dataType;
  
  public NumberValuePrompt()
  {
    // Created eagerly so readFromJson and reset can push the answer into it.
    this.controller = new com.ralrerix.android.ui.controller.TextInputController();
  }
  
  @Override
  public com.ralrerix.android.ui.controller.TextInputController getController()
  {
    return this.controller;
  }
  
  @Override
  void buildXml()
  {
    try
    {
      XmlSerializer localXmlSerializer = Xml.newSerializer();
      StringWriter localStringWriter = new StringWriter();
      localXmlSerializer.setOutput(localStringWriter);
      // The declaration emitted here is removed again when xmlContent is stored.
      localXmlSerializer.startDocument("UTF-8", Boolean.valueOf(true));
      localXmlSerializer.startTag("", "pa");
      // The pa element carries the prompt type and the location's dossier id, object type and pin
      // value as attributes.
      localXmlSerializer.attribute("", "pt", this.dataPromptType + "");
      localXmlSerializer.attribute("", "did", this.location.dossierId);
      localXmlSerializer.attribute("", "tp", this.location.objectType + "");
      localXmlSerializer.attribute("", "pin", this.location.pinValue + "");
      // Formatting runs before the null check below, and formatValue returns null for null or
      // empty input, so the raw value is written in that case.
      String formatted = formatValue(this.value);
      String rawValue = this.value;
      if (rawValue == null) {
        rawValue = "";
      }
      // Side effect: a null value becomes the empty string after building XML, which makes
      // hasAnswer see it as empty rather than missing.
      this.value = rawValue;
      localXmlSerializer.text(formatted == null ? rawValue : formatted);
      localXmlSerializer.endTag("", "pa");
      localXmlSerializer.endDocument();
      // drop the XML declaration written by startDocument
      this.xmlContent = localStringWriter.toString().substring(56);
    }
    catch (Exception localException)
    {
      AppLog.ignore(localException);
    }
  }
  
  @Override
  public void reset()
  {
    if (this.controller != null)
    {
      this.controller.setValue(this.answer);
      this.value = this.answer;
    }
  }
  
  @Override
  public void restoreAnswer(int mode)
  {
    if (this.controller != null)
    {
      if (mode == 2) {
        this.controller.setValue(this.answer);
      } else if (mode == 1) {
        this.controller.setValue(this.value);
      }
    }
  }
  
  @Override
  public Point getLengthLimits()
  {
    Point localPoint = new Point(0, Integer.MAX_VALUE);
    if (isText())
    {
      NumberFormat localNumberFormat = getDecimalFormat(PatternType.EnumPatternTypeIntegerInput);
      try
      {
        if (this.minValue != null) {
          localPoint.x = localNumberFormat.parse(this.minValue).intValue();
        }
        if (this.maxValue != null) {
          localPoint.y = localNumberFormat.parse(this.maxValue).intValue();
        }
      }
      catch (ParseException localParseException)
      {
        AppLog.ignore(localParseException);
      }
    }
    return localPoint;
  }
  
  @Override
  protected DataElement.ElementType2 createStyle()
  {
    String displayStyle = getProperty("DisplayStyle");
    if (displayStyle == null) {
      return DataElement.ElementType2.Unsupported;
    }
    switch (this.dataType)
    {
    case 30: 
    case 8: 
      if (displayStyle.equals("Barcode")) {
        return DataElement.ElementType2.Barcode;
      }
      if (displayStyle.equals("Text box")) {
        return DataElement.ElementType2.TextBox;
      }
      break;
    case 6: 
      if (displayStyle.equals("Slider")) {
        return DataElement.ElementType2.Slider;
      }
      if (displayStyle.equals("Switch")) {
        return DataElement.ElementType2.Switch;
      }
      // Stepper and Wheel share one element type.
      if ((displayStyle.equals("Stepper")) || (displayStyle.equals("Wheel"))) {
        return DataElement.ElementType2.Stepper;
      }
      if (displayStyle.equals("Barcode")) {
        return DataElement.ElementType2.Barcode;
      }
      if (displayStyle.equals("Text box")) {
        return DataElement.ElementType2.TextBox;
      }
      if (displayStyle.equals("GeoLocation")) {
        return DataElement.ElementType2.Geolocation;
      }
      break;
    case 14: 
      return DataElement.ElementType2.Calendar;
    default: 
      return DataElement.ElementType2.TextBox;
    }
    return DataElement.ElementType2.Unsupported;
  }
  
  @Override
  public void readFromJson(JSONObject paramJSONObject)
  {
    if (paramJSONObject == null) {
      return;
    }
    String jsonText = paramJSONObject.toString();
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("newVaue", jsonText);
    }
    catch (JSONException localJSONException)
    {
      AppLog.ignore(localJSONException);
    }
    // The base class reads the shared fields before the answer, data type and bounds are taken
    // here.
    super.readFromJson(paramJSONObject);
    if (paramJSONObject.optJSONObject("ans") != null)
    {
      JSONObject localAnswerObject = paramJSONObject.optJSONObject("ans");
      // The loaded answer becomes both the reset target and the current value.
      this.answer = localAnswerObject.optString("text");
      this.value = this.answer;
      this.controller.setValue(this.answer);
    }
    // A missing datatp gives 0, which the switches here treat as an unlisted code.
    this.dataType = paramJSONObject.optInt("datatp");
    if (this.controller != null) {
      this.controller.setSelectedType(this.dataType);
    }
    // Bounds keep their previous values when the keys are absent, and stay as strings until a
    // validator parses them.
    if (paramJSONObject.has("max")) {
      this.maxValue = paramJSONObject.optString("max");
    }
    if (paramJSONObject.has("min")) {
      this.minValue = paramJSONObject.optString("min");
    }
  }
  
  @Override
  public boolean hasAnswer()
  {
    // The base flag or any non-empty current value counts; an empty string does not.
    return (this.hasAnswer) || ((this.value != null) && (this.value.length() > 0));
  }
  
  @Override
  public String getValue()
  {
    return this.value;
  }
  
  /**
   * Returns null for empty input and for data type codes not listed, so callers must handle null.
   * Integral codes are reformatted through longValue, floating codes through doubleValue, and code
   * 30 through BigDecimal; all use the number input and output patterns, not the integer ones.
   */
  public String formatValue(String paramString)
  {
    if (paramString == null) {
      return null;
    }
    if (paramString.length() <= 0) {
      return null;
    }
    String inputPattern = null;
    String outputPattern = null;
    if (hasMstrContext())
    {
      LocaleConfig.FormatSpec localFormatSpec = getLocaleHelper().getNumberFormat();
      inputPattern = localFormatSpec.input;
      outputPattern = localFormatSpec.output;
    }
    else
    {
      inputPattern = this.numberInputPattern;
      outputPattern = this.numberOutputPattern;
    }
    switch (getDataType())
    {
    case 34: 
    case 2: 
      return reformatNumber(paramString, inputPattern, outputPattern, true);
    case 1: 
    case 21: 
    case 22: 
      return reformatNumber(paramString, inputPattern, outputPattern, true);
    case 3: 
    case 4: 
    case 6: 
    case 5: 
    case 7: 
      return reformatNumber(paramString, inputPattern, outputPattern, false);
    case 30: 
      return reformatDecimal(paramString, inputPattern, outputPattern);
    }
    return null;
  }
  
  @Override
  public String formatWithPattern(Double paramDouble, String paramString)
  {
    DecimalFormat localDecimalFormat = null;
    // An empty or null pattern falls back to the display format.
    if ((paramString == null) || (paramString.length() == 0)) {
      return formatDisplay(paramDouble);
    }
    if (paramString.length() > 0) {
      try
      {
        localDecimalFormat = new DecimalFormat(paramString);
        // HALF_UP rounding means pattern "0.0" turns 2.25 into "2.3" rather than the default
        // half-even "2.2".
        localDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
      }
      catch (IllegalArgumentException localIllegalArgumentException) {}
    }
    // A pattern DecimalFormat rejects also falls back to the display format instead of failing.
    return localDecimalFormat != null ? localDecimalFormat.format(paramDouble) : formatDisplay(paramDouble);
  }
  
  /**
   * Empty input returns the default result untouched. A parse that throws gives EnumException with
   * the exception text, input with unparsed trailing characters gives EnumInvalidNumber, then the
   * bounds are compared with BigDecimal.compareTo, which ignores scale: "12.50" against a maximum
   * of "12.5" compares equal and stays valid.
   */
  public DataItem.ValidationResult validateDecimal(String paramString)
  {
    DataItem.ValidationResult localResult = new DataItem.ValidationResult(this.minValue, this.maxValue);
    if ((paramString == null) || (paramString.length() <= 0)) {
      return localResult;
    }
    DecimalFormat localDecimalFormat = getDecimalFormat(PatternType.EnumPatternTypeNumberInput);
    // BigDecimal parsing is set on the shared instance, so the bounds below are parsed as
    // BigDecimal as well, which the casts rely on.
    localDecimalFormat.setParseBigDecimal(true);
    ParsePosition localParsePosition;
    BigDecimal localBigDecimal;
    try
    {
      localParsePosition = new ParsePosition(0);
      localBigDecimal = (BigDecimal)localDecimalFormat.parse(paramString, localParsePosition);
    }
    catch (Exception localException)
    {
      localResult.valid = false;
      localResult.error = DataItem.ValidationError.EnumException;
      localResult.errorDetail = localException.toString();
      return localResult;
    }
    try
    {
      if ((localBigDecimal == null) || (localParsePosition.getIndex() != paramString.length()))
      {
        localResult.valid = false;
        localResult.error = DataItem.ValidationError.EnumInvalidNumber;
        return localResult;
      }
      if (this.minValue != null)
      {
        // A bound that fails to parse throws here; the catch below leaves the result as set so
        // far.
        BigDecimal minDecimal = (BigDecimal)localDecimalFormat.parse(this.minValue);
        if (localBigDecimal.compareTo(minDecimal) < 0)
        {
          localResult.valid = false;
          localResult.error = DataItem.ValidationError.EnumLessThanDefinedMinValue;
          return localResult;
        }
      }
      if (this.maxValue != null)
      {
        BigDecimal maxDecimal = (BigDecimal)localDecimalFormat.parse(this.maxValue);
        if (localBigDecimal.compareTo(maxDecimal) > 0)
        {
          localResult.valid = false;
          localResult.error = DataItem.ValidationError.EnumGreaterThanDefinedMaxValue;
        }
      }
    }
    catch (Exception localException)
    {
      // a failure while reading the bounds leaves the result as it is
    }
    return localResult;
  }
  
  @Override
  public boolean isText()
  {
    switch (getDataType())
    {
    case 8: 
    case 9: 
    case 10: 
    case 17: 
    case 18: 
      return true;
    }
    return false;
  }
  
  /**
   * Checks the string's length, not its value, against minValue and maxValue: with min "2" and max
   * "5", "abcdef" has length 6 and gives EnumGreaterThanDefinedMaxValue. The minimum is checked
   * first, and a bound that fails to parse is logged and skipped. checksLength marks the result as
   * a length check.
   */
  public DataItem.ValidationResult validateInteger(String paramString)
  {
    DataItem.ValidationResult localResult = new DataItem.ValidationResult(this.minValue, this.maxValue);
    localResult.checksLength = true;
    if (paramString == null) {
      return localResult;
    }
    int i = paramString.length();
    NumberFormat localNumberFormat = getDecimalFormat(PatternType.EnumPatternTypeIntegerInput);
    try
    {
      if ((this.minValue != null) && (i < localNumberFormat.parse(this.minValue).longValue()))
      {
        localResult.valid = false;
        localResult.error = DataItem.ValidationError.EnumLessThanDefinedMinValue;
      }
      else if ((this.maxValue != null) && (i > localNumberFormat.parse(this.maxValue).longValue()))
      {
        localResult.valid = false;
        localResult.error = DataItem.ValidationError.EnumGreaterThanDefinedMaxValue;
      }
    }
    catch (ParseException localParseException)
    {
      AppLog.ignore(localParseException);
    }
    return localResult;
  }
  
  @Override
  public com.ralrerix.android.ui.controller.BaseSearchModel<?> getListModel()
  {
    return this.controller;
  }
  
  public DataItem.ValidationResult validateDateTime(String paramString)
  {
    // DateFormatter.parse returns this value when a string cannot be parsed; it is tested for the
    // input and for each bound.
    long parseFailure = Long.MIN_VALUE;
    DataItem.ValidationResult localResult = new DataItem.ValidationResult(this.minValue, this.maxValue);
    if ((paramString == null) || (paramString.isEmpty())) {
      return localResult;
    }
    DateFormatter localDateFormatter = getLocaleHelper().getDateTimeFormats();
    long time;
    if ((time = localDateFormatter.parse(paramString, DateFormatter.DateInputType.INPUT_DATE_TIME)) == parseFailure)
    {
      localResult.valid = false;
      localResult.error = DataItem.ValidationError.EnumInvalidDateTime;
      return localResult;
    }
    // An empty or unparseable bound is skipped rather than treated as an error, so only the input
    // itself can make the value invalid through parsing.
    if ((this.minValue != null) && (!this.minValue.isEmpty()))
    {
      long minTime = localDateFormatter.parse(this.minValue, DateFormatter.DateInputType.INPUT_DATE_TIME);
      if ((minTime != parseFailure) && (time < minTime))
      {
        localResult.valid = false;
        localResult.error = DataItem.ValidationError.EnumLessThanDefinedMinValue;
        return localResult;
      }
    }
    if ((this.maxValue != null) && (!this.maxValue.isEmpty()))
    {
      long maxTime = localDateFormatter.parse(this.maxValue, DateFormatter.DateInputType.INPUT_DATE_TIME);
      if ((maxTime != parseFailure) && (time > maxTime))
      {
        localResult.valid = false;
        localResult.error = DataItem.ValidationError.EnumGreaterThanDefinedMaxValue;
      }
    }
    return localResult;
  }
  
  /**
   * Validates in this order: full parse, data-type limits, no fraction when integral, then the
   * defined bounds through checkRange. For example, with integral true and Integer limits, "3.5"
   * gives EnumDecimalInInteger, "3000000000" gives EnumGreaterThanDataTypeMaxValue, and "12x"
   * gives EnumInvalidNumber.
   */
  public DataItem.ValidationResult validateRange(String paramString, Number typeMin, Number typeMax, boolean integral, boolean parseBigDecimal)
  {
    DataItem.ValidationResult localResult = new DataItem.ValidationResult(this.minValue, this.maxValue);
    if ((paramString == null) || (paramString.length() <= 0)) {
      return localResult;
    }
    ParsePosition localParsePosition = new ParsePosition(0);
    Number localNumber = parseNumber(paramString, localParsePosition, parseBigDecimal);
    // Fraction detection goes through doubleValue, so for very large BigDecimal values the
    // remainder test works on the rounded double.
    boolean hasFraction = (localNumber != null) && (localNumber.doubleValue() % 1.0D != 0.0D);
    boolean belowTypeMin = false;
    boolean aboveTypeMax = false;
    if ((localNumber != null) && (localParsePosition.getIndex() == paramString.length()))
    {
      if (parseBigDecimal)
      {
        // When BigDecimal parsing is requested but another Number comes back, the input is
        // rejected rather than compared with the wrong type.
        if (!(localNumber instanceof BigDecimal))
        {
          localResult.valid = false;
          localResult.error = DataItem.ValidationError.EnumInvalidNumber;
          return localResult;
        }
        BigDecimal localBigDecimal = (BigDecimal)localNumber;
        belowTypeMin = (typeMin != null) && (localBigDecimal.compareTo(BigDecimal.valueOf(integral ? typeMin.longValue() : typeMin.doubleValue())) < 0);
        // The maximum check is skipped once the minimum has failed, so only one limit error is
        // reported.
        aboveTypeMax = (!belowTypeMin) && (typeMax != null) && (localBigDecimal.compareTo(BigDecimal.valueOf(integral ? typeMax.longValue() : typeMax.doubleValue())) > 0);
      }
      else
      {
        belowTypeMin = typeMin != null ? integral ? localNumber.longValue() < typeMin.longValue() : localNumber.doubleValue() < typeMin.doubleValue() : false;
        aboveTypeMax = (!belowTypeMin) && (typeMax != null ? integral ? localNumber.longValue() > typeMax.longValue() : localNumber.doubleValue() > typeMax.doubleValue() : false);
      }
    }
    else {
      aboveTypeMax = belowTypeMin = false;
    }
    if ((localNumber != null) && (localParsePosition.getIndex() == paramString.length()) && ((!integral) || (!hasFraction)) && (!belowTypeMin) && (!aboveTypeMax))
    {
      checkRange(localNumber, integral, localResult);
    }
    else
    {
      localResult.valid = false;
      // The error kind is picked by the first failing check; a fully parsed number always has a
      // limit or fraction error here, and a partial parse gives EnumInvalidNumber.
      if ((localNumber != null) && (localParsePosition.getIndex() == paramString.length()))
      {
        if (belowTypeMin) {
          localResult.error = DataItem.ValidationError.EnumLessThanDataTypeMinValue;
        } else if (aboveTypeMax) {
          localResult.error = DataItem.ValidationError.EnumGreaterThanDataTypeMaxValue;
        } else if ((integral) && (hasFraction)) {
          localResult.error = DataItem.ValidationError.EnumDecimalInInteger;
        }
      }
      else {
        localResult.error = DataItem.ValidationError.EnumInvalidNumber;
      }
    }
    return localResult;
  }
  
  @Override
  public boolean isSatisfied()
  {
    // Satisfied exactly when the current value passes validateInput, including the required-answer
    // check.
    DataItem.ValidationResult localResult = validateInput(this.value);
    return localResult.valid;
  }
  
  @Override
  public String formatInput(Number paramNumber)
  {
    return formatNumber(paramNumber, PatternType.EnumPatternTypeNumberInput);
  }
  
  @Override
  public String formatDisplay(Number paramNumber)
  {
    return formatNumber(paramNumber, PatternType.EnumPatternTypeNumberDisplay);
  }
  
  @Override
  public String getOnValue()
  {
    return getProperty("OnValue");
  }
  
  @Override
  public String getOffValue()
  {
    return getProperty("OffValue");
  }
  
  @Override
  public String getMaxValue()
  {
    return this.maxValue;
  }
  
  @Override
  public String getMinValue()
  {
    return this.minValue;
  }
  
  /**
   * Returns null for null or empty text or a null position; otherwise the position is advanced by
   * the parse and callers compare it with the text length to detect trailing characters.
   */
  @Override
  public Number parseNumber(String paramString, ParsePosition paramParsePosition, boolean parseBigDecimal)
  {
    Number localNumber = null;
    if ((paramString != null) && (paramString.length() > 0) && (paramParsePosition != null))
    {
      DecimalFormat localDecimalFormat = getDecimalFormat(PatternType.EnumPatternTypeNumberInput);
      if (parseBigDecimal) {
        // The BigDecimal flag is only ever switched on here, never off.
        localDecimalFormat.setParseBigDecimal(true);
      }
      return localDecimalFormat.parse(paramString, paramParsePosition);
    }
    return localNumber;
  }
  
  @Override
  public Double parseValue(String paramString)
  {
    if (paramString == null) {
      return null;
    }
    Double localDouble;
    if (paramString.equals("\u221e")) {
      localDouble = Double.POSITIVE_INFINITY;
    } else if (paramString.equals("-\u221e")) {
      localDouble = Double.NEGATIVE_INFINITY;
    } else {
      ParsePosition localParsePosition = new ParsePosition(0);
      Number localNumber = parseNumber(paramString, localParsePosition, false);
      if ((localNumber != null) && (localParsePosition.getIndex() == paramString.length())) {
        localDouble = localNumber.doubleValue();
      } else {
        // Unparseable or partly parsed text yields 0.0 instead of null, so callers cannot tell it
        // apart from a real zero.
        localDouble = 0.0D;
      }
    }
    // infinity is clamped to the largest finite value of the same sign
    if (Double.isInfinite(localDouble.doubleValue()))
    {
      if (Math.signum(localDouble.doubleValue()) > 0.0D) {
        localDouble = Double.MAX_VALUE;
      } else {
        localDouble = -Double.MAX_VALUE;
      }
    }
    return localDouble;
  }
  
  @Override
  public int getDataType()
  {
    return this.dataType;
  }
  
  @Override
  public DataItem.ValidationResult validateInput(String paramString)
  {
    DataItem.ValidationResult localResult = new DataItem.ValidationResult(this.minValue, this.maxValue);
    // An empty answer is rejected only when required; a null answer that is not required returns
    // the default result and skips the type switch.
    if (((paramString == null) || (paramString.length() == 0)) && (isRequired()))
    {
      localResult.valid = false;
      localResult.error = DataItem.ValidationError.EnumNoAnswerInRequired;
      return localResult;
    }
    if (paramString != null) {
      switch (getDataType())
      {
      case 9: 
      case 17: 
      case 18: 
        localResult = validateInteger(paramString);
        break;
      case 1: 
        localResult = validateRange(paramString, Integer.MIN_VALUE, Integer.MAX_VALUE, true, false);
        break;
      case 5: 
      case 7: 
        localResult = validateRange(paramString, Float.valueOf(-Float.MAX_VALUE), Float.valueOf(Float.MAX_VALUE), false, false);
        break;
      case 6: 
      case 4: 
      case 3: 
        // The wide double range pairs with BigDecimal parsing so that values near the limits are
        // not rounded before comparison.
        localResult = validateRange(paramString, Double.valueOf(-Double.MAX_VALUE), Double.valueOf(Double.MAX_VALUE), false, true);
        break;
      case 10: 
      case 8: 
        localResult = validateInteger(paramString);
        break;
      case 2: 
        // Unsigned 32-bit range: 0 through 4294967295, compared as longs because the top exceeds
        // Integer.MAX_VALUE.
        localResult = validateRange(paramString, Integer.valueOf(0), Long.valueOf(4294967295L), true, false);
        break;
      case 21: 
        localResult = validateRange(paramString, Short.valueOf(Short.MIN_VALUE), Short.valueOf(Short.MAX_VALUE), true, false);
        break;
      case 34: 
        localResult = validateRange(paramString, Long.MIN_VALUE, Long.MAX_VALUE, true, true);
        break;
      case 14: 
      case 15: 
      case 16: 
        localResult = validateDateTime(paramString);
        break;
      case 22: 
        localResult = validateRange(paramString, Integer.MIN_VALUE, Integer.MAX_VALUE, true, false);
        break;
      case 30: 
        localResult = validateDecimal(paramString);
      }
    }
    // Type information is attached on every path except the early return for a missing required
    // answer.
    localResult.typeInfo = DataTypes.fromCode(getDataType());
    return localResult;
  }
  
  @Override
  public String getInvalidAnswerMessage(Context paramContext)
  {
    return "Invalid value input";
  }
}
