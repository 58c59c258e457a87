/*
 * Turns language codes into display names, using two parallel string-array resources, and builds
 * one comma-separated description. describeLanguages puts the native language's name first, then
 * the joined names of the other languages, and logs the inputs and results. Codes with no match in
 * the resources are left out.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.List;

public class LanguageNames {

    /**
     * If the native code has a name, the joined list is appended after ", ". If only the list
     * yields names, the joined list is returned as is. If neither yields anything, the result is
     * "".
     */
    public static String describeLanguages(String nativeLanguage, List<String> languages) {
        Logger.info("nativeLanguage:" + nativeLanguage + ", languages:" + languages);
        
        String languageName = getLanguageName(nativeLanguage);
        String otherLanguage = joinLanguageNames(languages);
        Logger.info("languageName:" + languageName + ", otherLanguage:" + otherLanguage);
        
        String languageDesc = "";
        if (!TextUtils.isEmpty(languageName)) {
            languageDesc += languageName;
        }
        
        if (!TextUtils.isEmpty(otherLanguage)) {
            if (!TextUtils.isEmpty(languageDesc)) {
                languageDesc += ", " + otherLanguage;
            } else {
                languageDesc = otherLanguage;
            }
        }
        Logger.info("languageDesc:" + languageDesc);
        
        return languageDesc;
    }
    
    /**
     * Returns "" for a null or empty list; codes whose name resolves to null or empty are skipped.
     */
    public static String joinLanguageNames(List<String> languages) {
        String result = "";
        
        StringBuilder sb = new StringBuilder();
        if (languages != null && languages.size() > 0) {
            for (String language : languages) {
                String languageName = getLanguageName(language);
                if (!TextUtils.isEmpty(languageName)) {
                    sb.append(languageName);
                    sb.append(", ");
                }
            }
            if (sb.length() > 0) {
                // Each name is followed by ", ", so the cut at length - 2 removes the comma after
                // the last name.
                sb.deleteCharAt(sb.length() - 2);
            }
            result = sb.toString();
        }
        
        return result;
    }
    
    /**
     * Searches the code array linearly and returns the name at the same index in the name array,
     * so the two arrays must match in length and order. Returns null when no code equals language,
     * including when language is null. Both arrays are reread from resources on every call.
     */
    public static String getLanguageName(String language) {
        String result = null;
        
        String[] languageCodes = AppContext.getContext().getResources().getStringArray(R.array.a);
        String[] languageNames = AppContext.getContext().getResources().getStringArray(R.array.c);
        for (int i = 0; i < languageCodes.length; i++) {
            if (TextUtils.equals(languageCodes[i], language)) {
                result = languageNames[i];
                break;
            }
        }
        
        return result;
    }
}
