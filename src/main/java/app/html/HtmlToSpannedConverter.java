/*
 * Converts an HTML-like markup string into an Android Spanned by acting as the SAX ContentHandler
 * for a supplied XMLReader. toSpanned starts the parse. Each start tag drops a zero-width marker
 * span, either a marker class or a SpanStyle, at the current end of the output. Character data is
 * appended with whitespace collapsed. Each end tag finds the latest marker of its kind and turns
 * it into real spans from the marker's position to the current end. Styles combine per-cell
 * defaults from the host's CellDecoration, a stylesheet from <style> elements keyed by tag name,
 * and inline style attributes, and paragraph-level spans are re-flagged once parsing ends.
 */
package app.html;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.ParagraphStyle;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import app.grid.CellDecoration;
import app.routing.LineHighlightSpan;

/**
 * Keeps parse state across SAX callbacks: list nesting and numbering, the optional tag stylesheet,
 * and the base style. An instance is bound to the one source string and the one output builder
 * created in its constructor.
 */
class HtmlToSpannedConverter implements ContentHandler {

    /**
     * Style values for one open element. Instances also serve as the zero-width marker spans that
     * finishElement pops. -2 marks an unset color and -1 an unset size or font style, because -1
     * is a real color (opaque white). null marks an unset family or alignment, and false an unset
     * decoration.
     */
    public class SpanStyle {
        public int backgroundColor;
        public int color;
        public int fontSize;
        /**
         * Uses the Typeface style numbers that StyleSpan also takes: 0 normal, 1 bold, 2 italic, 3
         * bold italic.
         */
        public int fontStyle;
        public boolean underline;
        public boolean strikethrough;
        public String fontFamily;
        public String textAlign;
        /**
         * Paddings are whole numbers parsed from values such as "4px" and handed to
         * LineHighlightSpan; zero means none.
         */
        public int paddingTop;
        public int paddingBottom;
        private int paddingLeft;
        private int paddingRight;

        public SpanStyle() {
            // setting all to default values
            backgroundColor = -2;
            color = -2;
            fontSize = -1;
            fontStyle = -1;
            underline = false;
            strikethrough = false;
            fontFamily = null;
            textAlign = null;
            paddingTop = 0;
            paddingBottom = 0;
            paddingLeft = 0;
            paddingRight = 0;
        }

        /**
         * Parses an inline CSS declaration list. All spaces are removed first, so "font-family:
         * Times New Roman" yields "TimesNewRoman". Properties are split on ';' and each into name
         * and value on ':', and pieces without a value are skipped. Names match case-sensitively,
         * and unknown names are ignored.
         */
        public SpanStyle(String styleText) {
            this();
            String[] properties = styleText.replaceAll(" ", "").split(";");
            for (int i = 0; i < properties.length; i++) {
                String[] keyvalue = properties[i].split(":");
                if (keyvalue.length >= 2) {
                    if (keyvalue[0].equals("background-color")) {
                        backgroundColor = HtmlToSpannedConverter.parseColor(keyvalue[1]);
                    } else if (keyvalue[0].equals("color")) {
                        color = HtmlToSpannedConverter.parseColor(keyvalue[1]);
                    } else if (keyvalue[0].equals("font-size")) {
                        fontSize = HtmlToSpannedConverter.parseFontSize(keyvalue[1]);
                    } else if (keyvalue[0].equals("font-weight") || keyvalue[0].equals("font-style")) {
                        fontStyle = HtmlToSpannedConverter.parseFontStyle(keyvalue[1]);
                    } else if (keyvalue[0].equals("font-family")) {
                        fontFamily = keyvalue[1];
                    } else if (keyvalue[0].equals("text-decoration")) {
                        HtmlToSpannedConverter.applyTextDecoration(this, keyvalue[1]);
                    } else if (keyvalue[0].equals("text-align")) {
                        textAlign = keyvalue[1];
                    } else if (keyvalue[0].equals("padding-top")) {
                        // The last two characters are dropped as the unit, so "12px" gives 12. A
                        // non-integer such as "1.5px" throws NumberFormatException out of the
                        // constructor.
                        paddingTop = Integer.parseInt(keyvalue[1].substring(0, keyvalue[1].length() - 2));
                    } else if (keyvalue[0].equals("padding-bottom")) {
                        paddingBottom = Integer.parseInt(keyvalue[1].substring(0, keyvalue[1].length() - 2));
                    } else if (keyvalue[0].equals("padding-left")) {
                        paddingLeft = Integer.parseInt(keyvalue[1].substring(0, keyvalue[1].length() - 2));
                    } else if (keyvalue[0].equals("padding-right")) {
                        paddingRight = Integer.parseInt(keyvalue[1].substring(0, keyvalue[1].length() - 2));
                    }
                }
            }
        }

        /**
         * Field-by-field copy, used so merging onto the base style leaves baseStyle itself
         * unchanged.
         */
        public SpanStyle(SpanStyle other) {
            backgroundColor = other.backgroundColor;
            color = other.color;
            fontSize = other.fontSize;
            fontStyle = other.fontStyle;
            underline = other.underline;
            strikethrough = other.strikethrough;
            fontFamily = other.fontFamily;
            textAlign = other.textAlign;
            paddingTop = other.paddingTop;
            paddingBottom = other.paddingBottom;
            paddingLeft = other.paddingLeft;
            paddingRight = other.paddingRight;
        }

        /**
         * Overlays another style: only fields the other style has set replace this one's, so an
         * inline style leaves tag or base values alone where it is silent. Decorations can be
         * switched on but not off. Paddings are copied unconditionally, so a later merge with zero
         * padding clears an earlier one.
         */
        public void mergeFrom(SpanStyle other) {
            if (other.backgroundColor != -2) {
                backgroundColor = other.backgroundColor;
            }

            if (other.color != -2) {
                color = other.color;
            }

            if (other.fontSize != -1) {
                fontSize = other.fontSize;
            }

            if (other.fontStyle != -1) {
                fontStyle = other.fontStyle;
            }

            if (other.underline) {
                underline = other.underline;
            }

            if (other.strikethrough) {
                strikethrough = other.strikethrough;
            }

            if (other.fontFamily != null) {
                fontFamily = other.fontFamily;
            }

            if (other.textAlign != null) {
                textAlign = other.textAlign;
            }

            paddingTop = other.paddingTop;
            paddingBottom = other.paddingBottom;
            paddingLeft = other.paddingLeft;
            paddingRight = other.paddingRight;
        }
    }

    /**
     * Zero-width marker spans. The class tells the end-tag handler which marker to pop, and
     * nothing else is stored except a link target or a heading level.
     */
    private static class StyleMarker {
    }

    private static class LinkMarker {
        public String href;

        public LinkMarker(String href) {
            this.href = href;
        }
    }

    private static class HeadingMarker {
        /**
         * Zero-based index into HEADING_SCALES: 0 for h1 through 5 for h6.
         */
        private int level;

        public HeadingMarker(int level) {
            this.level = level;
        }
    }

    private static class QuoteMarker {
    }

    private static class BigMarker {
    }

    private static class SmallMarker {
    }

    private static class BoldMarker {
    }

    private static class ItalicMarker {
    }

    private static class MonospaceMarker {
    }

    private static class UnderlineMarker {
    }

    private static class SuperscriptMarker {
    }

    private static class SubscriptMarker {
    }

    /**
     * Relative text sizes for h1 to h6, indexed by HeadingMarker.level; h6 keeps normal size.
     */
    private static final float[] HEADING_SCALES = { 1.5F, 1.4F, 1.3F, 1.2F, 1.1F, 1.0F };
    private static HashMap<String, Integer> NAMED_COLORS = buildColorMap();

    /**
     * Stylesheet rules from <style> elements, keyed by selector text. It stays null until the
     * first stylesheet is parsed, which is why startStyledTag checks it before lookup.
     */
    private HashMap<String, SpanStyle> tagStyles;
    private SpannableStringBuilder output;
    private HtmlHost resources;
    /**
     * List state shared by every nesting level: unordered picks bullet or number for the next li,
     * listIndex is the next number, and listLevel is the tab indent depth.
     */
    private boolean unordered;
    private int listIndex;
    private int listLevel;
    private String source;
    private XMLReader reader;
    /**
     * Cell defaults. They fill unset fields of the innermost styled text and serve as the
     * reference for telling inherited span values from explicit ones.
     */
    private SpanStyle baseStyle;

    /**
     * The reader is bound to this handler only in toSpanned. resources must be assigned before
     * initBaseStyle runs, because that method reads the host.
     */
    public HtmlToSpannedConverter(HtmlHost host, String source, XMLReader reader) {
        this.source = source;
        output = new SpannableStringBuilder();
        resources = host;
        this.reader = reader;
        unordered = true;
        listIndex = 1;
        listLevel = 0;
        tagStyles = null;
        initBaseStyle();
    }

    /**
     * A row ends with a single newline; cells write no separator text of their own.
     */
    private void endTableRow(SpannableStringBuilder el) {
        el.append("\n");
    }

    /**
     * Only "underline" and "line-through" are recognised. Other values, including "none", leave
     * the flags as they were.
     */
    private static void applyTextDecoration(SpanStyle spanStyle, String value) {
        if (value.equals("underline")) {
            spanStyle.underline = true;
        } else if (value.equals("line-through")) {
            spanStyle.strikethrough = true;
        }
    }

    /**
     * Keywords map to fixed sizes. Anything else goes through parseDimension, which drops a
     * two-character unit, so "16px" gives 16. A number it cannot parse, such as "1.5em", falls
     * back to 14.
     */
    private static int parseFontSize(String attr) {
        if (attr.equals("x-large")) {
            return 26;
        }else if (attr.equals("large")) {
            return 22;
        }else if (attr.equals("medium")) {
            return 18;
        }else {
            try {
                return parseDimension(attr, -1);
            } catch (NumberFormatException e) {
                return 14;
            }
        }
    }

    /**
     * Both font-weight and font-style feed this, so the later of the two in one declaration wins.
     * For example, "font-weight:bold;font-style:italic" ends as 2, not 3; "bold-italic" is the way
     * to get 3 from CSS.
     */
    private static int parseFontStyle(String attr) {
        if (attr.equals("bold")) {
            return 1;
        }else if (attr.equals("italic")) {
            return 2;
        }else if (attr.equals("bold-italic")) {
            return 3;
        }else {
            return 0;
        }
    }

    /**
     * Named colours are looked up case-insensitively, and other text goes through parseInteger, so
     * "#00ff00" and "0x00ff00" both give 0x00FF00. The OR with 0xFF000000 forces full opacity. On
     * a parse failure the result stays -2, because -2 already has every alpha bit set, so the
     * unset sentinel survives.
     */
    private static int parseColor(String colorString) {
        int color;
        Integer namedColor = NAMED_COLORS.get(colorString.toLowerCase());
        if (namedColor != null) {
            color = namedColor.intValue();
        } else {
            try {
                color = parseInteger(colorString, -1);
            } catch (NumberFormatException e) {
                Log.e("Wrong color formatting", "Wrong color formatting: " + e);
                color = -2;
            }
        }
        return color | -16777216;
    }

    /**
     * Takes the last span getSpans returns for the class over the whole text and returns null when
     * there is none. End-tag handlers treat that span as the most recently opened marker, which is
     * how nested elements of the same kind pair up.
     */
    private static Object getLastSpan(Spanned text, Class kind) {
        Object[] spans = text.getSpans(0, text.length(), kind);
        if (spans.length == 0) {
            return null;
        }
        return spans[spans.length - 1];
    }

    /**
     * Same as getLastSpan but limited to spans found in start..end; used to detect spans already
     * applied by inner elements.
     */
    private static Object getLastSpanInRange(Spanned text, Class kind, int start, int end) {
        Object[] spans = text.getSpans(start, end, kind);
        if (spans.length == 0) {
            return null;
        }
        return spans[spans.length - 1];
    }

    private static void appendNewline(SpannableStringBuilder text) {
        text.append("\n");
    }

    /**
     * Mirrors handleStartTag. Tags whose start set a plain marker class close with replaceSpan,
     * and tags whose start pushed a SpanStyle end in finishElement. Names compare
     * case-insensitively, and any unlisted tag closes as a generic block.
     */
    private void handleEndTag(String tag) {
        // The newline is added at the end tag; under SAX, an empty element such as <br/> still
        // fires both start and end events.
        if (tag.equalsIgnoreCase("br")) {
            appendNewline(output);
        } else if (tag.equalsIgnoreCase("p")) {
            endParagraph(output);
        } else if (tag.equalsIgnoreCase("div")) {
            endParagraph(output);
        } else if (tag.equalsIgnoreCase("strong")) {
            // strong is an inline marker closed by a StyleSpan, whereas b is a block that pushed a
            // SpanStyle with bold weight.
            replaceSpan(output, BoldMarker.class, new StyleSpan(1));
        } else if (tag.equalsIgnoreCase("b")) {
            endBold(output);
        } else if (tag.equalsIgnoreCase("i")) {
            endItalic(output);
        } else if (tag.equalsIgnoreCase("em")) {
            // em, cite and dfn share ItalicMarker, so each end tag pops the latest italic marker
            // regardless of which of the three opened it.
            replaceSpan(output, ItalicMarker.class, new StyleSpan(2));
        } else if (tag.equalsIgnoreCase("cite")) {
            replaceSpan(output, ItalicMarker.class, new StyleSpan(2));
        } else if (tag.equalsIgnoreCase("dfn")) {
            replaceSpan(output, ItalicMarker.class, new StyleSpan(2));
        } else if (tag.equalsIgnoreCase("big")) {
            replaceSpan(output, BigMarker.class, new RelativeSizeSpan(1.25F));
        } else if (tag.equalsIgnoreCase("small")) {
            replaceSpan(output, SmallMarker.class, new RelativeSizeSpan(0.8F));
        } else if (tag.equalsIgnoreCase("font")) {
            endFont(output);
        } else if (tag.equalsIgnoreCase("blockquote")) {
            ensureBlankLine(output);
            // The blank line is added before the QuoteSpan is set, so the quote covers it;
            // toSpanned later pulls the paragraph end back to the first newline.
            replaceSpan(output, QuoteMarker.class, new QuoteSpan());
        } else if (tag.equalsIgnoreCase("tt")) {
            replaceSpan(output, MonospaceMarker.class, new TypefaceSpan("monospace"));
        } else if (tag.equalsIgnoreCase("a")) {
            endLink(output);
        } else if (tag.equalsIgnoreCase("u")) {
            replaceSpan(output, UnderlineMarker.class, new UnderlineSpan());
        } else if (tag.equalsIgnoreCase("sup")) {
            replaceSpan(output, SuperscriptMarker.class, new SuperscriptSpan());
        } else if (tag.equalsIgnoreCase("sub")) {
            replaceSpan(output, SubscriptMarker.class, new SubscriptSpan());
        } else if (tag.length() == 2 && Character.toLowerCase(tag.charAt(0)) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            ensureBlankLine(output);
            endHeading(output);
        } else if (tag.equalsIgnoreCase("ul")) {
            // Closing ul leaves listIndex alone, while closing ol resets it to 1. Either end
            // switches the next items back to bullets.
            unordered = true;
            listLevel--;
        } else if (tag.equalsIgnoreCase("ol")) {
            unordered = true;
            listIndex = 1;
            listLevel--;
        } else if (tag.equalsIgnoreCase("li")) {
            endListItem(output);
        } else if (tag.equalsIgnoreCase("span")) {
            endSpan(output);
        } else if (tag.equalsIgnoreCase("center")) {
            endCenter(output);
        } else if (tag.equalsIgnoreCase("style")) {
            endStyleTag(output);
        } else if (tag.equalsIgnoreCase("img")) {
            // nothing
        } else if (tag.equalsIgnoreCase("textformat")) {
            // nothing
        } else if (tag.equalsIgnoreCase("table")) {
            endTable(output);
        } else if (tag.equalsIgnoreCase("tr")) {
            endTableRow(output);
        } else if (tag.equalsIgnoreCase("th")) {
            endTableHeaderCell(output);
        } else if (tag.equalsIgnoreCase("td")) {
            endTableCell(output);
        } else {
            endGenericTag(output);
        }
    }

    /**
     * Makes the output end with a blank line. It adds two newlines after text, one after a single
     * newline, and nothing after "\n\n" or on empty output, so repeated calls from nested block
     * tags do not stack blank lines.
     */
    private static void ensureBlankLine(SpannableStringBuilder output) {
        int len = output.length();
        if (len >= 1 && output.charAt(len - 1) == '\n') {
            if (len >= 2 && output.charAt(len - 2) == '\n') {
                return;
            }
            output.append("\n");
            return;
        }
        if (len != 0) {
            output.append("\n\n");
        }
    }

    /**
     * Dispatches by tag name. Plain markers carry no style and become one fixed span at the end
     * tag. Styled tags push a SpanStyle built from tag defaults, the stylesheet and the style
     * attribute.
     */
    private void handleStartTag(String tag, TagAttributes attributes) {
        if (tag.equalsIgnoreCase("br")) {
            // the line break is emitted when the end tag is handled
        } else if (tag.equalsIgnoreCase("p")) {
            startParagraph(output, attributes);
        } else if (tag.equalsIgnoreCase("div")) {
            startParagraph(output, attributes);
        } else if (tag.equalsIgnoreCase("strong")) {
            appendSpanMarker(output, new BoldMarker());
        } else if (tag.equalsIgnoreCase("b")) {
            startBold(output, attributes);
        } else if (tag.equalsIgnoreCase("i")) {
            startItalic(output, new BoldMarker());
        } else if (tag.equalsIgnoreCase("em")) {
            appendSpanMarker(output, new ItalicMarker());
        } else if (tag.equalsIgnoreCase("cite")) {
            appendSpanMarker(output, new ItalicMarker());
        } else if (tag.equalsIgnoreCase("dfn")) {
            appendSpanMarker(output, new ItalicMarker());
        } else if (tag.equalsIgnoreCase("big")) {
            appendSpanMarker(output, new BigMarker());
        } else if (tag.equalsIgnoreCase("small")) {
            appendSpanMarker(output, new SmallMarker());
        } else if (tag.equalsIgnoreCase("font")) {
            startFont(output, attributes);
        } else if (tag.equalsIgnoreCase("blockquote")) {
            ensureBlankLine(output);
            appendSpanMarker(output, new QuoteMarker());
        } else if (tag.equalsIgnoreCase("tt")) {
            appendSpanMarker(output, new MonospaceMarker());
        } else if (tag.equalsIgnoreCase("a")) {
            startLink(output, attributes);
        } else if (tag.equalsIgnoreCase("u")) {
            appendSpanMarker(output, new UnderlineMarker());
        } else if (tag.equalsIgnoreCase("sup")) {
            appendSpanMarker(output, new SuperscriptMarker());
        } else if (tag.equalsIgnoreCase("sub")) {
            appendSpanMarker(output, new SubscriptMarker());
        } else if (tag.length() == 2 && Character.toLowerCase(tag.charAt(0)) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            ensureBlankLine(output);
            // tag.charAt(1) - '1' turns "h1" into level 0 and "h6" into level 5.
            startHeading(output, attributes, tag, new HeadingMarker(tag.charAt(1) - '1'));
        } else if (tag.equalsIgnoreCase("img")) {
            // An img sets no marker: the picture is inserted at once, and its end tag does
            // nothing.
            startImage(output, attributes, resources);
        } else if (tag.equalsIgnoreCase("ul")) {
            unordered = true;
            listLevel++;
        } else if (tag.equalsIgnoreCase("ol")) {
            unordered = false;
            listLevel++;
            // The start attribute sets the first number. A non-numeric value throws
            // NumberFormatException, which toSpanned does not wrap.
            String startAttr = attributes.getAttribute("", "start");
            if (startAttr != null) {
                listIndex = Integer.parseInt(startAttr);
            }
        } else if (tag.equalsIgnoreCase("li")) {
            startListItem(output, attributes);
        } else if (tag.equalsIgnoreCase("span")) {
            startSpan(output, attributes);
        } else if (tag.equalsIgnoreCase("center")) {
            startCenter(output, attributes);
        } else if (tag.equalsIgnoreCase("style")) {
            startStyleTag(output, attributes);
        } else if (tag.equalsIgnoreCase("textformat")) {
            // nothing
        } else if (tag.equalsIgnoreCase("table")) {
            startTable(output, attributes);
        } else if (tag.equalsIgnoreCase("tr")) {
            startTableRow(output, attributes);
        } else if (tag.equalsIgnoreCase("th")) {
            startTableHeaderCell(output, attributes);
        } else if (tag.equalsIgnoreCase("td")) {
            startTableCell(output, attributes);
        } else {
            startGenericTag(output, attributes, tag);
        }
    }

    /**
     * Copies the host's cell formatting into baseStyle. Bold and italic flags become Typeface
     * style numbers, and alignment code 0 becomes left, 2 right, and every other code center. The
     * font size is passed through the host's scaleFontSize first.
     */
    private void initBaseStyle() {
        baseStyle = new SpanStyle();
        CellDecoration cellFormats = resources.getCellFormats();
        baseStyle.backgroundColor = cellFormats.fillColor;
        baseStyle.color = cellFormats.fontColor;
        baseStyle.fontSize = resources.scaleFontSize(cellFormats.fontSize);

        baseStyle.fontStyle = 0;
        if (cellFormats.bold && cellFormats.italic) {
            baseStyle.fontStyle = 3;
        } else if (cellFormats.italic) {
            baseStyle.fontStyle = 2;
        } else if (cellFormats.bold) {
            baseStyle.fontStyle = 1;
        }

        baseStyle.underline = cellFormats.underline;
        baseStyle.strikethrough = cellFormats.strikethrough;
        baseStyle.fontFamily = cellFormats.fontFamily;

        if (cellFormats.horizontalAlign == 0) {
            baseStyle.textAlign = "left";
        } else if (cellFormats.horizontalAlign == 2) {
            baseStyle.textAlign = "right";
        } else {
            baseStyle.textAlign = "center";
        }
    }

    /**
     * Removes the final two newlines only when both are present, undoing the blank line the last
     * block element added; a single trailing newline is kept.
     */
    private void trimTrailingNewlines(SpannableStringBuilder text) {
        int len = text.length();
        if (len >= 1 && text.charAt(len - 1) == '\n' && len >= 2 && text.charAt(len - 2) == '\n') {
            text.delete(len - 2, len);
        }
    }

    /**
     * Drops at most one leading newline, such as the one a first list item writes before its
     * bullet.
     */
    private void trimLeadingNewline(SpannableStringBuilder text) {
        if (text.length() == 0) {
            return;
        }
        if (text.charAt(0) == '\n') {
            text.delete(0, 1);
            return;
        }
        return;
    }

    /**
     * Walks back from upper to the nearest newline at or above lower and, if the character before
     * it is also a newline, deletes that pair. Example: in "ab\n\ncd" with upper 5 and lower 1,
     * pos stops at 3, char 2 is '\n', so indices 2 and 3 go and "abcd" remains.
     */
    private void removeNewlineBefore(SpannableStringBuilder text, int upper, int lower) {
        int pos = upper;
        while (pos >= lower && text.charAt(pos) != '\n') {
            pos--;
        }
        if (pos >= lower && text.charAt(pos - 1) == '\n') {
            text.delete(pos - 1, pos + 1);
        }
    }

    /**
     * Deletes spaces between the last image in the range and trailing newlines that reach the end
     * of the range. Example: for image, two spaces, newline, the scan starts at index 1, skips
     * both spaces, records index 3, runs through the newline to the end, and deletes indices 1 and
     * 2. It returns false and changes nothing when text follows the spaces, when only spaces
     * follow, or when no space follows the image.
     */
    private boolean trimSpacesAfterImage(SpannableStringBuilder text, int start, int end) {
        int pos;
        int firstSpace;
        if (end - start < 2) {
            return false;
        }
        ImageSpan imageSpan = (ImageSpan) getLastSpanInRange(text, ImageSpan.class, start, end);
        if (imageSpan == null || (pos = text.getSpanStart(imageSpan) + 1) >= end) {
            return false;
        }
        int last = pos;
        loop : while (true) {
            if (pos >= end) {
                firstSpace = -1;
                break loop;
            } else if (text.charAt(pos) == ' ') {
                pos++;
            } else {
                firstSpace = pos;
                while (pos < end && text.charAt(pos) == '\n') {
                    pos++;
                }
                break loop;
            }
        }
        if (pos != end || firstSpace == -1 || firstSpace <= last) {
            return false;
        }
        text.delete(last, firstSpace);
        return true;
    }

    /**
     * Removes only the last span of that class found in the range and reports whether there was
     * one.
     */
    private boolean removeSpanOfType(SpannableStringBuilder output, Class kind, int start, int end) {
        Object lastSpan = getLastSpanInRange(output, kind, start, end);
        if (lastSpan != null) {
            output.removeSpan(lastSpan);
            return true;
        }
        return false;
    }

    /**
     * From start, finds the first newline and deletes it together with the next character when
     * that is also a newline; only the first such pair is touched. Example: "x\n\ny" from 0
     * becomes "xy".
     */
    private void removeDoubleNewline(SpannableStringBuilder output, int start) {
        int len = output.length();
        if (start <= len && len >= 2) {
            int pos = start;
            while (pos < len && output.charAt(pos) != '\n') {
                pos++;
            }
            if (pos + 1 < len && output.charAt(pos + 1) == '\n') {
                output.delete(pos, pos + 2);
            }
        }
    }

    /**
     * Background comes from the element's own style only, not from the base cell fill, since
     * finishElement passes its unmerged marker here. LineHighlightSpan receives the colour and
     * paddings, and BackgroundColorSpan colours behind the text.
     */
    private void applyBackgroundSpan(SpannableStringBuilder output, SpanStyle spanStyle, int len,
            int start) {
        if (spanStyle.backgroundColor != -2) {
            output.setSpan(new LineHighlightSpan(spanStyle.backgroundColor, spanStyle.paddingTop,
                    spanStyle.paddingBottom, spanStyle.paddingLeft, spanStyle.paddingRight), start, len,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            output.setSpan(new BackgroundColorSpan(spanStyle.backgroundColor), start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The last matching span left by an inner element is removed before one covering the whole
     * range is set, so identical decoration spans do not pile up.
     */
    private void applyTextDecorations(SpannableStringBuilder output, SpanStyle spanStyle, int len,
            int start) {
        if (spanStyle.underline) {
            removeSpanOfType(output, UnderlineSpan.class, start, len);
            output.setSpan(new UnderlineSpan(), start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (spanStyle.strikethrough) {
            removeSpanOfType(output, StrikethroughSpan.class, start, len);
            output.setSpan(new StrikethroughSpan(), start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Sets one TextAppearanceSpan over start..len. If the range already holds one from an inner
     * element covering the whole range, that span is removed and its values are folded in; shorter
     * inner spans are set again after the outer one, with its values folded into them the same
     * way. A value from the inner span wins when this style leaves the field unset, or when the
     * inner value differs from the base style.
     * So inner formatting wins over outer formatting.
     */
    private void applyFontSpan(SpannableStringBuilder output, SpanStyle spanStyle, int len, int start) {
        String fontFamily = spanStyle.fontFamily;
        // When every font field is unset, nothing is set and inner spans stay as they are.
        if (fontFamily == null && spanStyle.color == -2 && spanStyle.fontSize == -1
                && spanStyle.fontStyle == -1) {
            return;
        }
        int color = spanStyle.color;
        int fontSize = spanStyle.fontSize;
        int fontStyle = spanStyle.fontStyle;
        TextAppearanceSpan sourceSpan = (TextAppearanceSpan) getLastSpanInRange(output,
                TextAppearanceSpan.class, start, len);
        TextAppearanceSpan innerSpan = null;
        // A span starting after start or ending before len belongs to an inner element covering
        // part of the range. The outer span must then carry full values, so unset fields take the
        // base style.
        if (sourceSpan != null && (output.getSpanStart(sourceSpan) > start
                || output.getSpanEnd(sourceSpan) < len)) {
            innerSpan = sourceSpan;
            sourceSpan = null;
            if (color == -2) {
                color = baseStyle.color;
            }
            if (fontSize == -1) {
                fontSize = baseStyle.fontSize;
            }
            if (fontStyle == -1) {
                fontStyle = baseStyle.fontStyle;
            }
            if (fontFamily == null) {
                fontFamily = baseStyle.fontFamily;
            }
        }
        // The existing span covers the whole range, so it is replaced by a merged one. Example:
        // with base colour black, an existing red span and this style blue, red differs from the
        // base and wins; had the existing span been black, blue would be used.
        if (sourceSpan != null) {
            int spanColor = sourceSpan.getTextColor().getDefaultColor();
            if (color == -2 || spanColor != baseStyle.color) {
                color = spanColor;
            }

            int spanSize = sourceSpan.getTextSize();
            if (fontSize == -1 || spanSize != baseStyle.fontSize) {
                fontSize = spanSize;
            }

            int spanTextStyle = sourceSpan.getTextStyle();
            if (fontStyle == -1 || spanTextStyle != baseStyle.fontStyle) {
                fontStyle = spanTextStyle;
            }

            String spanFont = sourceSpan.getFamily();
            // An existing family equal to the base family only takes over when this style sets
            // none.
            if (fontFamily == null || !spanFont.equals(baseStyle.fontFamily)) {
                fontFamily = spanFont;
            }
            output.removeSpan(sourceSpan);
        }
        // One colour fills both ColorStateList arguments, the text colour and the link colour.
        TextAppearanceSpan outerSpan = new TextAppearanceSpan(fontFamily, fontStyle, fontSize,
                ColorStateList.valueOf(color), ColorStateList.valueOf(color));
        output.setSpan(outerSpan, start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Example: base size 14 and normal style, outer size 18, and an inner span with size 14
        // and italic style. The rebuilt inner span gets size 18, since 14 counts as inherited, and
        // stays italic.
        if (innerSpan != null) {
            for (Object span : output.getSpans(start, len, TextAppearanceSpan.class)) {
                TextAppearanceSpan inner = (TextAppearanceSpan) span;
                if (inner != outerSpan) {
                    int innerStart = output.getSpanStart(inner);
                    int innerEnd = output.getSpanEnd(inner);
                    int innerColor = inner.getTextColor().getDefaultColor();
                    innerColor = innerColor != baseStyle.color ? innerColor : color;
                    output.removeSpan(inner);
                    output.setSpan(new TextAppearanceSpan(
                            TextUtils.equals(inner.getFamily(), baseStyle.fontFamily) ? fontFamily : inner.getFamily(),
                            inner.getTextStyle() != baseStyle.fontStyle ? inner.getTextStyle() : fontStyle,
                            inner.getTextSize() != baseStyle.fontSize ? inner.getTextSize() : fontSize,
                            ColorStateList.valueOf(innerColor), ColorStateList.valueOf(innerColor)),
                            innerStart, innerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Only "center" and "right" change alignment; "left" or any other text gives ALIGN_NORMAL.
     * AlignmentSpan is a paragraph style, so toSpanned later trims and re-flags its range.
     */
    private void applyAlignment(SpannableStringBuilder output, SpanStyle spanStyle, int len, int start) {
        if (!TextUtils.isEmpty(spanStyle.textAlign)) {
            Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
            if (spanStyle.textAlign.equals("center")) {
                align = Layout.Alignment.ALIGN_CENTER;
            } else if (spanStyle.textAlign.equals("right")) {
                align = Layout.Alignment.ALIGN_OPPOSITE;
            }
            output.setSpan(new AlignmentSpan.Standard(align), start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * True when no TextAppearanceSpan is found in the range, meaning no inner element has set font
     * values yet. Only then does finishElement merge onto the base style, so cell defaults enter
     * at the innermost styled level.
     */
    private boolean needsBaseStyle(Spanned text, int start, int end) {
        TextAppearanceSpan textAppearance = (TextAppearanceSpan) getLastSpanInRange(text,
                TextAppearanceSpan.class, start, end);
        if (textAppearance == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the whole conversion: binds this handler, parses the source, then adjusts paragraph
     * spans. IOException and SAXException are rethrown as unchecked exceptions.
     */
    public Spanned toSpanned() {
        reader.setContentHandler(this);
        try {
            reader.parse(new InputSource(new StringReader(source)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
        // Paragraph styles such as alignment and quote were set with exclusive flags. Here they
        // are re-set with SPAN_PARAGRAPH, which Android accepts only when both ends fall on line
        // boundaries. An end after "\n\n" moves back by one, and an emptied range is dropped.
        // Example: a span over "ab\n\n" (0 to 4) becomes 0 to 3.
        ParagraphStyle[] obj = output.getSpans(0, output.length(), ParagraphStyle.class);
        for (int i = 0; i < obj.length; i++) {
            int start = output.getSpanStart(obj[i]);
            int end = output.getSpanEnd(obj[i]);
            if (end - 2 >= 0 && output.charAt(end - 1) == '\n' && output.charAt(end - 2) == '\n') {
                end--;
            }
            if (end == start) {
                output.removeSpan(obj[i]);
            } else {
                output.setSpan(obj[i], start, end, Spannable.SPAN_PARAGRAPH);
            }
        }
        return output;
    }

    /**
     * With SPAN_MARK_MARK, text appended at the mark goes after it, so getSpanStart still gives
     * the element's opening position when the end tag arrives.
     */
    private static void appendSpanMarker(SpannableStringBuilder output, Object mark) {
        int len = output.length();
        output.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
    }

    /**
     * Sets two markers at the same position, a LinkMarker for the target and a SpanStyle for
     * styling; endLink pops both.
     */
    private void startLink(SpannableStringBuilder output, TagAttributes attrs) {
        String href = attrs.getAttribute("", "href");
        int len = output.length();
        output.setSpan(new LinkMarker(href), len, len, Spannable.SPAN_MARK_MARK);
        startStyledTag(output, attrs, "a");
    }

    /**
     * <b> is handled as a block: a blank line opens before it, and endBold adds one after. The
     * bold weight comes from startStyledTag's default for "b".
     */
    private void startBold(SpannableStringBuilder output, TagAttributes attrs) {
        ensureBlankLine(output);
        startStyledTag(output, attrs, "b");
    }

    /**
     * Pushes a style whose only set field is center alignment; endCenter applies it through
     * finishElement with alignment enabled.
     */
    private void startCenter(SpannableStringBuilder output, TagAttributes attrs) {
        ensureBlankLine(output);
        int len = output.length();
        SpanStyle spanStyle = new SpanStyle();
        spanStyle.textAlign = "center";
        output.setSpan(spanStyle, len, len, Spannable.SPAN_MARK_MARK);
    }

    /**
     * Unknown tags act as styled blocks with blank lines around them, and they pick up stylesheet
     * rules under their own name.
     */
    private void startGenericTag(SpannableStringBuilder output, TagAttributes attrs, String tag) {
        ensureBlankLine(output);
        startStyledTag(output, attrs, tag);
    }

    /**
     * Reads the color and face attributes; a missing face leaves fontFamily null, meaning unset.
     * Size attributes are not read, and endFont applies the result without alignment.
     */
    private void startFont(SpannableStringBuilder output, TagAttributes attrs) {
        String fontColor = attrs.getAttribute("", "color");
        String fontFace = attrs.getAttribute("", "face");
        int len = output.length();
        SpanStyle spanStyle = new SpanStyle();
        if (fontColor != null) {
            spanStyle.color = parseColor(fontColor);
        }
        spanStyle.fontFamily = fontFace;
        output.setSpan(spanStyle, len, len, Spannable.SPAN_MARK_MARK);
    }

    /**
     * The HeadingMarker goes before the SpanStyle marker; endHeading consumes it and then hands
     * the style to finishElement.
     */
    private void startHeading(SpannableStringBuilder output, TagAttributes attrs, String tag, Object mark) {
        ensureBlankLine(output);
        appendSpanMarker(output, mark);
        startStyledTag(output, attrs, tag);
    }

    /**
     * Like <b>, <i> opens a blank line. It pushes a style with italic only and bypasses
     * startStyledTag, so neither a style attribute nor a stylesheet rule for "i" is read.
     */
    private void startItalic(SpannableStringBuilder output, Object mark) {
        ensureBlankLine(output);
        int len = output.length();
        SpanStyle spanStyle = new SpanStyle();
        spanStyle.fontStyle = 2;
        output.setSpan(spanStyle, len, len, Spannable.SPAN_MARK_MARK);
    }

    private void applyExtraStyle(SpannableStringBuilder output, int start, int len,
                                 SpanStyle textSpan) {
    }

    /**
     * HtmlImageDrawable resolves src and the attributes into a Drawable, and nothing is inserted
     * when none comes back. Otherwise one object replacement character is appended and covered by
     * an ImageSpan that keeps src as its source.
     */
    private static void startImage(SpannableStringBuilder el, TagAttributes attrs, HtmlHost resources) {
        String src = attrs.getAttribute("", "src");
        HtmlImageDrawable drawable = new HtmlImageDrawable(resources);
        Drawable d = drawable.getDrawable(src, attrs);
        if (d == null) {
            return;
        } else {
            int len = el.length();
            el.append("\ufffc");
            el.setSpan(new ImageSpan(d, src), len, el.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Iz atributov pridobimo style in ga spremenimo v SpanStyle
     */
    private void startStyledTag(SpannableStringBuilder el, TagAttributes attrs, String tagName) {
        // Precedence from lowest to highest is the tag default (bold for b and th), then the
        // stylesheet rule for tagName, then the inline style attribute. Example: <b
        // style="font-weight:normal"> starts at 1, and the inline value sets 0.
        String style = attrs.getAttribute("", "style");
        int len = el.length();
        SpanStyle spanStyle = new SpanStyle();

        if (tagName.equals("b") || tagName.equals("th")) {
            spanStyle.fontStyle = 1;
        }
        if (tagStyles != null && tagStyles.containsKey(tagName)) {
            spanStyle.mergeFrom(tagStyles.get(tagName));
        }
        if (!TextUtils.isEmpty(style)) {
            spanStyle.mergeFrom(new SpanStyle(style));
        }
        el.setSpan(spanStyle, len, len, Spannable.SPAN_MARK_MARK);
    }

    /**
     * Returns offset for null; otherwise it drops the last two characters as a unit and parses the
     * rest. "24px" gives 24, and "12" or anything shorter gives 0, since only lengths above two
     * are cut. Non-integer text throws NumberFormatException.
     */
    public static final int parseDimension(CharSequence drawableAttr, int offset) {
        if (drawableAttr == null)
        return offset;
        else
        return Integer.valueOf(drawableAttr.length() > 2 ? drawableAttr.subSequence(0,
                drawableAttr.length() - 2).toString() : "0");
    }

    /**
     * The style marker is set before the prefix is appended, so the item's style also covers its
     * newline, tabs and bullet or number. The indent is one tab per open list. Example: a third
     * item of an ol nested in one other list writes "\n\t\t3. ", and a bullet gets no trailing
     * space.
     */
    private void startListItem(SpannableStringBuilder output, TagAttributes attrs) {
        startStyledTag(output, attrs, "li");
        String spaces = "";
        for (int i = 0; i < listLevel; i++) {
            spaces += "\t";
        }
        if (unordered) {
            output.append("\n" + spaces + "\u2022");
        } else {
            output.append("\n" + spaces + listIndex + ". ");
            listIndex++;
        }
    }

    /**
     * Sixteen names mapped to 24-bit RGB values without an alpha byte, for example red as
     * 0xFF0000; parseColor adds full alpha. Only the spelling "grey" is present.
     */
    private static HashMap<String, Integer> buildColorMap() {
        HashMap<String, Integer> colorMap = new HashMap<String, Integer>();
        colorMap.put("aqua", 65535);
        colorMap.put("black", 0);
        colorMap.put("blue", 255);
        colorMap.put("fuchsia", 16711935);
        colorMap.put("green", 32768);
        colorMap.put("grey", 8421504);
        colorMap.put("lime", 65280);
        colorMap.put("maroon", 8388608);
        colorMap.put("navy", 128);
        colorMap.put("olive", 8421376);
        colorMap.put("purple", 8388736);
        colorMap.put("red", 16711680);
        colorMap.put("silver", 12632256);
        colorMap.put("teal", 32896);
        colorMap.put("white", 16777215);
        colorMap.put("yellow", 16776960);
        return colorMap;
    }

    /**
     * Reads sign and base from the prefix: "-" negates, "0x", "0X" and "#" mean hex, a leading 0
     * means octal, and anything else is decimal. Examples: "#ff" gives 255, "010" gives 8, "0"
     * gives 0, "-0x10" gives -16. Null returns defaultValue, and unparsable digits throw
     * NumberFormatException.
     */
    public static final int parseInteger(CharSequence stringValue, int defaultValue) {
        int result = defaultValue;
        if (null == stringValue) {
            return result;
        }
        String str = stringValue.toString();
        int pos = 0;
        int length = str.length();
        boolean negative = false;
        if ('-' == str.charAt(pos)) {
            negative = true;
            ++pos;
        }
        int radix = 10;
        if ('0' == str.charAt(pos)) {
            if (pos == length - 1) {
                return 0;
            }
            char c = str.charAt(pos + 1);
            if ('x' == c || 'X' == c) {
                pos += 2;
                radix = 16;
            } else {
                ++pos;
                radix = 8;
            }
        } else if ('#' == str.charAt(pos)) {
            ++pos;
            radix = 16;
        }
        String substring = str.substring(pos);
        result = Integer.parseInt(substring, radix);
        if (negative) {
            result *= -1;
        }
        return result;
    }

    /**
     * div shares this path, so both p and div read stylesheet rules stored under "p".
     */
    private void startParagraph(SpannableStringBuilder output, TagAttributes attrs) {
        ensureBlankLine(output);
        startStyledTag(output, attrs, "p");
    }

    /**
     * Spaces are removed, rules are split on '}', and each rule is split into selector and body on
     * '{'. Example: "p { color: red } span{font-size:12px}" stores p with colour red and span with
     * size 12. A later rule for the same selector replaces the earlier one instead of merging with
     * it.
     */
    private void parseStyleSheet(String sheet) {
        if (tagStyles == null) {
            tagStyles = new HashMap<String, SpanStyle>();
        }
        String[] styleStrings = sheet.replaceAll(" ", "").split("\\}");
        for (int i = 0; i < styleStrings.length; i++) {
            String[] classStyle = styleStrings[i].split("\\{");
            tagStyles.put(classStyle[0], new SpanStyle(classStyle[1]));
        }
    }

    private void startSpan(SpannableStringBuilder output, TagAttributes attrs) {
        startStyledTag(output, attrs, "span");
    }

    /**
     * Pops the latest marker of the given kind. Unless the element enclosed no text, it sets repl
     * from the marker to the current end with exclusive flags, so later text is not absorbed.
     */
    private static void replaceSpan(SpannableStringBuilder output, Class kind, Object repl) {
        int len = output.length();
        Object obj = getLastSpan(output, kind);
        int where = output.getSpanStart(obj);
        output.removeSpan(obj);
        if (where != len) {
            output.setSpan(repl, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return;
    }

    /**
     * Marks where the stylesheet text begins. characters appends that text to output like any
     * other text, and endStyleTag cuts it back out.
     */
    private void startStyleTag(SpannableStringBuilder output, TagAttributes attrs) {
        int len = output.length();
        StyleMarker mark = new StyleMarker();
        output.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
    }

    /**
     * Collapses runs of spaces and newlines into one space and drops a space that would follow a
     * space, a newline, or the start of output. Example: "  a \n b" at the start gives "a b". Only
     * ' ' and '\n' are collapsed; tabs and carriage returns pass through. The previous character
     * is read from the current chunk first and then from output, because SAX may split text across
     * calls.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = ch[i + start];
            if (c == ' ' || c == '\n') {
                char pred;
                int len = sb.length();
                if (len == 0) {
                    len = output.length();
                    if (len == 0) {
                        pred = '\n';
                    } else {
                        pred = output.charAt(len - 1);
                    }
                } else {
                    pred = sb.charAt(len - 1);
                }
                if (pred == ' ' || pred == '\n') {

                    // pred is already a space, so these characters should be omitted
                } else {
                    sb.append(' ');
                }
            } else {
                sb.append(c);
            }
        }
        output.append(sb);
    }

    /**
     * Runs inside reader.parse, so the paragraph pass in toSpanned sees the trimmed text.
     */
    public void endDocument() throws SAXException {
        trimLeadingNewline(output);
        trimTrailingNewlines(output);
    }

    /**
     * Dispatches on localName; uri and qName are not used.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        handleEndTag(localName);
    }

    /**
     * Cells end with trimAtBeginning set, which removes the last alignment span inside the cell
     * and collapses its doubled newlines; cells get no alignment of their own.
     */
    private void endTableCell(SpannableStringBuilder el) {
        finishElement(el, false, true, false);
    }

    private void endTableHeaderCell(SpannableStringBuilder el) {
        finishElement(el, false, true, false);
    }

    /**
     * Generic blocks close their blank line before finishElement, so the style and alignment cover
     * it.
     */
    private void endGenericTag(SpannableStringBuilder el) {
        ensureBlankLine(el);
        finishElement(el, true, false, false);
    }

    private void endFont(SpannableStringBuilder el) {
        finishElement(el, false, false, false);
    }

    /**
     * The heading's size and bold spans leave out the trailing blank line by walking len back over
     * newlines. Example: "Title\n\n" from where 0 gives spans over 0 to 5. finishElement then
     * applies the element's SpanStyle over the full range, newlines included.
     */
    private void endHeading(SpannableStringBuilder el) {
        ensureBlankLine(el);
        int len = el.length();
        HeadingMarker obj = (HeadingMarker) getLastSpan(el, HeadingMarker.class);
        int where = el.getSpanStart(obj);
        el.removeSpan(obj);
        while (len > where && el.charAt(len - 1) == '\n') {
            len--;
        }
        if (where != len) {
            if (obj != null) {
                // obj.level indexes HEADING_SCALES, and StyleSpan(1) makes the heading bold.
                el.setSpan(new RelativeSizeSpan(HEADING_SCALES[obj.level]), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                el.setSpan(new StyleSpan(1), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        finishElement(el, false, false, false);
    }

    private void endItalic(SpannableStringBuilder el) {
        ensureBlankLine(el);
        finishElement(el, true, false, false);
    }

    private void endBold(SpannableStringBuilder el) {
        ensureBlankLine(el);
        finishElement(el, true, false, false);
    }

    /**
     * Pops the LinkMarker and sets a URLSpan only when the link enclosed text and had an href; the
     * link's SpanStyle is then applied by finishElement.
     */
    private void endLink(SpannableStringBuilder el) {
        int len = el.length();
        Object obj = getLastSpan(el, LinkMarker.class);
        int where = el.getSpanStart(obj);
        el.removeSpan(obj);
        if (where != len) {
            LinkMarker href = (LinkMarker) obj;
            if (href != null) {
                if (href.href != null) {
                    el.setSpan(new URLSpan(href.href), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        finishElement(el, false, false, false);
    }

    /**
     * Closes the latest SpanStyle marker and applies it from its start to the current end,
     * returning quietly when none is open. It trims spaces after an image, strips an inner
     * alignment and its blank lines when trimAtBeginning is set, and picks the style. It then sets
     * background, font and decoration spans, plus alignment when trimDoubleNewline is set. A
     * marker enclosing no text sets nothing.
     */
    private void finishElement(SpannableStringBuilder output, boolean trimDoubleNewline,
                               boolean trimAtBeginning, boolean extraStyle) {
        SpanStyle sourceSpan = (SpanStyle) getLastSpan(output, SpanStyle.class);
        if (sourceSpan == null) {
            return;
        }
        int len = output.length();
        int start = output.getSpanStart(sourceSpan);
        output.removeSpan(sourceSpan);
        // trim spaces following an image inside the element
        if (trimSpacesAfterImage(output, start, len)) {
            // Deleting shortens the output, so the range end is read again.
            len = output.length();
        }
        if (start != len) {
            if (trimAtBeginning) {
                if (removeSpanOfType(output, AlignmentSpan.Standard.class, start, len)) {
                    // drop doubled newlines after the removed alignment span
                    int lineStart = start + 1;
                    // removeDoubleNewline works forward from just after the cell start, then
                    // removeNewlineBefore searches back from the last character; each removes at
                    // most one pair.
                    removeDoubleNewline(output, lineStart);
                    removeNewlineBefore(output, output.length() - 1, lineStart);
                    len = output.length();
                }
            }
            // The marker itself is used when an inner font span already exists; otherwise a copy
            // of the base style with the marker merged on top.
            SpanStyle convertedStyle = sourceSpan;
            if (needsBaseStyle(output, start, len)) {
                convertedStyle = new SpanStyle(baseStyle);
                convertedStyle.mergeFrom(sourceSpan);
            }
            applyBackgroundSpan(output, sourceSpan, len, start);
            applyFontSpan(output, convertedStyle, len, start);
            applyTextDecorations(output, convertedStyle, len, start);
            if (trimDoubleNewline) {
                applyAlignment(output, convertedStyle, len, start);
            }
            if (extraStyle) {
                applyExtraStyle(output, start, len, convertedStyle);
            }
        }
    }

    /**
     * List items strip an inner alignment and its blank lines the same way as cells, and no
     * alignment is applied to the item.
     */
    private void endListItem(SpannableStringBuilder el) {
        finishElement(el, false, true, true);
    }

    private void endParagraph(SpannableStringBuilder el) {
        ensureBlankLine(el);
        finishElement(el, true, false, false);
    }

    private void endSpan(SpannableStringBuilder el) {
        finishElement(el, false, false, false);
    }

    /**
     * Takes the text collected since the <style> start out of the output and parses it as a
     * stylesheet; an empty element leaves tagStyles unchanged. Because characters already
     * collapsed newlines into spaces, the sheet arrives on one line.
     */
    private void endStyleTag(SpannableStringBuilder el) {
        int len = el.length();
        StyleMarker mark = (StyleMarker) getLastSpan(el, StyleMarker.class);
        int where = el.getSpanStart(mark);
        el.removeSpan(mark);
        if (where != len) {
            CharSequence style = el.subSequence(where, len);
            // Deleting before parsing keeps the stylesheet text out of the result.
            el.delete(where, len);
            parseStyleSheet(style.toString());
        }
        return;
    }

    private void endTable(SpannableStringBuilder el) {
        return;
    }

    private void endCenter(SpannableStringBuilder el) {
        ensureBlankLine(el);
        finishElement(el, true, false, false);
    }

    /**
     * These ContentHandler callbacks are required by the interface and do nothing, so ignorable
     * whitespace adds no text.
     */
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    public void startDocument() throws SAXException {
    }

    /**
     * Wraps the SAX attributes in TagAttributes and dispatches on localName.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        TagAttributes tag = new TagAttributes(attributes);
        handleStartTag(localName, tag);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    /**
     * Data cells take stylesheet rules stored under "tr" and have no default bold, whereas header
     * cells use "th" and start bold.
     */
    private void startTableCell(SpannableStringBuilder el, TagAttributes attrs) {
        startStyledTag(el, attrs, "tr");
    }

    private void startTableHeaderCell(SpannableStringBuilder el, TagAttributes attrs) {
        startStyledTag(el, attrs, "th");
    }

    private void startTableRow(SpannableStringBuilder el, TagAttributes attrs) {
        return;
    }

    private void startTable(SpannableStringBuilder el, TagAttributes attrs) {
        return;
    }
}
