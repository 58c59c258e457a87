/*
 * Text helpers for search results: splitting a space-separated string into groups of four tokens
 * and parsing such a group into integers, and building spannables that color every
 * case-insensitive occurrence of a keyword, optionally trimming the text before the first match.
 */
package ai.evroza.videochat;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchActivity里的文本工具类
 */
public class SearchTextUtils {

    /**
     * 将字符串按空格切分，每4个为一组拼接成一组数据
     */
    public static List<String> splitIntoGroups(String inputStr) {
        // Returns null, not an empty list, for null or empty input.
        if (TextUtils.isEmpty(inputStr)) {
            return null;
        }
        List<String> list = new ArrayList<>();
        String[] inputStrArr = inputStr.split(" ");
        int len = inputStrArr.length;
        StringBuilder stringBuilder = new StringBuilder();
        // Each fourth token closes a group: "1 2 3 4 5 6 7 8" gives "1 2 3 4" and "5 6 7 8", and
        // with six tokens the last two are only buffered, so just the first group is returned.
        for (int i = 0; i < len; i++) {
            stringBuilder.append(inputStrArr[i]);
            if ((i + 1) % 4 == 0) {
                list.add(stringBuilder.toString());
                if ((i + 1) < len) {
                    stringBuilder = new StringBuilder();
                }
            } else {
                stringBuilder.append(" ");
            }
        }
        return list;
    }

    /**
     * Parses the first four space-separated tokens; extra tokens are ignored, fewer than four
     * throw ArrayIndexOutOfBoundsException, and a non-numeric token throws NumberFormatException.
     */
    public static Integer[] parseFourInts(String input) {
        Integer[] ret = new Integer[4];
        String[] splits = input.split(" ");
        int len = ret.length;
        for (int i = 0; i < len; i++) {
            ret[i] = Integer.parseInt(splits[i]);
        }
        return ret;
    }

    /**
     * Found the keyword in the msg section and color the keyword.
     *
     * @param tagMsg  msg text.
     * @param keyword search keyword.
     */
    public static SpannableStringBuilder highlightKeyword(String tagMsg, String keyword) {
        SpannableStringBuilder builder = new SpannableStringBuilder(tagMsg);
        String lower = tagMsg.toLowerCase();
        String lowerKeyword = keyword.toLowerCase();
        // Matching is done on lowercased copies, and the found indices are applied to the original
        // text.
        int start = lower.indexOf(lowerKeyword);

        if (start != -1) {
            int color = AppContext.getContext().getResources().getColor(R.color.gm);
            while (start != -1) {
                builder.setSpan(new ForegroundColorSpan(color), start, start + lowerKeyword.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching again from start + 1 lets overlapping matches get spans: "aaa" with
                // keyword "aa" is colored at 0 and at 1.
                start = lower.indexOf(lowerKeyword, start + 1);
            }
        }

        return builder;
    }

    /**
     * Found the keyword in the msg section and color the keyword.
     *
     * @param tagMsg
     *            msg text.
     * @param keyword
     *            search keyword.
     * @param frontOffset
     *            excerpt length before first keyword at front.
     */
    public static SpannableStringBuilder highlightKeywordTrimmed(String tagMsg, String keyword, int frontOffset) {
        String lower = tagMsg.toLowerCase();
        String lowerKeyword = keyword.toLowerCase();
        int start = lower.indexOf(lowerKeyword);

        if (start != -1) {
            // trim the excerpt since it's too long.
            if (start > frontOffset) {
                // With frontOffset 5 and the keyword at index 12, the text is cut from index 7 and
                // prefixed with "...", so the keyword now starts at 8; the search is rerun on the
                // new text because all indices have shifted.
                int cutFrom = start - frontOffset;
                tagMsg = "..." + tagMsg.substring(cutFrom);
                lower = tagMsg.toLowerCase();
                start = lower.indexOf(lowerKeyword);
            }

            SpannableStringBuilder builder = new SpannableStringBuilder(tagMsg);
            int color = AppContext.getContext().getResources().getColor(R.color.gm);
            while (start != -1) {
                builder.setSpan(new ForegroundColorSpan(color),
                        start, start + lowerKeyword.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = lower.indexOf(lowerKeyword, start + 1);
            }
            return builder;
        } else {
            return new SpannableStringBuilder(tagMsg);
        }
    }
}
