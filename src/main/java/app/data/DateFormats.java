/*
 * Maps the app locale to an integer id and turns that id into SimpleDateFormat date and time
 * patterns. localeId builds a string-to-id table once, then looks up the language_country of the
 * app locale. datePattern and timePattern each switch on the id, and dateTimePattern joins the two
 * with a space. An id that no switch lists falls to the defaults "M/d/yyyy" and "h:mm:ss a", and
 * that includes the 0 localeId returns for an unknown locale. These defaults are the same pair
 * that the table's en_US id 1033 selects.
 */
package app.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DateFormats {
    /**
     * Table from locale key (language_country) to id; it stays null until the first localeId call
     * fills it, and it is never rebuilt after that.
     */
    private static Map<String, Integer> localeCodes;

    // Short date pattern for a numeric locale code
    public static String datePattern(int localeCode) {
        String pattern;

        // Ids are grouped by shared pattern, so moving an id between groups changes its format,
        // and an id listed in no group takes the default branch. Example: ru_UA maps to -1 in
        // localeId, which lands here and gives "dd.MM.yyyy", so 5 March 2021 prints as 05.03.2021.
        switch(localeCode) {
            case -1:
            case 1031:
            case 1044:
            case 1048:
            case 1049:
            case 1055:
            case 1058:
            case 1059:
            case 1061:
            case 1067:
            case 1068:
            case 1071:
            case 1079:
            case 1087:
            case 1092:
            case 2055:
            case 2064:
            case 2068:
            case 2092:
            case 2115:
            case 3079:
            case 4103:
            case 4108:
            case 5127:
            case 6170:
            case 7194:
                pattern = "dd.MM.yyyy";
                break;

            case 1025:
            case 1027:
            case 1034:
            case 1036:
            case 1037:
            case 1040:
            case 1047:
            case 1056:
            case 1057:
            case 1066:
            case 1082:
            case 1086:
            case 1106:
            case 2049:
            case 2057:
            case 2058:
            case 2080:
            case 2110:
            case 3073:
            case 3082:
            case 4097:
            case 4105:
            case 4106:
            case 5130:
            case 5132:
            case 6153:
            case 6156:
            case 7178:
            case 8193:
            case 8201:
            case 8202:
            case 9217:
            case 9226:
            case 10241:
            case 10249:
            case 10250:
            case 11265:
            case 11273:
            case 11274:
            case 12289:
            case 12298:
            case 13313:
            case 14337:
            case 14346:
            case 15361:
            case 15370:
            case 16385:
            case 16394:
            case 17418:
            case 18442:
            case 19466:
            case 20490:
                pattern = "dd/MM/yyyy";
                break;

            case 1091:
                pattern = "dd/MM yyyy";
                break;

            case 1026:
                pattern = "dd.M.yyyy";
                break;

            case 1028:
                // A single M and d drop leading zeros, so 5 March 2021 prints as 2021/3/5.
                pattern = "yyyy/M/d";
                break;

            case 1029:
            case 1035:
            case 1039:
            case 1050:
            case 1060:
            case 2074:
            case 2077:
            case 3098:
            case 11290:
            case 12314:
                pattern = "d.M.yyyy";
                break;

            case 1030:
            case 1080:
            case 1081:
            case 1097:
            case 1102:
            case 1103:
            case 1111:
            case 2070:
            case 5121:
            case 6145:
            case 7169:
            case 13322:
                pattern = "dd-MM-yyyy";
                break;

            case 1032:
            case 1046:
            case 1054:
            case 3076:
            case 4100:
            case 5124:
            case 18441:
                pattern = "d/M/yyyy";
                break;

            case 1033:
            case 1089:
            case 12297:
            case 13321:
                pattern = "M/d/yyyy";
                break;

            case 1038:
                // The dots and spaces are literal characters, so 5 March 2021 prints as "2021. 03.
                // 05.".
                pattern = "yyyy. MM. dd.";
                break;

            case 1041:
            case 1065:
            case 1069:
            case 1078:
            case 7177:
                pattern = "yyyy/MM/dd";
                break;

            case 1042:
            case 1045:
            case 1052:
            case 1053:
            case 3084:
                // Year-first order with padded fields, e.g. 2021-03-05.
                pattern = "yyyy-MM-dd";
                break;

            case 1043:
                pattern = "d-M-yyyy";
                break;

            case 1051:
                pattern = "d. M. yyyy";
                break;

            case 1062:
            case 1063:
                pattern = "yyyy.MM.dd.";
                break;

            case 2052:
                pattern = "yyyy-M-d";
                break;

            case 2060:
            case 2067:
            case 3081:
            case 5129:
                pattern = "d/MM/yyyy";
                break;

            case 6154:
            case 9225:
                pattern = "MM/dd/yyyy";
                break;

            // Covers the 0 returned for an unmatched locale and any other unlisted id; it equals
            // the 1033 pattern, so an unknown locale reads dates month first.
            default:
                pattern = "M/d/yyyy";
        }

        return pattern;
    }

    /**
     * Joins the date and time patterns for the same id with one space: 1033 gives "M/d/yyyy
     * h:mm:ss a", and 1031 (de_DE in the table) gives "dd.MM.yyyy HH:mm:ss".
     */
    public static String dateTimePattern(int localeCode) {
        return DateFormats.datePattern(localeCode) + " " + DateFormats.timePattern(localeCode);
    }

    /**
     * Returns the id for the app locale, or 0 when its language_country key is not in the table.
     * The table is filled on the first call and kept in a static field, but the locale is read
     * again on every call, so a locale change is picked up without rebuilding.
     */
    public static int localeId() {
        if (DateFormats.localeCodes == null) {
            DateFormats.localeCodes = new HashMap<String, Integer>();
            // Keys must line up index by index with the ids below; both arrays hold 103 entries,
            // and inserting or removing one key without its id shifts every later pairing.
            String[] codes = new String[] {"da_DK", "de_DE", "de_CH", "en_GB", "en_US", "es_ES", "fr_BE", "fr_CH", "fr_FR", "fr_CA", "it_CH", "it_IT", "ja_JP", "ko_KR","nl_BL", "nl_NL", "pl_PL", "pt_BR", "ru_RU", "sv_SE", "zh_CN", "zh_TW",
                    "ar_DZ", "ar_BH", "ar_EG", "ar_IQ", "ar_JO", "ar_KW", "ar_LB", "ar_LY", "ar_MA", "ar_OM", "ar_QA", "ar_SA", "ar_SY", "ar_TN", "ar_AE", "ar_YE",
                    "az_AZ", "en_BZ", "zh_SG", "zh_HK", "zh_MO", "en_HK", "en_AU", "en_BZ", "en_CA", "en_CB", "en_IE", "en_JM", "en_NZ", "en_PH", "en_ZA", "en_TT", "en_ZW", "en_SG",
                    "fr_LU", "gd_IE", "de_AT", "de_LI", "de_LU", "de_CH", "gu_IN",
                    "ms_MY", "ms_BN",
                    "no_NO", "pa_IN", "ro_RO", "rm_CH",
                    "sr_RS", "sr_BA",
                    "es_ES", "es_AR", "es_BO", "es_CL", "es_CO", "es_CR", "es_DO", "es_EC", "es_GT", "es_HN", "es_MX", "es_NI", "es_PA", "es_PE", "es_PR", "es_UY", "es_VE", "es_SV", "es_PY",
                    "pt_BR", "pt_PT",
                    "ru_MA",
                    "sv_SE", "sv_FI",
                    "cy_GB",
                    "ur_IN",
                    "en_VI", "haw_US", "mt_MT", "ru_UA", "sr_ME", "es_US"
            };
            // Some ids repeat for different keys, such as 1033 for en_US, en_VI and haw_US, so
            // several locales share one format.
            int[] ids = new int[] {1030, 1031, 2055, 2057, 1033, 3082, 2060, 4108, 1036, 3084, 2064, 1040, 1041, 1042, 2067, 1043,
                    1045, 1046, 1049, 1053, 2052, 1028, 5121, 15361, 3073, 2049, 11265, 13313, 12289, 4097, 6145, 8193, 16385, 1025, 10241, 7169, 14337, 9217,
                    2092, 1068, 4100, 3076, 5124, 15369, 3081, 10249, 4105, 9225, 6153, 8201, 5129, 13321, 7177, 11273, 12297, 18441, 5132, 2108, 3079, 5127, 4103, 2055,
                    1095, 1086,
                    2110, 1044,
                    1094,  1048, 1047, 3098, 7194,
                    1034, 11274, 16394, 13322, 9226, 5130, 7178, 12298, 4106, 18442, 2058, 19466, 6154, 10250, 20490, 14346, 8202, 17418, 15370,
                    1046, 2070,   2073,
                    1053,  2077,
                    1106,  2080, 1033, 1033,  1082,
                    -1,  12314, 21514};
            // Later put calls replace earlier ones, so a key listed twice keeps its last id: es_ES
            // ends as 1034 rather than 3082, and en_BZ as 10249 rather than 1068.
            for (int i = 0; i < codes.length; i++)
                DateFormats.localeCodes.put(codes[i], ids[i]);
        }

        Locale locale = StyleUtils.getAppLocale();
        // The key uses whatever getLanguage returns, which may be two or three letters, so a table
        // key must match that spelling exactly, as haw_US does.
        String key = locale.getLanguage() + "_" + locale.getCountry();
        Integer val = DateFormats.localeCodes.get(key);
        // 0 is not a listed case in either switch, so callers get the default patterns.
        return  val != null ? val : 0;
    }

    // Time pattern for a numeric locale code
    public static String timePattern(int localeCode) {
        String pattern;

        // Uses the same ids as datePattern but groups them differently. H is 0-23 hours, HH the
        // same zero-padded, h and hh are 1-12 hours, and a is the AM/PM marker, which some ids
        // place before the time. Example: 1028 (zh_TW in the table) gives "a hh:mm:ss", so
        // 14:05:09 reads as the PM marker followed by 02:05:09.
        switch(localeCode) {
            case -1:
            case 1029:
            case 1034:
            case 1035:
            case 1038:
            case 1040:
            case 1041:
            case 1043:
            case 1049:
            case 1050:
            case 1051:
            case 1054:
            case 1057:
            case 1058:
            case 1059:
            case 1060:
            case 1061:
            case 1062:
            case 1067:
            case 1068:
            case 1079:
            case 1086:
            case 1087:
            case 1092:
            case 2052:
            case 2060:
            case 2067:
            case 2070:
            case 2074:
            case 2092:
            case 2110:
            case 3076:
            case 3082:
            case 3098:
            case 5121:
            case 5124:
            case 6145:
            case 6170:
            case 7169:
            case 7194:
            case 11290:
            case 12298:
            case 12314:
            case 13322:
                pattern = "H:mm:ss";
                break;

            case 1026:
            case 1027:
            case 1030:
            case 1031:
            case 1036:
            case 1037:
            case 1039:
            case 1044:
            case 1045:
            case 1046:
            case 1047:
            case 1048:
            case 1053:
            case 1055:
            case 1063:
            case 1069:
            case 1071:
            case 1080:
            case 1081:
            case 1082:
            case 1091:
            case 1097:
            case 1102:
            case 1103:
            case 1106:
            case 1111:
            case 2055:
            case 2057:
            case 2064:
            case 2068:
            case 2077:
            case 2115:
            case 3079:
            case 3084:
            case 4103:
            case 4108:
            case 5127:
            case 5132:
            case 6153:
            case 6156:
                pattern = "HH:mm:ss";
                break;

            case 1025:
            case 1065:
            case 2049:
            case 2058:
            case 3073:
            case 4097:
            case 4106:
            case 5130:
            case 6154:
            case 7178:
            case 8193:
            case 8201:
            case 8202:
            case 9217:
            case 9226:
            case 10241:
            case 10250:
            case 11265:
            case 11274:
            case 12289:
            case 13313:
            case 14337:
            case 14346:
            case 15361:
            case 15370:
            case 16385:
            case 16394:
            case 17418:
            case 18442:
            case 19466:
            case 20490:
                pattern = "hh:mm:ss a";
                break;

            case 1032:
            case 1033:
            case 1056:
            case 1066:
            case 1089:
            case 3081:
            case 4105:
            case 5129:
            case 9225:
            case 12297:
            case 13321:
                pattern = "h:mm:ss a";
                break;

            case 1028:
                pattern = "a hh:mm:ss";
                break;

            case 1042:
            case 4100:
                pattern = "a h:mm:ss";
                break;

            case 1052:
                // Dots separate every field, including the one before the marker, so 14:05:09
                // prints as 2.05.09, then a dot and the PM marker.
                pattern = "h.mm.ss.a";
                break;

            case 1094:
                pattern = "tt hh:mm:ss";
                break;

            case 2080:
            case 18441:
                pattern = "h:mm:ss tt";
                break;

            case 1078:
            case 7177:
            case 10249:
            case 11273:
                pattern = "hh:mm:ss";
                break;

            // Unlisted ids, including 0, get the same 12-hour pattern as 1033.
            default:
                pattern = "h:mm:ss a";
        }

        return pattern;
    }
}
