/*
 * Reads two one-line settings from the assets customize folder into static fields: whether
 * feedback rating is enabled, and an optional network URL with an on/off flag. getInstance lazily
 * creates one instance under the class lock, but loadConfig writes static fields, so each call
 * replaces results shared by all callers.
 */
package ai.evroza.videochat;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

public class ConfigLoader {
    static ConfigLoader instance;

    public static synchronized ConfigLoader getInstance() {
        if (instance == null) {
            instance = new ConfigLoader();
        }
        return instance;
    }

    public static boolean customEnabled = false;
    public static String customUrl = "";

    private ConfigLoader() {
    }

    public void loadConfig() {
        AssetManager am = AppContext.getContext().getAssets();

        String disableRating = readAssetLine(am, "b3b738f86ddf2a2a91b2979a62ce1894d8222b83");
        // Only "yes" or "1" disables rating; a missing or empty file reads as "" and leaves it
        // enabled.
        if (disableRating.equals("yes") || disableRating.equals("1")) {
            FeedbackRateHelper.enabled = false;
        } else {
            FeedbackRateHelper.enabled = true;
        }

        String custom = readAssetLine(am, "6867c741b0aa5233cc3cec4c3db1ff39b31efbf7");
        customEnabled = false;
        customUrl = "";
        if (!TextUtils.isEmpty(custom)) {
            int idx = custom.indexOf("|");
            if (idx > 0 && custom.length() > idx + 1) {
                customEnabled = "1".equals(custom.substring(0, idx));
                customUrl = custom.substring(idx + 1, custom.length());
                if (!URLUtil.isNetworkUrl(customUrl)) {
                    customEnabled = false;
                    customUrl = "";
                }
            } else {
                if (URLUtil.isNetworkUrl(custom)) {
                    customEnabled = true;
                    customUrl = custom;
                }
            }
        }

        FileLogger.info("disableRating: " + disableRating + ", result: " + FeedbackRateHelper.enabled);
    }

    // content of assets file
    private static String readAssetLine(AssetManager am, String assetFileName) {
        BufferedReader in = null;
        String content = "";
        try {
            in = new BufferedReader(new InputStreamReader(am.open("customize/" + assetFileName)));
            // Only the first line is read and trimmed; a null line, blank text or any failure
            // yields "", never null.
            content = in.readLine();
            if (content != null) {
                content = content.trim();
            }
            if (TextUtils.isEmpty(content)) {
                content = "";
            }
        } catch (FileNotFoundException ignore) {
        } catch (Throwable tr) {
            if (DebugFlags.enabled) {
                FileLogger.errorWithThrowable("Failed to get the channel info.", tr);
            }
        } finally {
            AppContext.closeQuietly(in);
        }
        return content;
    }
}
