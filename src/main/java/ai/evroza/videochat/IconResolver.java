/*
 * Maps a code string to a drawable, a badge drawable or a label string, using the same five
 * ordered code groups in all three lookups. Each lookup strips the code with replaceAll, tests the
 * result against the groups from first to fifth, and takes the first group that holds it. The
 * first group is split further by the code's prefix. Empty input and codes found in no group get a
 * fallback.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.Locale;

public class IconResolver {
    
    /**
     * Groups are plain int arrays; containsCode formats each entry as a string and compares it
     * with the stripped code.
     */
    final static private int firstCodes[] = {
    };
    
    /**
     * Second group: codes 200, 300, 400 and 500, which map to the anw icon, the ar0 badge and the
     * av8 label.
     */
    final static private int secondCodes[] = {200,300,400,500};
    
    final static private int thirdCodes[] = {
    };
    
    final static private int fourthCodes[] = {
    };
    
    final static private int fifthCodes[] = {
    };

    public static int resolveIconRes(String code) {
        // A null or empty code returns the default icon without any group check.
        if (TextUtils.isEmpty(code))
            return R.drawable.any;
        
        String icon = code.replaceAll("", "");
        if (containsCode(firstCodes, icon)) {
            // Inside the first group the prefix picks one of two icons; if neither prefix test
            // holds, control leaves the if chain and reaches the default icon below.
            if (code.startsWith("")) {
                return R.drawable.ao1;
            } else if (code.startsWith("")) {
                return R.drawable.anv;
            }
        } else if (containsCode(secondCodes, icon)) {
            return R.drawable.anw;
        } else if (containsCode(thirdCodes, icon)) {
            return R.drawable.anx;
        } else if (containsCode(fourthCodes, icon)) {
            return R.drawable.anz;
        } else if (containsCode(fifthCodes, icon)) {
            return R.drawable.ao0;
        }
        
        return R.drawable.any;
    }
    
    /**
     * Uses the same group order as resolveIconRes, but each group maps to a badge drawable in the
     * same position as its icon, with ar2 as the default.
     */
    public static int resolveBadgeRes(String code) {
        if (TextUtils.isEmpty(code))
            return R.drawable.ar2;
        
        String icon = code.replaceAll("", "");
        if (containsCode(firstCodes, icon)) {
            if (code.startsWith("")) {
                return R.drawable.ar5;
            } else if (code.startsWith("")) {
                return R.drawable.aqz;
            }
        } else if (containsCode(secondCodes, icon)) {
            return R.drawable.ar0;
        } else if (containsCode(thirdCodes, icon)) {
            return R.drawable.ar1;
        } else if (containsCode(fourthCodes, icon)) {
            return R.drawable.ar3;
        } else if (containsCode(fifthCodes, icon)) {
            return R.drawable.ar4;
        }
        
        return R.drawable.ar2;
    }
    
    public static String getIconLabel(String code) {
        // Returns null for null or empty input, but an empty string when the code is in no group,
        // so callers must handle both.
        if (TextUtils.isEmpty(code))
            return null;
        
        String icon = code.replaceAll("", "");
        String label = "";
        
        if (containsCode(firstCodes, icon)) {
            if (code.startsWith("")) {
                // Labels are loaded through the application context, so they come from the app's
                // current locale resources.
                label = AppContext.getContext().getString(R.string.ave);
            } else if (code.startsWith("")) {
                label = AppContext.getContext().getString(R.string.av7);
            }
        } else if (containsCode(secondCodes, icon)) {
            label = AppContext.getContext().getString(R.string.av8);
        } else if (containsCode(thirdCodes, icon)) {
            label = AppContext.getContext().getString(R.string.av_);
        } else if (containsCode(fourthCodes, icon)) {
            label = AppContext.getContext().getString(R.string.avb);
        } else if (containsCode(fifthCodes, icon)) {
            label = AppContext.getContext().getString(R.string.avd);
        }
        
        return label;
    }

    /**
     * Returns false for a null or empty group, or for an empty code, before any formatting is
     * done. Otherwise it scans the group linearly and formats each entry with Locale.US, so the
     * digits do not depend on the device locale.
     */
    private static boolean containsCode(int[] codes, String code) {
        if (codes == null
                || codes.length <= 0) {
            return false;
        }
        
        if (TextUtils.isEmpty(code)) {
            return false;
        }        

        for (int iconCode : codes) {
            if (TextUtils.equals(code, String.format(Locale.US, "", iconCode)))
                return true;
        }
        
        return false;
    }
}
