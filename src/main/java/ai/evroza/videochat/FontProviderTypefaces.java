/*
 * Picks the font entry closest to a requested style and turns it into a Typeface. Provider font
 * records and resource-family entries both go through one scorer, selectBestMatch, with a small
 * FontMatcher adapter for each type. A chosen provider font is read from its content URI, and a
 * chosen resource is read by ID. Either way the bytes are copied to a temporary file,
 * Typeface.createFromFile builds the font, and the file is deleted. An empty choice, a failed copy
 * or a creation error gives null.
 */
package ai.evroza.videochat;

import android.support.v4.content.res.FontResourcesParserCompat;
import android.support.v4.provider.FontsContractCompat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class FontProviderTypefaces implements TypefaceCompat.TypefaceImpl {

    protected FontsContractCompat.FontInfo selectBestEntry(FontsContractCompat.FontInfo[] fonts,
                                                         final int style) {
        return selectBestMatch(fonts, style, new FontMatcher<FontsContractCompat.FontInfo>() {
            @Override
            public int getWeight(FontsContractCompat.FontInfo item) {
                return item.getWeight();
            }

            @Override
            public boolean matches(FontsContractCompat.FontInfo item) {
                return item.isItalic();
            }
        });
    }

    /**
     * The bold bit sets the target weight to 700, otherwise 400. The score is twice the weight
     * distance plus 1 when the italic flag differs, so weight counts for more than slant. For
     * BOLD|ITALIC, an upright 700 scores 1 and an italic 600 scores 200, so the upright 700 wins.
     */
    private static <T> T selectBestMatch(
            T[] items, int style, FontMatcher<T> matcher) {
        int targetWeight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        boolean italic = (style & Typeface.ITALIC) != 0;

        T bestMatch = null;
        int bestScore = Integer.MAX_VALUE;
        for (T item : items) {
            final int weightDiff = Math.abs(matcher.getWeight(item) - targetWeight);
            final int score = weightDiff * 2 + (matcher.matches(item) == italic ? 0 : 1);
            // The strict comparison keeps the first item among equal scores. An empty array leaves
            // the result null.
            if (bestMatch == null || bestScore > score) {
                bestMatch = item;
                bestScore = score;
            }
        }
        return bestMatch;
    }

    /**
     * The stream is only read here and never closed, because createFromFontInfos closes it. A
     * missing temp file, a failed copy or a RuntimeException from Typeface creation each give
     * null.
     */
    protected Typeface loadTypefaceFromStream(Context context, InputStream is) {
        File tmpFile = FontFileUtil.createTempFile(context);
        if (tmpFile == null) {
            return null;
        } else {
            try {
                if(!FontFileUtil.copyStreamToFile(tmpFile, is)) {
                    return null;
                }

                Typeface typeface = Typeface.createFromFile(tmpFile.getPath());
                return typeface;
            } catch (RuntimeException e) {
                // the font could not be created; fall through to null
            } finally {
                // Runs after the return value is computed, so the temporary copy is removed
                // whether creation succeeded or not.
                tmpFile.delete();
            }

            return null;
        }
    }

    @Override
    public Typeface createFromFontInfos(final Context context, final CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fontInfos, int style) {
        if(fontInfos.length < 1) {
            return null;
        } else {
            FontsContractCompat.FontInfo bestEntry = selectBestEntry(fontInfos, style);
            InputStream ins = null;

            try {
                ContentResolver resolver = context.getContentResolver();
                // Only openInputStream can throw the caught IOException. An empty fontInfos array
                // returned null above, before any stream was opened.
                ins = resolver.openInputStream(bestEntry.getUri());
                return this.loadTypefaceFromStream(context, ins);
            } catch (IOException e) {
                return null;
            } finally {
                FontFileUtil.closeQuietly(ins);
            }
        }
    }

    private FontResourcesParserCompat.FontFileResourceEntry selectBestFamilyFont(FontResourcesParserCompat.FontFamilyFilesResourceEntry fontFamilyFiles, int style) {
        return selectBestMatch(fontFamilyFiles.getEntries(), style, new FontMatcher<FontResourcesParserCompat.FontFileResourceEntry>() {
            public int getWeight(FontResourcesParserCompat.FontFileResourceEntry item) {
                return item.getWeight();
            }

            public boolean matches(FontResourcesParserCompat.FontFileResourceEntry item) {
                return item.isItalic();
            }
        });
    }

    @Override
    public Typeface createFromFileRequest(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry families, Resources resources, int style) {
        FontResourcesParserCompat.FontFileResourceEntry bestFont = selectBestFamilyFont(families, style);
        // A family with no entries makes selectBestMatch return null, which gives null here
        // without calling TypefaceCompat.
        return bestFont == null ? null :
                TypefaceCompat.createFromResource(context, resources, bestFont.getResourceId(), bestFont.getFileName(), style);
    }

    @Override
    public Typeface createFromResourceFile(Context context, Resources resources, int resourceID, String cacheFileName, int style) {
        File tmpFile = FontFileUtil.createTempFile(context);
        if (tmpFile == null) {
            return null;
        } else {
            try {
                if(!FontFileUtil.copyResourceToFile(tmpFile, resources, resourceID)) {
                    return null;
                }

                Typeface typeface = Typeface.createFromFile(tmpFile.getPath());
                return typeface;
            } catch (RuntimeException e) {
                // the font could not be created; fall through to null
            } finally {
                tmpFile.delete();
            }

            return null;
        }
    }

    /**
     * Lets selectBestMatch read the weight and italic flag of any entry type without a shared base
     * class.
     */
    interface FontMatcher<T> {
        int getWeight(T item);

        boolean matches(T item);
    }
}
