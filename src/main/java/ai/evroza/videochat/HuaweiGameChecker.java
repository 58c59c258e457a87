/*
 * Decides from the logged-in user's phone number and a server-supplied rule list whether the user
 * matches a carrier rule, and loads images through a bitmap cache, downloading missing ones.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于用户匹配的checker
 */
public class HuaweiGameChecker {

    final CachingPreferences store;
    final BitmapCache imageCache;

    public HuaweiGameChecker(CachingPreferences keyValueStore, BitmapCache imageCache2) {
        store = keyValueStore;
        imageCache = imageCache2;
    }

    /**
     * Must run off the UI thread. If no user is logged in it tries loginWithoutRelogin and reads
     * the login entry again, returning false if there is still none or the number is 0.
     */
    public boolean isHuaweiGameCarrier() {
        ThreadUtils.ensureNonUiThread();

        UserProfileManager am = UserDataManager.getAccountManager();
        if (am == null) {
            return false;
        }

        LoginEntry loginEntry = am.getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            LoginManager.peekInstance().loginWithoutRelogin();
        }

        loginEntry = am.getLoginEntry();
        if (loginEntry == null) {
            return false;
        }

        if (loginEntry.nationalNumber == 0) {
            return false;
        }
        String nationalNumber = String.valueOf(loginEntry.nationalNumber);
        if(nationalNumber.length() <= 7) {
            return false;
        }
        // The carrier code is every digit but the last seven: 13812345678 gives "1381"; numbers of
        // seven digits or fewer were rejected above.
        final String carrierCode = nationalNumber.substring(0, nationalNumber.length() - 7);
        String config = UserDataManager.getGlobalConfig().getConfig("yc_huaweigame_rule");

        if (TextUtils.isEmpty(config)) {
            return false;
        }
        JSONArray array = null;

        // A parse failure leaves array null, so malformed config returns false.
        try {
            array = new JSONArray(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (array == null || array.length() == 0) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject entryObj = array.optJSONObject(i);

            if (entryObj == null) {
                continue;
            }

            FileLogger.info("SYY- Huawei Game rule entryObj = " + entryObj);
            // Each rule object is evaluated with a fresh evaluator exposing one factor,
            // carrierCode, with value type 1; the first rule that evaluates true ends the loop
            // with true.
            RuleEvaluator evaluator = new RuleEvaluator();
            RuleFactors.Factor factor = new RuleFactors.Factor() {
                @Override
                public Object getValue() {
                    return carrierCode;
                }

                @Override
                public int getValueType() {
                    return 1;
                }
            };
            evaluator.addFactor("carrierCode", factor);
            if (evaluator.evaluate(entryObj)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks only the in-memory layer and never downloads.
     */
    public Bitmap getCachedBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return imageCache.getMemoryBitmap(url);
    }

    /**
     * After a cache miss the url is downloaded once per call; the bytes are stored only when
     * ImageUtils recognizes them as an image, and the result is read back from the cache, so a
     * non-image download yields null.
     */
    public Bitmap loadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // 先尝试获取本地图片
        Bitmap bitmap = imageCache.getBitmap(url);
        if (bitmap != null) {
            return bitmap;
        }

        // 未缓存，每次尝试下载一次
        bitmap = imageCache.getBitmap(url);
        if (bitmap != null) {
            return bitmap;
        }

        byte[] bytes = FileApi.downloadBytes(url);

        if (ImageUtils.isImage(bytes)) {
            byte[] dataToStore = bytes;
            imageCache.putBytes(url, dataToStore, 0, dataToStore.length);
        }

        bitmap = imageCache.getBitmap(url);
        return bitmap;
    }
}
