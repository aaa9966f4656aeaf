/*
 * Builds the login screen configuration from two bundled JSON resources, a project document and a
 * server document, and serves it through a lazily created singleton plus static accessors over the
 * resulting maps. load parses both documents and points config at the server map. It then uses
 * ConfigMerger to merge the project's top-level Default into each project entry and to combine the
 * project Default of three authentication sections with the server's own Default. Finally every
 * server entry is merged with its section's Default. Display strings are replaced with localized
 * resources along the way, and the static getters fall back to a shared empty map for missing
 * sections.
 */
package com.ralrerix.android.infrastructure;

import app.data.JsonUtils;
import app.data.StreamUtil;
import app.logging.AppLog;
import com.ralrerix.android.R;

import android.content.res.Resources;
import android.graphics.Color;

import com.ralrerix.android.MstrApplication;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class LoginConfig {
    /**
     * Created and loaded once inside getInstance; load edits the parsed maps in place, so later
     * readers see merged, localized values.
     */
    private static LoginConfig instance;
    /**
     * Server document after load, shaped as section name to entry name to entry map, where a
     * section may hold a Default entry.
     */
    private Map<String, Object> config;
    /**
     * Shared fallback for absent or non-map values; put is overridden to store nothing, so
     * localizeConfig writing into a missing section leaves this map empty for every other caller.
     */
    private static final Map<String, Object> EMPTY_MAP = new HashMap<String, Object>() {
        public Object put(String key, Object value) {
            return null;
        }
    };
    /**
     * Returned by getAuthenticationParameters when no array is present; mergeWithDefault compares
     * against it by identity to tell an absent array from a present one.
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Wraps one parsed document and merges maps within it or from another merger; the helpers edit
     * the wrapped maps in place and may add empty sections as they go.
     */
    private class ConfigMerger {
        Map<String, Object> config;

        ConfigMerger(Map<String, Object> config) {
            this.config = config;
        }

        /**
         * Recursively copies maps into new HashMaps and returns Integer and String values as they
         * are. Arrays are copied element by element only when shallow is false and they are
         * non-empty. With shallow true, any array, even one nested inside a map, comes back as
         * null, as do empty arrays and values of any other type such as booleans or doubles.
         */
        private Object deepCopy(Object value, boolean shallow) {
            if (value instanceof Map) {
                Map<String, Object> map = new HashMap<String, Object>();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>)value).entrySet()) {
                    map.put(entry.getKey(), deepCopy(entry.getValue(), shallow));
                }
                return map;
            }
            if (value instanceof Integer) return value;
            if (value instanceof String) return value;
            if (!shallow && value instanceof Object[]) {
                Object[] origArray = (Object[])value;
                if (origArray.length > 0) {
                    Object[] newArray = new Object[origArray.length];
                    for (int i = 0; i < origArray.length; i++) {
                        newArray[i] = deepCopy(origArray[i], false);
                    }
                    return newArray;
                }
            }
            return null;
        }

        /**
         * Returns section sectionName's Default map, creating an empty section and an empty
         * Default in the wrapped config when either is missing.
         */
        private Map<String, Object> getDefaultOf(String sectionName) {
            Map<String, Object> section = getOrCreateSection(sectionName);
            return getOrCreateMap(section, "Default");
        }

        /**
         * Produces a new map: a full copy of defaultCfg with child's values merged over it, so the
         * default itself is left untouched. mergeInto does not carry arrays over, so child's
         * Authentication Parameters array, when present, is copied in afterwards and replaces the
         * default's. Returns null when defaultCfg is not a HashMap, null included.
         */
        private Map<String, Object> mergeWithDefault(Map<String, Object> child, Map<String, Object> defaultCfg) {
            if (!(defaultCfg instanceof HashMap)) {
                return null;
            }
            HashMap<String, Object> copy = (HashMap<String, Object>)deepCopy(defaultCfg, false);
            mergeInto(child, copy);
            Object[] params = LoginConfig.getAuthenticationParameters(child);
            // Identity with EMPTY_ARRAY means child had no array, so the copied default array
            // stays.
            if (params != LoginConfig.EMPTY_ARRAY && copy != null)
                copy.put("Authentication Parameters", deepCopy(params, false));
            return copy;
        }

        /**
         * Merges source into target recursively, overwriting only String and Integer leaves and
         * descending into maps found on both sides. Keys missing from target get a shallow copy,
         * so arrays arrive there as null; arrays or other values for keys already in target leave
         * target's value alone. Example: target {Title:{Text:"A",Size:1}} and source
         * {Title:{Text:"B"}} give {Title:{Text:"B",Size:1}}. A null target is replaced by a new
         * map, which is returned.
         */
        private Map<String, Object> mergeInto(Map<String, Object> source, Map<String, Object> target) {
            if (target == null) {
                target = new HashMap<String, Object>();
            }
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (target.containsKey(key)) {
                    if (value instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> nestedSrc = (Map<String, Object>) value;
                        @SuppressWarnings("unchecked")
                        Map<String, Object> nestedTgt = (Map<String, Object>) target.get(key);
                        target.put(key, mergeInto(nestedSrc, nestedTgt));
                    } else if ((value instanceof String) || (value instanceof Integer)) {
                        target.put(key, value);
                    }
                } else {
                    target.put(key, deepCopy(value, true));
                }
            }
            return target;
        }

        /**
         * Rebuilds this document's Default for one section from other's Default, with this
         * document's values winning, and stores the result back under Default.
         */
        private void mergeSection(ConfigMerger other, String sectionName) {
            Map<String, Object> myDefault = getDefaultOf(sectionName);
            Map<String, Object> otherDefault = other.getDefaultOf(sectionName);
            Map<String, Object> merged = mergeWithDefault(myDefault, otherDefault);
            getOrCreateSection(sectionName).put("Default", merged);
        }

        /**
         * A value that is missing or not a map is replaced in parent by a new empty map, so
         * callers get a map they can write into.
         */
        private Map<String, Object> getOrCreateMap(Map<String, Object> parent, String key) {
            Object child = parent.get(key);
            Map<String, Object> result;
            if (child != null && (child instanceof Map)) {
                result = (Map<String, Object>) child;
            } else {
                result = new HashMap<String, Object>();
                parent.put(key, result);
            }
            return result;
        }

        private Map<String, Object> getOrCreateSection(String serviceType) {
            return getOrCreateMap(config, serviceType);
        }

        /**
         * Used on the project document: merges its top-level Default into every map entry of every
         * other section, each section's own Default included, and localizes the result. Every
         * top-level value except Default must be a map, or the cast throws. setValue swaps values
         * without adding or removing keys, so iteration can continue.
         */
        @SuppressWarnings("unchecked")
        public void applyDefaults() {
            Map<String, Object> defaults = (Map<String, Object>)config.get("Default");
            for (Map.Entry<String, Object> section : config.entrySet()) {
                if (section.getKey().equals("Default")) continue;
                for (Map.Entry<String, Object> part : ((Map<String, Object>) section.getValue()).entrySet()) {
                    Object value = part.getValue();
                    if (value instanceof Map) {
                        Map<String, Object> section2 = (Map<String, Object>)value;
                        Map<String, Object> section2Merged = mergeWithDefault(section2, defaults);
                        localizeConfig(section2Merged);
                        part.setValue(section2Merged);
                    }
                }
            }
        }

        /**
         * Fixed list of the sections whose Default is combined across the two documents; any other
         * server section keeps its own Default unchanged.
         */
        void mergeFrom(ConfigMerger other) {
            mergeSection(other, "Server Authentication");
            mergeSection(other, "Project Authentication");
            mergeSection(other, "Change Password");
        }

        /**
         * Used on the server document after mergeFrom: in each section, entries other than Default
         * become their section's Default merged with the entry and are localized, while the
         * Default entry is localized in place. It walks the outer config, which load has set to
         * this merger's map.
         */
        @SuppressWarnings("unchecked")
        void applyAllDefaults() {
            for (Map.Entry<String, Object> service : LoginConfig.this.config.entrySet()) {
                Map<String, Object> serviceConfig = (Map<String, Object>) service.getValue();
                for (Map.Entry<String, Object> derivedServiceConfig : serviceConfig.entrySet()) {
                    Object value = derivedServiceConfig.getValue();
                    if (value instanceof Map) {
                        if (!(derivedServiceConfig.getKey()).equals("Default")) {
                            Map<String, Object> defaultCfg = (Map<String, Object>) serviceConfig.get("Default");
                            Map<String, Object> mergedServiceCfg;
                            mergedServiceCfg = mergeWithDefault((Map<String, Object>)value, defaultCfg);
                            derivedServiceConfig.setValue(mergedServiceCfg);
                            localizeConfig(mergedServiceCfg);
                        } else {
                            localizeConfig((Map<String, Object>)value);
                        }
                    }
                }
            }
        }
    }

    /**
     * A Background Color that is present but not a map is read as EMPTY_MAP, whose missing
     * components all default to 255, giving opaque white just as when the key is absent.
     */
    public static int getBackgroundColor(Map<String, Object> config) {
        Object color = config.get("Background Color");
        if (color != null) {
            Map<String, Object> colorMap = asMap(color);
            return parseColor(colorMap);
        }
        return Color.WHITE;
    }

    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> result = (Map<String, Object>)value;
            return result;
        }
        return EMPTY_MAP;
    }

    /**
     * The text getters return null when the section or key is missing, since EMPTY_MAP holds
     * nothing.
     */
    public static String getFooterText(Map<String, Object> config) {
        return (String) getFooter(config).get("Text");
    }

    public static int getForgetPasswordColor(Map<String, Object> config) {
        return getFontColor(getForgetPasswordSection(config));
    }

    public static Map<String, Object> getForgetPasswordSection(Map<String, Object> config) {
        return asMap(config.get("Forget Password"));
    }

    public static String getForgetPasswordText(Map<String, Object> config) {
        return (String) getForgetPasswordSection(config).get("Text");
    }

    public static Map<String, Object> getHeaderSection(Map<String, Object> config) {
        return asMap(config.get("Header"));
    }

    public static String getHeaderText(Map<String, Object> config) {
        return (String) getHeaderSection(config).get("Text");
    }

    public static String getIconImage(Map<String, Object> config) {
        return (String) config.get("icon Image");
    }

    public static Map<String, Object> getLoginButton(Map<String, Object> config) {
        return asMap(config.get("Login Button"));
    }

    public static String getLoginButtonTitle(Map<String, Object> config) {
        return (String) getLoginButton(config).get("Title");
    }

    public static Map<String, Object> getTitleSection(Map<String, Object> config) {
        return asMap(config.get("Title"));
    }

    public static String getTitleText(Map<String, Object> config) {
        return (String) getTitleSection(config).get("Text");
    }

    public static Map<String, Object> getConfiguration(Map<?, ?> config) {
        return asMap(config.get("Configuration"));
    }

    private static int toInt(Object obj) {
        return toIntOrDefault(obj, 0);
    }

    /**
     * Integers pass through; strings go through Integer.decode, so "0x1F" and "#1F" give 31 and
     * "010" gives 8. Anything else, or an unparsable string, yields def.
     */
    private static int toIntOrDefault(Object obj, int def) {
        if (obj instanceof Integer) {
            return (Integer)obj;
        }
        int result = def;
        if (obj instanceof String) {
            try {
                result = Integer.decode((String)obj);
            } catch (NumberFormatException ignore) {
            }
        }
        return result;
    }

    /**
     * A missing Configuration or Default Selection yields 0.
     */
    public static int getDefaultSelection(Map<?, ?> config) {
        return toInt(getConfiguration(config).get("Default Selection"));
    }

    public static String getDefaultValue(Map<?, ?> config) {
        return (String) getConfiguration(config).get("Default Value");
    }

    public static String getKey(Map<?, ?> config) {
        return (String) config.get("Key");
    }

    public static String getLabel(Map<?, ?> config) {
        return (String) getConfiguration(config).get("Label");
    }

    public static String getPlaceholderText(Map<?, ?> config) {
        return (String) getConfiguration(config).get("Placeholder Text");
    }

    /**
     * Accepts a String[] directly, or an Object[] whose first element is a String, converting it
     * and writing the String[] back into Configuration so later calls take the first branch. An
     * empty array, a non-string first element or a missing list gives an empty array.
     */
    public static String[] getSelections(Map<?, ?> config) {
        if (config != null && config instanceof Map) {
            Object selectionList = getConfiguration(config).get("Selections");
            if (selectionList != null) {
                if (selectionList instanceof String[]) {
                    return (String[])selectionList;
                }
                if (selectionList instanceof Object[]) {
                    Object[] selectionArray = (Object[])selectionList;
                    if (selectionArray.length == 0 || !(selectionArray[0] instanceof String)) {
                        return new String[0];
                    }
                    String[] stringList = new String[selectionArray.length];
                    for (int i = 0; i < stringList.length; i++) {
                        stringList[i] = (String)selectionArray[i];
                    }
                    getConfiguration(config).put("Selections", stringList);
                    return stringList;
                }
            }
        }
        return new String[0];
    }

    /**
     * A missing or unreadable Type is 0, which localizeConfig handles the same as type 1.
     */
    public static int getType(Map<?, ?> config) {
        return toInt(config.get("Type"));
    }

    public static Object[] getAuthenticationParameters(Map<String, Object> config) {
        if (config != null && config instanceof Map) {
            Object obj = config.get("Authentication Parameters");
            if (obj instanceof Object[]) {
                return (Object[]) obj;
            }
        }
        return EMPTY_ARRAY;
    }

    public static Map<String, Object> getCancelButton(Map<String, Object> config) {
        return asMap(config.get("Cancel Button"));
    }

    public static String getCancelButtonTitle(Map<String, Object> config) {
        return (String) getCancelButton(config).get("Title");
    }

    /**
     * Looks up a drawable by resource name in the application's package; getIdentifier returns 0
     * when none matches, the same value used for a null or empty name.
     */
    public static int getDrawableId(String name) {
        if (name != null && !name.isEmpty()) {
            final MstrApplication app = MstrApplication.getInstance();
            final Resources resources = app.getResources();
            return resources.getIdentifier(name, "drawable", app.getPackageName());
        }
        return 0;
    }

    public static Map<String, Object> getEmptyMap() {
        return EMPTY_MAP;
    }

    /**
     * No Font map gives white, and a Font map without color keys also gives white through
     * parseColor's 255 defaults.
     */
    public static int getFontColor(Map<String, Object> config) {
        Map<String, Object> section = getFont(config);
        if (section != null) {
            return parseColor(section);
        }
        return Color.WHITE;
    }

    private static Map<String, Object> getFont(Map<String, Object> section) {
        if (section == null) {
            return null;
        }
        Object obj = section.get("Font");
        if (obj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)obj;
            return map;
        }
        return null;
    }

    /**
     * Falls back to "sans-serif" only when there is no Font map; a Font map lacking Name returns
     * null.
     */
    public static String getFontName(Map<String, Object> section) {
        Map<String, Object> font = getFont(section);
        if (font != null) {
            return (String) font.get("Name");
        }
        return "sans-serif";
    }

    public static Map<String, Object> getFooter(Map<String, Object> config) {
        return asMap(config.get("Footer"));
    }

    /**
     * Uses ARGB when present, otherwise the four components, each defaulting to 255 when missing
     * or unreadable, e.g. {Red:0} gives argb(255,0,255,255).
     */
    private static int parseColor(Map<String, Object> colorConfig) {
        String argbHex = (String) colorConfig.get("ARGB");
        if (argbHex == null) {
            int r = toIntOrDefault(colorConfig.get("Red"), 0xff);
            int g = toIntOrDefault(colorConfig.get("Green"), 0xff);
            int b = toIntOrDefault(colorConfig.get("Blue"), 0xff);
            int a = toIntOrDefault(colorConfig.get("Alpha"), 0xff);
            return Color.argb(a, r, g, b);
        } else {
            // Long.decode accepts 0x, # and leading-zero octal forms, and the cast keeps the low
            // 32 bits, so 0xFF336699 becomes the negative int Android uses for that color.
            int color = (int)Long.decode(argbHex).longValue();
            // An 8-character string such as "0x336699" carries no alpha, so full opacity is
            // forced; "0xFF336699", with 10 characters, keeps its own alpha.
            if (argbHex.length() == 8) color |= 0xff000000;
            return color;
        }
    }

    /**
     * Reads a raw resource as text; returns an empty string when there is no application instance.
     */
    static String readRawResource(int resourceId) {
        String data = "";
        final MstrApplication app = MstrApplication.getInstance();
        if (app != null) {
            final Resources resources = app.getResources();
            InputStream inputStream = resources.openRawResource(resourceId);
            data = StreamUtil.readLines(inputStream);
        }
        return data;
    }

    /**
     * Replaces each display string in one entry with its localized form, in place. An absent or
     * empty string becomes "", and writes into a missing section go to EMPTY_MAP and are dropped.
     * For each map-valued authentication parameter the Label is localized, then by Type: 0 or 1
     * also localize Placeholder Text and Default Value, 2 localizes every selection into a new
     * array, and other types only get the label.
     */
    @SuppressWarnings("unchecked")
    private void localizeConfig(Map<String, Object> serviceConfig) {
        String s;
        {
            s = localizeString(getLoginButtonTitle(serviceConfig));
            getLoginButton(serviceConfig).put("Title", s);
        }
        {
            s = localizeString(getCancelButtonTitle(serviceConfig));
            getCancelButton(serviceConfig).put("Title", s);
        }
        {
            s = localizeString(getFooterText(serviceConfig));
            getFooter(serviceConfig).put("Text", s);
        }
        {
            s = localizeString(getTitleText(serviceConfig));
            getTitleSection(serviceConfig).put("Text", s);
        }
        {
            s = localizeString(getHeaderText(serviceConfig));
            getHeaderSection(serviceConfig).put("Text", s);
        }
        {
            s = localizeString(getForgetPasswordText(serviceConfig));
            getForgetPasswordSection(serviceConfig).put("Text", s);
        }
        Object []el = getAuthenticationParameters(serviceConfig);
        for (Object e : el) {
            if (e instanceof Map) {
                s = localizeString(getLabel((Map)e));
                getConfiguration((Map)e).put("Label", s);
                switch(getType((Map)e)) {
                    case 0:
                    case 1:
                        s = localizeString(getPlaceholderText((Map)e));
                        getConfiguration((Map)e).put("Placeholder Text", s);
                        s = localizeString(getDefaultValue((Map)e));
                        getConfiguration((Map)e).put("Default Value", s);
                        break;
                    case 2:
                        String[] ss = getSelections((Map)e);
                        String[] localizedStrings = new String[ss.length];
                        // Null selections stay null in the new array.
                        for (int i = 0; i < ss.length; i++) {
                            if (ss[i] instanceof String) {
                                localizedStrings[i] = localizeString(ss[i]);
                            }
                        }
                        getConfiguration((Map)e).put("Selections", localizedStrings);
                        break;
                }
            }
        }
    }

    /**
     * Treats the text as the name of a string resource in the app package: a match returns that
     * resource's text, text that names no resource comes back unchanged, and null or empty becomes
     * "". A lookup that fails after a nonzero identifier also leaves the name as it is.
     */
    protected String localizeString(String originString) {
        String s = originString;
        if (s == null || s.isEmpty()) {
            return "";
        }

        final MstrApplication app = MstrApplication.getInstance();
        final Resources resources = app.getResources();

        int i = resources.getIdentifier(s, "string", app.getPackageName());
        if (i == 0) {
            return s;
        }

        try {
            s = resources.getString(i);
        } catch (Resources.NotFoundException e) {
        }
        return s;
    }

    public Map<String, Object> getProjectAuthentication() {
        return asMap(config.get("Project Authentication"));
    }

    /**
     * equals compares contents, so an auth type that is missing, not a map, or present but empty
     * falls back to the section's Default.
     */
    public Map<String, Object> getProjectAuthOrDefault(String authType) {
        Map<String, Object> projectAuth = asMap(getProjectAuthentication().get(authType));
        if (projectAuth.equals(EMPTY_MAP)) {
            return getDefaultProjectAuth();
        }
        return projectAuth;
    }

    protected String readProjectConfig() {
        return readRawResource(R.raw.projectConfig);
    }

    protected String readServerConfig() {
        return readRawResource(R.raw.serverConfig);
    }

    public Map<String, Object> getServerAuthentication() {
        return asMap(config.get("Server Authentication"));
    }

    /**
     * Same fallback as getProjectAuthOrDefault, applied to Server Authentication.
     */
    public Map<String, Object> getServerAuthOrDefault(String authType) {
        Map<String, Object> serverAuth = asMap(getServerAuthentication().get(authType));
        if (serverAuth.equals(EMPTY_MAP)) {
            return getDefaultServerAuth();
        }
        return serverAuth;
    }

    public Map<String, Object> getChangePassword() {
        return asMap(config.get("Change Password"));
    }

    public Map<String, Object> getDefaultChangePassword() {
        return asMap(getChangePassword().get("Default"));
    }

    public Map<String, Object> getDefaultProjectAuth() {
        return asMap(getProjectAuthentication().get("Default"));
    }

    public Map<String, Object> getDefaultServerAuth() {
        return asMap(getServerAuthentication().get("Default"));
    }

    /**
     * Both documents must parse before config is assigned; on a JSONException the error is logged
     * and load stops, leaving config as it was and skipping all merging. The steps must run in
     * this order: the project Defaults are completed and localized first, then combined under the
     * server Defaults, and only then are server entries merged with those Defaults.
     */
    public void load() {
        String productJson = readProjectConfig();
        String serverJson = readServerConfig();
        Map<String, Object> projCfg;
        Map<String, Object> servicesCfg;

        try {
            projCfg = JsonUtils.toMap(JsonUtils.parseJsonObject(productJson));
            servicesCfg = JsonUtils.toMap(JsonUtils.parseJsonObject(serverJson));
            config = servicesCfg;
        } catch (JSONException e) {
            AppLog.ignore(e);
            return;
        }

        ConfigMerger projConfig = new ConfigMerger(projCfg);
        projConfig.applyDefaults();

        ConfigMerger serverConfig = new ConfigMerger(servicesCfg);
        serverConfig.mergeFrom(projConfig);
        serverConfig.applyAllDefaults();
    }

    /**
     * Synchronized so concurrent first callers cannot create two instances; load runs while the
     * lock is held, so other callers wait until it finishes.
     */
    public static synchronized LoginConfig getInstance() {
        if (instance == null) {
            instance = new LoginConfig();
            instance.load();
        }
        return instance;
    }
}
