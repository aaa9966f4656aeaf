/*
 * Loads per-locale number and date format settings into one shared instance. A numeric locale id
 * is looked up in a fixed table of codes such as en_us. The matching raw resource named
 * format_config_ plus that code, or an XML string from the caller, is then pull-parsed.
 * FormatTagParser reads each data-type element into its in, out and display texts. Date and time
 * blocks go to the DateFormatter, and integer and number blocks become FormatSpec values. The last
 * parsed Locale is remembered, so a repeated load for the same locale returns without parsing.
 */
package app.data;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.logging.AppLog;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocaleConfig {
    /**
     * Lowercase language_country codes, which getLocale splits at the underscore.
     */
    private static HashMap<Integer, String> localeCodes = new HashMap<Integer, String>() {
        {

            put(1030, "da_dk");//Danish dcid
            put(2055, "de_ch");//German Swiss
            put(1031, "de_de");//German dcid
            put(2057, "en_gb");//English UK
            put(1033, "en_us");//English dcid
            put(3082, "es_es");//Spanish Spain
            put(21514, "es_us");//Spanish US
            put(2060, "fr_be");//France Belgium
            put(4108, "fr_ch");//Swiss French
            put(1036, "fr_fr");//France dcid
            put(2064, "it_ch");//Swiss Italian
            put(1040, "it_it");//Italian dcid
            put(1041, "ja_jp");//Japanese dcid
            put(1042, "ko_kr");//Korean dcid
            put(2067, "nl_bl");//Dutch Belgium
            put(1043, "nl_nl");//Dutch dcid
            put(1045, "pl_pl");//Polish dcid
            put(1046, "pt_br");//Portugese/Brazil dcid
            put(1049, "ru_ru");//Russian dcid
            put(1053, "sv_se");//Swedish dcid
            put(2052, "zh_cn");//Chinese Simplified dcid
            put(1028, "zh_tw");//Chinese Traditional dcid
        }
    };
    private static String resourcePrefix = "format_config_";
    private static String resourceType = "raw";
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static LocaleConfig instance = null;

    /**
     * One format: an input pattern, an output pattern and display text.
     */
    public static class FormatSpec {
        public FormatSpec(String input, String output, String display) {
            this.input = input;
            this.output = output;
            this.display = display;
        }

        public String input;
        public String output;
        public String display;
    }

    /**
     * Collects the texts of the in, out and display children of one block. in may repeat, while
     * out and display keep the last value seen.
     */
    public static class FormatTagParser {


        private String output;
        private String display;
        private List<String> inputs = new ArrayList<String>();

        public void addInput(String input) { if (input != null) inputs.add(input); }
        public void setOutput(String output) {this.output = output; }
        public void setDisplay(String display) {this.display = display; }

        /**
         * Starts at the parser's current event, which for a data-type block is its own start tag,
         * and stops at the matching end tag or at the document end. Example with stackDepth d: the
         * block's start tag does not raise the count, <in> raises it to d+1, and </in> lowers it
         * to d but its name does not match. </data-type> then lowers it to d-1, and the loop ends.
         */
        public void parse(XmlPullParser inputFeed, String elementToEndOn, int stackDepth, boolean convertToNBSP) throws XmlPullParserException, IOException {
            int eventType = inputFeed.getEventType();
            int stack = stackDepth;

            String tag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (!inputFeed.getName().equals(elementToEndOn)) {
                        // Keep track of where we are at in the stack
                        stack++;
                    }
                    // Remembers the latest start tag so the text that follows can be routed by its
                    // name.
                    tag = inputFeed.getName();
                } else if (eventType == XmlPullParser.END_TAG) {

                    stack--;

                    if (stack <= stackDepth && inputFeed.getName().equals(elementToEndOn)) {
                        break;
                    }

                } else if (eventType == XmlPullParser.TEXT) {
                    // Whitespace-only text, such as indentation between tags, is skipped.
                    if (tag != null && !inputFeed.isWhitespace()) {
                        if (tag.equals("out")) {
                            String data = inputFeed.getText();
                            if (convertToNBSP) {
                                data = replaceSpaces(data);
                            }
                            setOutput(data);
                        } else if (tag.equals("in")) {
                            String data = inputFeed.getText();
                            if (convertToNBSP) {
                                data = replaceSpaces(data);
                            }
                            addInput(data);
                        } else if (tag.equals("display")) {
                            String data = inputFeed.getText();
                            if (convertToNBSP) {
                                data = replaceSpaces(data);
                            }
                            setDisplay(data);
                        }
                    }


                }
                eventType = inputFeed.next();
            }
        }

        public String getDisplay() { return display; }

        public String getOutput() { return output; }

        public List<String> getInputs() {
            return inputs;
        }

    }

    /**
     * Holds all nulls until an integer block is parsed.
     */
    private FormatSpec integerFormat = new FormatSpec(null, null, null);
    private FormatSpec numberFormat = new FormatSpec(null, null, null);
    private DateFormatter dateTimeFormats;
    private Locale currentLocale = null;

    public static LocaleConfig getInstance() {
        if (null == instance) {
            instance = new LocaleConfig();
        }
        return instance;
    }

    private LocaleConfig() {
        dateTimeFormats = new DateFormatter();
    }

    /**
     * Example: 2057 maps to en_gb and gives language en, country gb. Ids not in the table get the
     * app locale from StyleUtils.
     */
    public static Locale getLocale(int locale) {
        if (localeCodes.containsKey(locale)) {
            // Split the code into language and country
            String language = localeCodes.get(locale);
            int index = language.indexOf("_");

            return new Locale(language.substring(0, index), language.substring(index + 1));
        }
        return StyleUtils.getAppLocale();
    }

    private InputStream openConfigStream(int locale, Context context) {
        // Null for ids outside the table, so loadFormats keeps the current formats.
        String language = getLocaleCode(locale);
        if (language == null) {
            // A missing locale means to use the default
            return null;
        }

        String name = resourcePrefix + language;

        // Convert the language string to a resource
        int i = context.getResources().getIdentifier(name, resourceType, context.getPackageName());
        return context.getResources().openRawResource(i);
    }

    /**
     * Reads the first attribute of each data-type element to choose the target. Date and time
     * texts keep their spaces, while integer and number texts get no-break spaces and keep only
     * the first in text, so those blocks need at least one in element. After the inner parse the
     * parser sits on the block's end tag, and next() moves past it.
     */
    private void parseConfig(XmlPullParser inputFeed) throws XmlPullParserException, IOException {
        int eventType = inputFeed.getEventType();
        String feedEndTag = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = inputFeed.getName();
                if (tag.equals("data-type")) {
                    // Get the attribute
                    inputFeed.getAttributeName(0);
                    String value = inputFeed.getAttributeValue(0);
                    if (value.equals("date")) {
                        FormatTagParser parser = new FormatTagParser();
                        feedEndTag = tag;
                        parser.parse(inputFeed, feedEndTag, inputFeed.getDepth(), false);
                        dateTimeFormats.setInputDate(parser);
                    } else if (value.equals("time")) {
                        FormatTagParser parser = new FormatTagParser();
                        feedEndTag = tag;
                        parser.parse(inputFeed, feedEndTag, inputFeed.getDepth(), false);
                        dateTimeFormats.setInputTime(parser);
                    } else if (value.equals("integer")) {
                        FormatTagParser parser = new FormatTagParser();
                        feedEndTag = tag;
                        parser.parse(inputFeed, feedEndTag, inputFeed.getDepth(), true);
                        integerFormat = new FormatSpec(parser.getInputs().get(0), parser.getOutput(), parser.getDisplay());
                    } else if (value.equals("number")) {
                        FormatTagParser parser = new FormatTagParser();
                        feedEndTag = tag;
                        parser.parse(inputFeed, feedEndTag, inputFeed.getDepth(), true);
                        numberFormat = new FormatSpec(parser.getInputs().get(0), parser.getOutput(), parser.getDisplay());
                    }
                }

            }
            eventType = inputFeed.next();
        }
    }

    /**
     * Replaces only U+0020 with U+00A0, the no-break space, one char for one, so the length stays
     * the same; 1 000 keeps its four digits with a no-break space between them. Null and empty
     * input are returned as they are.
     */
    public static String replaceSpaces(String input) {
        if (input == null || input.length() <= 0) {
            return input;
        }
        char[] newstr = new char[input.length()];
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == 0x20) {
                ch = 0xa0;
            }
            newstr[i] = ch;
        }
        return String.valueOf(newstr);
    }

    public DateFormatter getDateTimeFormats() {
        return dateTimeFormats;
    }

    public FormatSpec getIntegerFormat() {
        return integerFormat;
    }

    public FormatSpec getNumberFormat() {
        return numberFormat;
    }

    /**
     * Returns true if the specified locale is the current one parsed
     */
    public boolean isCurrentLocale(int locale) {

        // Check if we've already parsed this locale
        Locale compLocale = getLocale(locale);
        // Unmapped ids resolve to the app locale, so they match when that locale was the last one
        // parsed.
        return currentLocale != null && currentLocale.equals(compLocale);

    }

    /**
     * Parses the format configuration of the given locale from the raw resources.
     */
    public void loadFormats(int locale, Context context){

        // Check if we've already parsed this locale
        if(isCurrentLocale(locale)){
            return;
        }

        // Convert the stream to a pull reader

        InputStream input = openConfigStream(locale, context);

        // A null stream means the id is not in the table: nothing is parsed and currentLocale
        // keeps its value.
        if (input == null) {
            return;
        }
        XmlPullParser parser = Xml.newPullParser();

        // XML and I/O errors are ignored. Anything parsed before the error stays, and the locale
        // is still recorded below, so the same id is not parsed again.
        try {
            // With namespace processing off, element names are matched as plain strings.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input, null);
            parseConfig(parser);
        } catch (XmlPullParserException e) {
            AppLog.ignore(e);
        } catch (IOException e) {
            AppLog.ignore(e);
        }
        // Keep track of what locale we parsed
        currentLocale = getLocale(locale);
    }

    public String getLocaleCode(int locale) {

        // Null for ids outside the table.
        if (LocaleConfig.localeCodes.containsKey(locale)) {
            return localeCodes.get(locale);
        }
        return null;
    }

    /**
     * Returns true if the system locale has no defined mapping to a dcid
     * and differs from the locale parsed last
     */
    public boolean needsLocaleUpdate(){

        // Check if the system locale maps to a dcid
        Locale locale = Locale.getDefault();

        // Example: en_US becomes en_us, which is in the table, so the result is false. de_AT
        // becomes de_at, which is not, so the result is true unless de_AT was the last locale
        // recorded.
        String code = locale.getLanguage() + "_" + locale.getCountry();

        return (!localeCodes.containsValue(code.toLowerCase()) &&
                (currentLocale == null || !locale.equals(currentLocale)));

    }

    public void loadFormatsFromString(int locale, String formatData){
        // Check if we've already parsed this locale
        if(isCurrentLocale(locale)){
            return;
        }
        // Null or empty data leaves the formats and currentLocale unchanged.
        if (formatData == null || formatData.isEmpty()) {
            return;
        }
        // Convert the stream to a pull reader
        InputStream stream = new ByteArrayInputStream(formatData.getBytes());
        XmlPullParser parser;
        try {
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parseConfig(parser);
        } catch (XmlPullParserException e) {
            AppLog.ignore(e);
        } catch (IOException e) {
            AppLog.ignore(e);
        }
        // Keep track of what locale we parsed
        currentLocale = getLocale(locale);

    }
}
