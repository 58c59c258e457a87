/*
 * Groups the renditions of one GIF, built from a JSON object keyed fixed_height,
 * fixed_width_still, original and so on, or read back from an object stream. fromJson stores an
 * empty GifImage for any missing key, so none of the seven stored renditions is null afterwards.
 * preview and frames are not stored: linkRenditions points them at existing renditions after both
 * fromJson and readExternal. The stream holds exactly the seven renditions in a fixed order that
 * readExternal and writeExternal must keep alike.
 */
package com.dalveno.ui.giffy.api;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class GifImages implements Externalizable {

    public GifImage fixedHeight;
    public GifImage fixedHeightStill;
    public GifImage fixedHeightDownsampled;
    public GifImage fixedWidth;
    public GifImage fixedWidthStill;
    public GifImage fixedWidthDownsampled;
    public GifImage original;
    /** The small rendition sent as GIF bytes (fixed_width_downsampled). */
    public GifImage preview;
    /** The rendition whose size lays out a preview (the display image). */
    public GifImage frames;

    public GifImage getOriginal() {
        return original;
    }

    /**
     * Returns the same object as getOriginal.
     */
    public GifImage getFullImage() {
        return original;
    }

    /**
     * Must run only after all seven renditions are set, since getDisplayImage reads fixedWidth.
     * The two fields share the existing rendition objects rather than copies.
     */
    private void linkRenditions() {
        preview = fixedWidthDownsampled;
        frames = getDisplayImage();
    }

    /**
     * TextUtils.isEmpty is true for a null or empty url, so a response without fixed_width, which
     * leaves an empty GifImage, falls back to original. The collect view takes its aspect ratio
     * from this rendition.
     */
    public GifImage getDisplayImage() {
        return TextUtils.isEmpty(fixedWidth.url) ? original : fixedWidth;
    }

    public static GifImages fromJson(JSONObject json) throws JSONException {
        GifImages images = new GifImages();
        // optJSONObject gives null when the key is missing or is not an object, and that case gets
        // an empty GifImage instead of null.
        JSONObject fixedHeightJson = json.optJSONObject("fixed_height");
        if (fixedHeightJson != null) {
            images.fixedHeight = GifImage.fromJson(fixedHeightJson);
        }  else {
            images.fixedHeight = new GifImage();
        }
        JSONObject fixedHeightStillJson = json.optJSONObject("fixed_height_still");
        if (fixedHeightStillJson != null) {
            images.fixedHeightStill = GifImage.fromJson(fixedHeightStillJson);
        } else {
            images.fixedHeightStill = new GifImage();
        }
        JSONObject fixedHeightDownsampledJson = json
                .optJSONObject("fixed_height_downsampled");
        if (fixedHeightDownsampledJson != null) {
            images.fixedHeightDownsampled = GifImage
                    .fromJson(fixedHeightDownsampledJson);
        } else {
            images.fixedHeightDownsampled = new GifImage();
        }
        JSONObject fixedWidthJson = json.optJSONObject("fixed_width");
        if (fixedWidthJson != null) {
            images.fixedWidth = GifImage.fromJson(fixedWidthJson);
        } else {
            images.fixedWidth = new GifImage();
        }
        JSONObject fixedWidthStillJson = json.optJSONObject("fixed_width_still");
        if (fixedWidthStillJson != null) {
            images.fixedWidthStill = GifImage.fromJson(fixedWidthStillJson);
        } else {
            images.fixedWidthStill = new GifImage();
        }
        JSONObject fixedWidthDownsampledJson = json
                .optJSONObject("fixed_width_downsampled");
        if (fixedWidthDownsampledJson != null) {
            images.fixedWidthDownsampled = GifImage
                    .fromJson(fixedWidthDownsampledJson);
        } else {
            images.fixedWidthDownsampled = new GifImage();
        }
        JSONObject originalJson = json.optJSONObject("original");
        if (originalJson != null) {
            images.original = GifImage.fromJson(originalJson);
        } else {
            images.original = new GifImage();
        }
        // Aliases are derived last, after every rendition exists.
        images.linkRenditions();
        return images;
    }


    /**
     * preview and frames are left out because they only point at renditions already listed.
     */
    @Override
    public String toString() {
        return "GifImages [imageFixedHeight=" + fixedHeight
                + ", imageFixedHeightStill=" + fixedHeightStill
                + ", imageFixedHeightDownsampled=" + fixedHeightDownsampled
                + ", imageFixedWidth=" + fixedWidth
                + ", imageFixedWidthStill=" + fixedWidthStill
                + ", imageFixedWidthDownsampled=" + fixedWidthDownsampled
                + ", imageOriginal=" + original + "]";
    }

    /**
     * Reads the seven renditions in exactly the order writeExternal writes them, then rebuilds the
     * two aliases, which the stream does not carry.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException {
        fixedHeight = new GifImage();
        fixedHeight.readExternal(input);
        fixedHeightStill = new GifImage();
        fixedHeightStill.readExternal(input);
        fixedHeightDownsampled = new GifImage();
        fixedHeightDownsampled.readExternal(input);
        fixedWidth = new GifImage();
        fixedWidth.readExternal(input);
        fixedWidthStill = new GifImage();
        fixedWidthStill.readExternal(input);
        fixedWidthDownsampled = new GifImage();
        fixedWidthDownsampled.readExternal(input);
        original = new GifImage();
        original.readExternal(input);
        linkRenditions();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Null renditions are replaced, and stored back into this object, by empty ones, so the
        // stream always holds seven records and readExternal stays aligned.
        if (fixedHeight == null) {
            fixedHeight = new GifImage();
        }
        fixedHeight.writeExternal(output);

        if (fixedHeightStill == null) {
            fixedHeightStill = new GifImage();
        }
        fixedHeightStill.writeExternal(output);

        if (fixedHeightDownsampled == null) {
            fixedHeightDownsampled = new GifImage();
        }
        fixedHeightDownsampled.writeExternal(output);

        if (fixedWidth == null) {
            fixedWidth = new GifImage();
        }
        fixedWidth.writeExternal(output);

        if (fixedWidthStill == null) {
            fixedWidthStill = new GifImage();
        }
        fixedWidthStill.writeExternal(output);

        if (fixedWidthDownsampled == null) {
            fixedWidthDownsampled = new GifImage();
        }
        fixedWidthDownsampled.writeExternal(output);

        if (original == null) {
            original = new GifImage();
        }
        original.writeExternal(output);
    }

}
