/*
 * Maps font family names to font files under the assets "fonts" folder and applies the resulting
 * Typeface to TextViews. The name-to-file table and the default font name and file are read from
 * fonts/FontsMapping.xml into static fields on the first lookup through resolveFontFile or
 * getTypeface. findFont tries candidate names in order and reports which one loaded. getTypeface
 * always yields a Typeface, falling back from the mapped file to the default file and then to a
 * built-in Android face. Typefaces are loaded and memoized through TypefaceCache.
 */
package app.data;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.util.Xml;
import android.widget.TextView;

import app.core.ElementInfo;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class FontManager {

    /**
     * Result of findFont: the name that matched and its asset file, where file is null when
     * nothing could be loaded.
     */
    public static class FontMatch {
        public String name;
        public String file;

        FontMatch(String name, String file) {
            this.name = name;
            this.file = file;
        }
    }

    /**
     * When false, findFont and getTypeface skip asset fonts and use only element names or built-in
     * faces.
     */
    static boolean fontsEnabled = true;
    static HashMap<String, String> fontMapping;
    /**
     * Both defaults stay null until loadFontMapping has run, and each run of it overwrites them.
     */
    static String defaultFontFile;
    static String defaultFontName;

    /**
     * Tests a file by actually loading it, so a passing check also leaves the Typeface in
     * TypefaceCache. A null file yields false.
     */
    private static Pair<String, Boolean> checkFontFile(Context context, String file) {
        boolean found = loadTypeface(context, file) != null;

        return new Pair<String, Boolean>(file, found);
    }

    /**
     * If the asset cannot be opened the map comes back empty, and a parse error keeps the pairs
     * read before it.
     */
    private static HashMap<String, String> loadFontMapping(Context context) {
        HashMap<String, String> result = new HashMap<String, String>();

        InputStream file = null;
        String name, value;

        try {
            file = context.getAssets().open("fonts/FontsMapping.xml");
        } catch (Exception e) {
        }

        if (file != null) {
            try {
                XmlPullParser parser = Xml.newPullParser();

                parser.setInput(file, null);

                try {
                    // Holds the most recent text node. Each closing tag files that text by tag
                    // name, and a pair is recorded once both its name and its file have closed, in
                    // either order. Example:
                    // <custFontName>Arial</custFontName><custFontFile>arial.ttf</custFontFile>
                    // adds "Arial" -> "arial.ttf".
                    String text = null;
                    name = value = null;

                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.TEXT:
                                text = parser.getText();
                                break;

                            case XmlPullParser.END_TAG:
                                if (parser.getName().equals("custFontName")) {
                                    name = text;
                                } else if (parser.getName().equals("custFontFile")) {
                                    value = text;
                                } else if (parser.getName().equals("defaultFontName")) {
                                    defaultFontName = text;
                                } else if (parser.getName().equals("defaultFontFile")) {
                                    defaultFontFile = text;
                                }

                                if (name != null && value != null) {
                                    result.put(name, value);
                                    name = value = null;
                                }
                                break;
                        }

                        eventType = parser.next();
                    }
                } catch (Exception e) {
                }

                file.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    private static Pair<String, Boolean> resolveFontFile(Context context, String name) {
        if (fontMapping == null)
            fontMapping = loadFontMapping(context);

        // Fallback is off here, so a name missing from the mapping resolves to a null file and a
        // false result rather than to the default font.
        return checkFontFile(context, lookupFontFile(fontMapping, name, false, defaultFontFile));
    }

    /**
     * Example: with {"Arial" -> "arial.ttf"}, "Arial" gives "arial.ttf". "Foo" gives fallbackFile
     * when canFallback is true and null otherwise.
     */
    public static String lookupFontFile(HashMap<String, String> map, String name, boolean canFallback, String fallbackFile) {
        String file = null;

        if (name != null && map != null) {
            file = map.get(name);
            if (file != null)
                return file;
        }

        if (canFallback && fallbackFile != null) {
            return fallbackFile;
        }

        return null;
    }

    /**
     * Tries each family in array order, then the element's Name attribute, then the default file,
     * and returns the first that loads.
     */
    public static FontMatch findFont(Context context, String[] fontFamilies, ElementInfo element) {
        if (fontsEnabled) {
            if(fontFamilies != null && fontFamilies.length > 0)
            {
                for(int i=0; i<fontFamilies.length; i++)
                {
                    Pair<String, Boolean> result = resolveFontFile(context, fontFamilies[i]);

                    if (result.second) {
                        return new FontMatch(fontFamilies[i], result.first);
                    }
                }
            }
            if(element != null)
            {
                String name = element.getStringAttr("Name");
                if(name != null)
                {
                    Pair<String, Boolean> result = resolveFontFile(context, name);
                    if (result.second) {
                        return new FontMatch(name, result.first);
                    }
                }
            }

            // If nothing found use default.
            Pair<String, Boolean> result = checkFontFile(context, defaultFontFile);
            // defaultFontFile can still be null here if no earlier lookup has loaded the mapping,
            // and then this check fails.
            if (result.second) {
                return new FontMatch(defaultFontName, result.first);
            }
        }
        // Reached when fonts are disabled or nothing loaded: the element's name is returned with
        // no file.
        if(element != null) {
            String elementName = element.getStringAttr("Name");
            return new FontMatch(elementName, null);
        }

        return new FontMatch(null, null);
    }

    public static FontMatch findFontForFamily(Context context, String fontFamily, ElementInfo element) {
        String[] fontFamilies = parseFontFamilies(fontFamily);
        return findFont(context, fontFamilies, element);
    }

    /**
     * Any exception from creating the Typeface, such as a missing asset, becomes a null result.
     */
    static Typeface loadTypeface(Context context, String file) {
        if (context != null && file != null)
        {
            String filePath = "fonts/" + file;
            try
            {
                Typeface typeface = TypefaceCache.getCachedTypeface(context, filePath);
                return typeface;
            }
            catch (Exception e)
            {
            }
        }
        return null;
    }

    public static Typeface getTypeface(Context context, String fontFamily) {
        Typeface typeface = null;

        if (fontsEnabled) {
            if (fontMapping == null)
                fontMapping = loadFontMapping(context);

            // Fallback is on here, so an unmapped family loads the default file instead.
            String fontFile = lookupFontFile(fontMapping, fontFamily, true, defaultFontFile);

            typeface = loadTypeface(context, fontFile);

            if (typeface != null)
                return typeface;
        }

        // Keyword match on the family name when no asset font loaded. Anything else, including
        // null, gets sans-serif.
        if ("normal".equals(fontFamily)) {
            typeface = Typeface.DEFAULT;
        } else if ("serif".equals(fontFamily)) {
            typeface = Typeface.SERIF;
        } else if ("monospace".equals(fontFamily)) {
            typeface = Typeface.MONOSPACE;
        } else {
            typeface = Typeface.SANS_SERIF;
        }

        return typeface;
    }

    public static void applyTypeface(TextView text, ElementInfo element) {
        if (text != null) {
            // Only the presence of Bold and Italic is checked, and with both the style is
            // BOLD|ITALIC. A null element gives an empty family and the normal style.
            String family = element == null ? "" : element.getStringAttr("Name");
            int targetStyle = Typeface.NORMAL;
            if (element == null ? false : element.hasAttr("Bold")) {
                targetStyle |= Typeface.BOLD;
            }
            if (element == null ? false : element.hasAttr("Italic")) {
                targetStyle |= Typeface.ITALIC;
            }

            Typeface typeface = getTypeface(text.getContext(), family);

            text.setTypeface(typeface, targetStyle);
        }
    }

    public static void applyTypefaceStyle(TextView text, String family, boolean bold, boolean italic) {
        int targetStyle = Typeface.NORMAL;

        if (bold) {
            targetStyle |= Typeface.BOLD;
        }

        if (text != null) {
            if (italic) {
                targetStyle |= Typeface.ITALIC;
            }

            Typeface typeface = getTypeface(text.getContext(), family);

            text.setTypeface(typeface, targetStyle);
        }
    }

    /**
     * Example: "color:red;font-family:Arial;" with "Serif" gives "color:red;font-family:Serif;".
     * String.replace swaps every occurrence of the old value text anywhere in the style. A null
     * argument returns null, and a style without font-family comes back unchanged.
     */
    public static String replaceFontFamily(String style, String newFontFamily) {
        if (style != null && newFontFamily != null) {
            int start = style.indexOf("font-family:");
            if (start > -1) {
                int end = style.indexOf(";", start);
                if (end == -1)
                    end = style.length();
                style = style.replace(style.substring(start + "font-family:".length(), end), newFontFamily);
            }
        } else {
            style = null;
        }
        return style;
    }

    /**
     * Example: "font-family: \"Open Sans\", serif;" yields ["Open Sans", "serif"], with quotes
     * removed and spaces trimmed. A null style, or one without font-family, returns null.
     */
    public static String[] parseFontFamilies(String style) {
        String[] fontFamilies = null;
        int start = style != null ? style.indexOf("font-family:") : -1;

        if (style != null && start > -1) {
            int end = style.indexOf(";", start);
            if (end == -1)
                end = style.length();
            String[] parts = style.substring(start + "font-family:".length(), end).split(",");
            fontFamilies = new String[parts.length];
            for (int i = 0; i < parts.length; i++) {
                fontFamilies[i] = parts[i].replace("\"", "").trim();
            }
        }

        return fontFamilies;
    }

}
