/*
 * Converts between numeric phone ids (pids), their Base64 text form (hids) and '+'-prefixed
 * international strings. It answers region, country code and calling prefix questions about them
 * through one shared PhoneNumberParser. The parser is created once under the class lock and
 * patched by reflection so that it knows calling codes 801 to 809, and region and country code
 * lookups lock on that parser while parsing. Decoding failures surface as -1, which flows on as
 * the string "+-1", so the prefix checks answer false for hids that cannot be decoded.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.Phonemetadata;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * phone number/hid etc helper class<br/>
 */
public class PhoneNumberHelper {

    /**
     * Set and read only inside getPhoneNumberUtil, under the class lock; other methods reach it
     * through that getter.
     */
    static PhoneNumberParser phoneUtil;
    /**
     * Cache for the hid of "+809105", filled on first use by getDefaultHid.
     */
    static String defaultHid;

    /**
     * Returns the parser even when patching fails, because the catch only logs. Callers may
     * therefore get an instance without the 801 to 809 entries.
     */
    static PhoneNumberParser createPhoneNumberUtil() {
        final PhoneNumberParser instance = PhoneNumberParser.getInstance();
        try {
            // Reads the parser's private code-to-region map by field name, so renaming that field
            // sends every patch step into the catch.
            final Field countryCallingCodeToRegionCodeMapField = PhoneNumberParser.class.getDeclaredField(
                "countryCallingCodeToRegionCodeMap");
            countryCallingCodeToRegionCodeMapField.setAccessible(true);
            final Map<Integer, List<String>> countryCallingCodeToRegionCodeMap = (Map<Integer, List<String>>) countryCallingCodeToRegionCodeMapField.get(
                instance);
            final List<String> codeList = new ArrayList<String>();
            // All nine codes share this one list object, and codes that are already present keep
            // their own entry.
            codeList.add("001");
            for (int ccode = 801; ccode <= 809; ccode++) {
                if (!countryCallingCodeToRegionCodeMap.containsKey(ccode)) {
                    countryCallingCodeToRegionCodeMap.put(ccode, codeList);
                }
            }
            final Field countryCodeToNonGeographicalMetadataMapField = PhoneNumberParser.class.getDeclaredField(
                "countryCodeToNonGeographicalMetadataMap");
            countryCodeToNonGeographicalMetadataMapField.setAccessible(true);
            final Map countryCodeToNonGeographicalMetadataMap = (Map) countryCodeToNonGeographicalMetadataMapField.get(
                instance);
            // Codes 801 to 809 reuse whatever metadata object is stored under 800 instead of
            // getting their own.
            final Object phoneMetadata801 = countryCodeToNonGeographicalMetadataMap.get(800);
            for (int ccode = 801; ccode <= 809; ccode++) {
                if (!countryCodeToNonGeographicalMetadataMap.containsKey(ccode)) {
                    countryCodeToNonGeographicalMetadataMap.put(ccode, phoneMetadata801);
                }
            }
        } catch (Throwable e) {
            FileLogger.error("unable to fix PhoneNumberUtil");
        }
        return instance;
    }

    public static PhoneNumberParser getPhoneNumberUtil() {
        synchronized (PhoneNumberHelper.class) {
            if (phoneUtil == null) {
                phoneUtil = createPhoneNumberUtil();
            }
            // Runs on every call, not only when the parser is first built, and while the class
            // lock is held.
            JarCacheCleaner.closeApkJarFiles();
        }
        return phoneUtil;
    }

    public static String pidToHid(long v) {
        // Encodes with flag 10, the same flag set parseHidDecimalFirst tries first, so hids made
        // here decode there on the first attempt.
        return android.util.Base64.encodeToString(HexCodec.longToBytes(v), 10);
    }

    /**
     * Tries flag 0 and then flag 10; an exception from a rejected string is swallowed. Returns -1
     * for null or when both attempts fail.
     */
    public static long parseHid(String hid) {
        if (hid != null) {
            byte[] b = null;
            try {
                b = android.util.Base64.decode(hid, 0);
            } catch (Throwable e) {
            }
            if (b == null) {
                try {
                    b = android.util.Base64.decode(hid, 10);
                } catch (Throwable e) {
                }
            }
            if (b != null) {
                return HexCodec.bytesToLong(b);
            }
        }
        return -1;
    }

    /**
     * tries base64 url-safe decoding first
     */
    public static long parseHidDecimalFirst(String hid) {
        // Same as parseHid with the two attempts swapped: flag 10 first, then 0.
        if (hid != null) {
            byte[] b = null;
            try {
                b = android.util.Base64.decode(hid, 10);
            } catch (Throwable e) {
            }
            if (b == null) {
                try {
                    b = android.util.Base64.decode(hid, 0);
                } catch (Throwable e) {
                }
            }
            if (b != null) {
                return HexCodec.bytesToLong(b);
            }
        }
        return -1;
    }

    public static String formatHid(String hid) {
        try {
            // Normalizes a hid by decoding and re-encoding it. A hid that cannot be decoded
            // becomes the encoding of -1, and "" is returned only when something here throws.
            return PhoneNumberHelper.pidToHid(parseHidDecimalFirst(hid));
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed format hid: " + hid, e);
            return "";
        }
    }

    public static String getRegionForHid(String hid) {
        // A hid that cannot be decoded reaches getRegionForPid as -1.
        return getRegionForPid(parseHid(hid));
    }

    public static String getRegionForPid(long pid) {
        String defaultRegion = "CN";
        PhoneNumberParser pnu = getPhoneNumberUtil();
        // Locks the shared parser so that parses from different threads do not overlap.
        synchronized (pnu) {
            try {
                // The '+' prefix makes the pid parse as an international number. "CN" is passed as
                // the default region and is also the answer on any failure.
                PhoneNumberData.PhoneNumber2 pn = pnu.parse("+" + pid, defaultRegion);
                return pnu.getRegionCodeForCountryCode(pn.getCountryCode());
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("failed parse pid: " + pid, e);
                return defaultRegion;
            }

        }
    }

    public static int getCountryCodeForHid(String hid) {
        return getCountryCodeForPid(parseHid(hid));
    }

    public static int getCountryCodeForPid(final long pid) {
        String defaultRegion = "CN";
        // Returned whenever parsing throws, so a failed lookup looks the same as a real 86.
        int defaultCountryCode = 86;
        final PhoneNumberParser pnu = getPhoneNumberUtil();
        synchronized (pnu) {
            try {
                PhoneNumberData.PhoneNumber2 pn = pnu.parse("+" + pid, defaultRegion);
                return pn.getCountryCode();
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("failed parse pid: " + pid, e);
                return defaultCountryCode;
            }

        }
    }

    /**
     * the return string, which is prefixed with '+'<br/>
     */
    public static String toInternationalNumber(final long pid) {
        // Example: pid 809105 gives "+809105", and the -1 from a failed decode gives "+-1".
        return "+" + pid;
    }

    public static String hidToInternationalNumber(final String hid) {
        return toInternationalNumber(parseHid(hid));
    }

    /**
     * Only strings starting with '+' are parsed. Example: "+809105" gives 809105, while "809105",
     * an empty or null string, or digits that overflow a long all give -1.
     */
    public static long parseInternationalNumber(final String ne164Number) {
        if (!TextUtils.isEmpty(ne164Number)) {
            final char firstChar = ne164Number.charAt(0);
            if (firstChar == '+') {
                try {
                    return Long.parseLong(ne164Number.substring(1));
                } catch (Throwable e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    public static String internationalNumberToHid(final String ne164Number) {
        final long pid = parseInternationalNumber(ne164Number);
        // Zero and negatives give "". That covers the -1 failure value and a string like "+-5",
        // which parses to -5.
        if (pid > 0) {
            return pidToHid(pid);
        } else {
            return "";
        }
    }

    /**
     * get the calling prefix for region code.<br/>
     * <p/>
     * This function will return null when failed to get a valid calling code.<br/>
     */
    public static String getCallingCodeForRegion(String regionCode) {
        if (TextUtils.isEmpty(regionCode)) {
            return null;
        }
        // Upper-cased so that lower-case region codes also match.
        regionCode = regionCode.toUpperCase();
        final StringBuffer sb = new StringBuffer();
        final PhoneNumberParser util = PhoneNumberHelper.getPhoneNumberUtil();
        int code = 0;
        try {
            code = util.getCountryCodeForRegion(regionCode);
        } catch (Exception e) {
            FileLogger.error("some error happens while getCountryCodeForRegion with PhoneNumberUtil , msg:" + e.getMessage());
        }
        // Zero or less means the lookup failed or threw, and the caller gets null, not an empty
        // string.
        if (code <= 0) {
            return null;
        }
        sb.append(Integer.toString(code));
        // Only code 1 is extended with leading digits; any other code is returned alone.
        if (code != 1) {
            return sb.toString();
        }
        try {
            // Reaches getMetadataForRegion by reflection. A missing method, null metadata or a
            // failed invocation lands in the catch and returns just "1".
            final Method getMetadataForRegion = ClassLoaderUtil.findMethod(PhoneNumberParser.class,
                "getMetadataForRegion", String.class);
            final Phonemetadata.PhoneMetadata metadata = (Phonemetadata.PhoneMetadata) getMetadataForRegion.invoke(
                util, new Object[]{regionCode});
            if (metadata.hasLeadingDigits()) {
                String leadingDigits = metadata.getLeadingDigits();
                // A leading-digits value with any non-digit is treated as a pattern and ignored.
                // For example, "264" gives "1264", while a value containing a bracket gives "1".
                for (int i = 0; i < leadingDigits.length(); i++) {
                    if (!Character.isDigit(leadingDigits.charAt(i))) {
                        return sb.toString();
                    }
                }
                if (leadingDigits != null) {
                    sb.append(leadingDigits);
                }
            }
        } catch (Exception e) {
            return sb.toString();
        }
        return sb.toString();
    }

    /**
     * judge whether the hid is with country code 801.<br/>
     */
    public static boolean isNumber801(final String hid) {
        if (TextUtils.isEmpty(hid))
            return false;
        // A plain prefix test on the "+pid" string, so any pid whose decimal form starts with 801
        // matches; pid 8015 gives "+8015" and matches.
        return hidToInternationalNumber(hid).startsWith("+801");
    }

    public static boolean isNumber802Or803(final String hid) {
        if (TextUtils.isEmpty(hid))
            return false;

        String inter = hidToInternationalNumber(hid);
        // True when the pid's decimal form starts with either 802 or 803.
        return inter.startsWith("+802") || inter.startsWith("+803");
    }

    public static boolean isNumber802(final String hid) {
        if (TextUtils.isEmpty(hid))
            return false;

        String inter = hidToInternationalNumber(hid);
        if (inter == null)
            return false;

        return inter.startsWith("+802");
    }

    public static boolean isNumber803(final String hid) {
        if (TextUtils.isEmpty(hid))
            return false;
        return hidToInternationalNumber(hid).startsWith("+803");
    }

    public static boolean isNumber809(final String hid) {
        if (TextUtils.isEmpty(hid))
            return false;
        return hidToInternationalNumber(hid).startsWith("+809");
    }

    public static boolean isNumber809Strict(final String hid) {
        if (TextUtils.isEmpty(hid))
            return false;
        final String strNumber = hidToInternationalNumber(hid);
        if (!TextUtils.isEmpty(strNumber)) {
            return strNumber.startsWith("+809");
        }
        return false;
    }

    /**
     * judge whether region number is possible<br/>
     */
    public static boolean isPossibleNumber2(final String phonestr, String defaultRegion) {
        // Parses with the patched shared instance but checks possibility through
        // PhoneNumberParser.getInstance(). Any parse exception logs its message and yields false.
        final PhoneNumberParser phoneUtil = PhoneNumberHelper.getPhoneNumberUtil();
        try {
            final PhoneNumberData.PhoneNumber2 number2 = phoneUtil.parse(phonestr, defaultRegion);
            return PhoneNumberParser.getInstance().isPossibleNumber(number2);
        } catch (final Exception e) {
            /**
             * We get an error in case the string cannot be parsed.
             */
            FileLogger.info(e.getMessage());
            return false;
        }
    }

    public static String getDefaultHid() {
        if (defaultHid == null) {
            // Computed once by encoding pid 809105 with pidToHid, then kept in the static field.
            defaultHid = PhoneNumberHelper.internationalNumberToHid("+809105");
        }
        return defaultHid;
    }

    public static boolean isDefaultHid(final String hidToMatch) {
        if (defaultHid == null) {
            defaultHid = getDefaultHid();
        }
        // A null hidToMatch gives false.
        return defaultHid.equals(hidToMatch);
    }
}
