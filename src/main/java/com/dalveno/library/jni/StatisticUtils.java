/*
 * Sums up an int array into a Stats record holding the count, mean, max, min and median. The
 * median comes from an in-place quickselect, so compute reorders the caller's array.
 * computeFromCollection first copies a CircularDeque of Integer into a new int array, which leaves
 * its source in the same order. Null or empty input gives null.
 */
package com.dalveno.library.jni;

import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.FileLogger;

import org.json.JSONObject;

public class StatisticUtils {

    static {
        try {
            DalvenoNative.isLoaded();
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("failed to load jni", t);
        }
    }

    /**
     * The n-th smallest value (n counted from 1) of numbers[start, end); the range is reordered.
     */
    static int nativeFindNthMinimal(int[] numbers, int start, int end, int n) {
        // Partitions around the middle value and keeps only the side that holds index k, until the
        // range closes on k or k lies between the two pointers, where every value equals the
        // pivot. For example, {5, 1, 4} with n = 2 ends as {1, 4, 5} and returns 4.
        int lo = start, hi = end - 1;
        // n counts from 1, so k is the absolute index where the n-th smallest value lands; n must
        // lie within 1..end-start.
        final int k = start + n - 1;
        while (lo < hi) {
            final int pivot = numbers[(lo + hi) >>> 1];
            int i = lo, j = hi;
            while (i <= j) {
                while (numbers[i] < pivot) i++;
                while (numbers[j] > pivot) j--;
                if (i <= j) {
                    final int t = numbers[i];
                    numbers[i] = numbers[j];
                    numbers[j] = t;
                    i++;
                    j--;
                }
            }
            if (k <= j) {
                hi = j;
            } else if (k >= i) {
                lo = i;
            } else {
                break;
            }
        }
        return numbers[k];
    }

    public static Stats compute(int[] numbers) {
        if (null != numbers && 0 != numbers.length) {
            final Stats stats = new Stats();

            final int len = numbers.length;
            if (1 == len) {
                stats.count = 1;
                stats.average = numbers[0];
                stats.max = stats.min = stats.median = numbers[0];
            } else {
                // The sum is a long, so adding many large ints does not overflow before the
                // division.
                long sum = stats.max = stats.min = numbers[0];
                for (int i = 1; i < len; ++i) {
                    final int number = numbers[i];
                    if (number > stats.max) stats.max = number;
                    if (number < stats.min) stats.min = number;
                    sum += number;
                }
                stats.average = (float) sum * 1.0F / len;

                // cal median
                final int medianIndex = (len + 1) / 2;// count from 1
                stats.count = len;
                stats.median = nativeFindNthMinimal(numbers, 0, len, medianIndex);
            }

            return stats;
        } else {
            return null;
        }
    }

    public static Stats computeFromCollection(CircularDeque<Integer> numbers) {
        if (null == numbers || numbers.isEmpty())
            return null;
        final int size = numbers.size();
        Integer[] data = numbers.toArray(new Integer[size]);
        int[] mono = new int[size];
        for (int i = 0; i < size; ++i)
            mono[i] = data[i];
        return compute(mono);
    }

    public static class Stats {
        public int count = 0;
        public double average = 0.0F;
        public int max = Integer.MIN_VALUE;
        public int min = Integer.MAX_VALUE;
        public int median = 0;

        /**
         * A Stats still holding its initial count 0, MIN_VALUE max or MAX_VALUE min is zeroed and
         * reported invalid.
         */
        public boolean validate() {
            if (count > 0
                    && Integer.MIN_VALUE != max
                    && Integer.MAX_VALUE != min
                    ) {
                return true;
            } else {
                count = 0;
                max = min = median = 0;
                average = 0.0F;
                return false;
            }
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b
                    .append("SR:[")
                    .append("c=").append(count)
                    .append(", avg=").append(average)
                    .append(", max=").append(max)
                    .append(", min=").append(min)
                    .append(", median=").append(median)
                    .append("]");
            return b.toString();
        }

        public JSONObject toJson() {
            final JSONObject json = new JSONObject();
            try {
                json.put("cnt", count);
                // The average is sent as an integer in thousandths, so 12.3456 becomes 12345.
                json.put("avg", (int)(average * 1000));
                json.put("max", max);
                json.put("min", min);
                json.put("med", median);
            } catch (Throwable t) {
                FileLogger.info("failed to create statistic report");
            }
            return json;
        }
    }

}
