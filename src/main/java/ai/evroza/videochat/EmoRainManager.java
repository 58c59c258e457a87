/*
 * Maps chat text to an emoji-rain animation and plays it in an EmoRainLayout. The constructor
 * starts a private worker thread and posts loadKeywords to it, which builds a per-language table
 * from keyword to drawable resource id using the server config "keywords_emoji". onConvRemoved and
 * matchAndNotify post a lookup to the same thread. A hit is either played through playEmoRain,
 * which scales the drawable and hands it to the layout on the main thread, or reported to the
 * OnMatchListener. release clears the table, detaches the layout and quits the worker looper,
 * after which both entry points return at once because the layout is null.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dalveno.cmp.EmoRainLayout;
import com.dalveno.data.entry.EmoRainConfigEntry;
import com.dalveno.data.entry.FunctionConfigEntry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EmoRainManager {
    private Context context;
    private EmoRainLayout emoRainLayout;

    /**
     * The outer key is a language tag: the device language, the full locale string for Chinese,
     * the stored language, or English. The inner map goes from keyword to drawable resource id.
     * LinkedHashMap keeps insertion order, which decides which keyword wins when several match.
     */
    private Map<String, Map<String, Integer>> emoRainKeywords;
    /**
     * Keyword loading and every lookup run on this one thread, so they never overlap each other.
     */
    private HandlerThread workerThread;
    private Handler handler;
    private Locale locale;
    /**
     * language comes from the device locale and defaultLanguage from the language stored by
     * LocaleHelper; together with English they set the lookup order.
     */
    private String language, defaultLanguage;
    private OnMatchListener listener;

    public void setListener(OnMatchListener listener) {
        this.listener = listener;
    }

    public EmoRainManager(Context context, EmoRainLayout layout) {
        this.context = context;
        this.emoRainLayout = layout;
        workerThread = new HandlerThread("EmoRainManager");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        locale = Locale.getDefault();
        language = locale.getLanguage();
        defaultLanguage = LocaleHelper.getStoredLanguage(context.getApplicationContext());
        // Loading is queued first on the worker, so lookups posted later run after the table is
        // built.
        loadKeywordsAsync();
    }

    /**
     * Clears the table while holding its lock, so a search inside lookupKeyword's synchronized
     * block is not cut off midway. removeCallbacksAndMessages drops queued lookups before the
     * looper quits.
     */
    public void release() {
        if (emoRainKeywords != null) {
            synchronized (emoRainKeywords) {
                if (!emoRainKeywords.isEmpty()) {
                    emoRainKeywords.clear();
                }
                emoRainKeywords = null;
            }
        }

        if (emoRainLayout != null) {
            ViewParent parent = emoRainLayout.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup parentViewGroup = (ViewGroup) parent;
                parentViewGroup.removeView(emoRainLayout);
            }
            emoRainLayout = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
            handler = null;
        }
        workerThread = null;
        context = null;

    }

    private void loadKeywordsAsync() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadKeywords();
                }
            });
        }
    }

    /**
     * Reads each order in the config and skips any whose name resolves to no drawable resource (id
     * 0). It files each order's keywords under up to three languages. A fresh map replaces the
     * field whenever orders is non-empty, so a reload does not pile onto an old table. Any
     * exception, such as a failed cast of subConfig, is logged and keeps whatever was built so
     * far.
     */
    private void loadKeywords() {
        AppSettings settings = UserDataManager.getUserSettings();
        if (settings != null) {
            FunctionConfigEntry entry = settings.getServerSubConfig("keywords_emoji");
            if (entry == null) {
                return;
            }
            try {
                EmoRainConfigEntry emoRainConfigEntry = (EmoRainConfigEntry) entry.subConfig;
                List<EmoRainConfigEntry.EmoRainOrder> orders = emoRainConfigEntry.orders;
                if (orders != null && orders.size() != 0) {
                    emoRainKeywords = new LinkedHashMap<>();
                    for (int i = 0; i < orders.size(); i++) {
                        EmoRainConfigEntry.EmoRainOrder curOrder = orders.get(i);

                        String emoRainFileName = curOrder.name;
                        int emoRainResId = ResourceUtils.getResourceId(context.getApplicationContext(),
                                emoRainFileName);
                        if (emoRainResId == 0) {
                            continue;
                        }
                        Map<String, Set<String>> keywordSets = curOrder.keywordSets;
                        // Chinese keywords are keyed by the full Locale.toString value, for
                        // example zh_TW, while other languages use the bare language code;
                        // lookupKeyword reads with the same keys.
                        if ("zh".equalsIgnoreCase(language)) {
                            putKeywords(locale.toString(), keywordSets.get(locale.toString()), emoRainResId);

                        } else if (!TextUtils.isEmpty(language)) {
                            putKeywords(language, keywordSets.get(language), emoRainResId);
                        }

                        // The stored language is added only when it differs from the device
                        // language, and English only when neither of the other two is English, so
                        // no set is filed twice.
                        if (!TextUtils.isEmpty(defaultLanguage)
                                && !language.equalsIgnoreCase(defaultLanguage)) {
                            putKeywords(defaultLanguage, keywordSets.get(defaultLanguage), emoRainResId);
                        }
                        String englishLan = LocaleHelper.ENGLISH;
                        if (!englishLan.equalsIgnoreCase(language)
                                && !englishLan.equalsIgnoreCase(defaultLanguage)) {
                            putKeywords(englishLan, keywordSets.get(englishLan), emoRainResId);
                        }
                    }
                }
            } catch (Exception e) {
                FileLogger.infoWithThrowable("init emo rain rule failed", e);
            }
        }
    }

    /**
     * Merges words into the map for language, creating that map on first use. Empty words are
     * skipped. A word already present takes the newer id, so a later order overrides an earlier
     * one for the same word.
     */
    private void putKeywords(String language, Set<String> wordsToPut, int emoRainId) {
        if (emoRainId == 0 || wordsToPut == null || wordsToPut.size() == 0) {
            return;
        }
        boolean needPutBackMap = false;
        if (this.emoRainKeywords == null) {
            return;
        }
        Map<String, Integer> wordsToEmoRainId = this.emoRainKeywords.get(language);
        if (wordsToEmoRainId == null) {
            needPutBackMap = true;
            wordsToEmoRainId = new LinkedHashMap<>();
        }

        for (String word : wordsToPut) {
            if (TextUtils.isEmpty(word)) {
                continue;
            }
            wordsToEmoRainId.put(word, emoRainId);
        }

        if (needPutBackMap) {
            this.emoRainKeywords.put(language, wordsToEmoRainId);
        }
    }

    /**
     * Matches on the worker thread and plays the animation directly. Input is dropped when it is
     * empty, after release, or when the layout reports no room.
     */
    public void onConvRemoved(final String keyWord) {
        if (TextUtils.isEmpty(keyWord) || emoRainLayout == null
                || !emoRainLayout.hasRoom()) {
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int emoRainId = matchKeyword(keyWord);
                    if (emoRainId != 0) {
                        playEmoRain(emoRainId, emoRainLayout);
                    }
                }
            });
        }
    }

    /**
     * Like onConvRemoved, but it does not play; the listener is called on the worker thread and
     * receives 0 when nothing matched.
     */
    public void matchAndNotify(final String keyword) {
        if (TextUtils.isEmpty(keyword) || emoRainLayout == null
                || !emoRainLayout.hasRoom()) {
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int emoRainId = matchKeyword(keyword);
                    if (listener != null) {
                        listener.onMatched(emoRainId);
                    }
                }
            });
        }
    }


    /**
     * Rebuilds the table on the worker thread when it is missing or empty, then logs an analytics
     * event for each successful match.
     */
    private int matchKeyword(String keyword) {
        if (emoRainKeywords == null
                || emoRainKeywords.isEmpty()) {
            loadKeywords();
        }
        int matchId = lookupKeyword(keyword);
        if (matchId != 0) {
            Analytics.logEventWithParam(AppContext.get(), "yc_emo_rain",
                    "yc_emo_rain_statistic_key", "match_emorain_keyword_success");
        }
        return matchId;
    }

    private int lookupKeyword(String keyword) {
        // Reads the field once, so release setting it to null during the lookup cannot cause a
        // null dereference here. The lock shared with release keeps clear from running in the
        // middle of the search.
        Map<String, Map<String, Integer>> keywords = emoRainKeywords;
        if (keywords == null || keywords.isEmpty()) {
            return 0;
        }
        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }
        synchronized (keywords) {
            if (keywords.isEmpty()) {
                return 0;
            }
            if (TextUtils.isEmpty(keyword)) {
                return 0;
            }
            int matchId;
            Map<String, Integer> words = null;

            // Tries the device language first, then the stored language, then English, and stops
            // at the first set with a hit. With device language fr, stored language de and a
            // keyword listed only in English, the first two searches return 0 and the English set
            // supplies the id.
            if ("zh".equalsIgnoreCase(language)) {
                words = keywords.get(locale.toString());
            } else if (!TextUtils.isEmpty(language)) {
                words = keywords.get(language);
            }
            matchId = 0;
            if (words != null && words.size() != 0) {
                matchId = findMatch(keyword, words);
            }

            if (matchId == 0 && !TextUtils.isEmpty(defaultLanguage)
                    && !language.equalsIgnoreCase(defaultLanguage)) {
                Map<String, Integer> defaultLanWords = keywords
                        .get(defaultLanguage);
                if (defaultLanWords != null && defaultLanWords.size() != 0) {
                    matchId = findMatch(keyword, defaultLanWords);
                }
            }

            if (matchId == 0) {
                String englishLan = LocaleHelper.ENGLISH;
                if (!englishLan.equalsIgnoreCase(language)
                        && !englishLan.equalsIgnoreCase(defaultLanguage)) {
                    Map<String, Integer> englishWords = keywords
                            .get(englishLan);
                    if (englishWords != null && englishWords.size() != 0) {
                        matchId = findMatch(keyword, englishWords);
                    }
                }
            }
            return matchId;
        }
    }

    /**
     * This is a case-insensitive substring test, so the text "Happy BIRTHDAY!" matches the entry
     * "birthday". The first matching entry in insertion order wins, and 0 means no match.
     */
    private int findMatch(String keyword, Map<String, Integer> emoRainOnMap) {
        for (Map.Entry<String, Integer> entry : emoRainOnMap
                .entrySet()) {
            String containWord = entry.getKey();
            if (!TextUtils.isEmpty(containWord)
                    && keyword.toLowerCase().contains(containWord.toLowerCase())) {
                int emoRainId = entry.getValue();
                return emoRainId;
            }
        }
        return 0;
    }

    /**
     * Static, so it can be called without a manager. It loads the drawable and scales it to 100 dp
     * square on the calling thread, then adds it to the layout on the main thread. The layout is
     * shown first if it was GONE, and errors there are only logged.
     */
    public static void playEmoRain(int resId, final EmoRainLayout layout) {
        if (resId == 0) {
            return;
        }
        Resources res = AppContext.get().getResources();
        if (res == null) {
            return;
        }
        Drawable drawable = res.getDrawable(resId);
        final Drawable finalDrawable = scaleDrawable(drawable, ScreenUtils.dpToPx(100),
                ScreenUtils.dpToPx(100));
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    if (layout != null) {
                        if (layout.getVisibility() == View.GONE) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        layout.addTask(true, new Drawable[]{finalDrawable});
                    }
                } catch (Exception e) {
                    FileLogger.info("play emoji rain failed:" + e);
                }
            }
        });
    }


    /**
     * Scales each axis on its own, so the aspect ratio is not kept: a 200x50 drawable with a
     * 300-pixel target gets factors 1.5 and 6.
     */
    private static Drawable scaleDrawable(Drawable drawable, int scaleWidth,
                                          int scaleHeight) {
        Bitmap oldBm = null;

        int drawHeight = drawable.getIntrinsicHeight();
        int drawWidth = drawable.getIntrinsicWidth();
        oldBm = drawableToBitmap(drawable);
        Matrix matrix = new Matrix();
        float scaleX = scaleWidth / (float) drawWidth;
        float scaleY = scaleHeight / (float) drawHeight;
        matrix.postScale(scaleX, scaleY); // 长和宽放大缩小的比例
        Bitmap newBm = Bitmap.createBitmap(oldBm, 0, 0, drawWidth, drawHeight,
                matrix, true);

        return new BitmapDrawable(null, newBm);
    }

    /**
     * Rasterises the drawable at its intrinsic size, using ARGB_8888 when it is not opaque so
     * transparency survives, and RGB_565 otherwise. Bitmap.createBitmap throws for zero or
     * negative sizes, so a drawable that reports no intrinsic size (-1) fails here.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        int drawWidth = drawable.getIntrinsicWidth();
        int drawHeight = drawable.getIntrinsicHeight();
        Bitmap bm;
        if (drawable.getOpacity() != PixelFormat.OPAQUE)
            bm = Bitmap
                    .createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
        else
            bm = Bitmap.createBitmap(drawWidth, drawHeight,
                    Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bm);
        drawable.setBounds(0, 0, drawWidth, drawHeight);
        drawable.draw(canvas);
        return bm;
    }

    /**
     * Called on the worker thread, with 0 when no keyword matched.
     */
    public interface OnMatchListener {
        public void onMatched(int emoRainId);
    }
}
