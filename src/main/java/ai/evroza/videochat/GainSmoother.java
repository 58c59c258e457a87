package ai.evroza.videochat;

/** A simple gain smoother for voice calls */
public class GainSmoother {
    /**
     * Persists across calls. Only the start of a new loud (2) or burst (3) segment changes it; a
     * new quiet segment leaves the previous value. classify reads it to keep treating short bursts
     * as kind 3.
     */
    private int mode = 1; // set to 2 or 3 when a new loud segment starts, otherwise unchanged
    private Segment lastSegment = null;

    /**
     * A run of frames starting at the current one and continuing back through history, all on the
     * same side of the quiet threshold of 100.
     */
    class Segment {
        public int kind; // 1 means quiet, 2 means loud, 3 means a short loud burst to attenuate
        public int frameCount; // number of frames
        public int mean; // mean magnitude of the segment

        private Segment() {}

        public int totalEnergy() {
            // Sum of mean magnitudes over the run, used to merge averages: 4 frames at mean 50
            // give 200.
            return frameCount * mean;
        }
    }

    /**
     * Always returns true. Bit 0 of copyOffset marks a frame as already handled; such a frame
     * returns at once and nothing else runs.
     */
    public boolean processFrame(PcmBuffer frame, CircularDeque<PcmBuffer> history) {
        int divisor = 1;

        // skip frames that were already marked as processed
        if ((frame.copyOffset & 0x01) == 0x01) {
            return true;
        }

        // skip if real segment empty
        Segment segment = buildSegment(frame, history);
        if (null == segment) {
            return true;
        }

        // determine if to start a new segment, or just append to current last segment
        if (null == lastSegment || segment.kind != lastSegment.kind) {
            // decide the new mode by checking the kind of new segment
            switch (segment.kind) {
                case 2:
                    mode = 2;
                    break;
                case 3:
                    mode = 3;
                    // Only a burst that starts a new segment is attenuated, by integer division:
                    // sample 1000 becomes 100. Every other case keeps divisor 1 and leaves samples
                    // unchanged.
                    divisor = 10;
                    break;
            }

            // now put current segment as lastSegement
            lastSegment = segment;
        } else {
            // add current segment to last segment to get bigger segment
            int mean = (lastSegment.totalEnergy() + segment.totalEnergy()) / (lastSegment.frameCount + segment.frameCount);
            // Frame-weighted mean of both runs: 4 frames at 50 plus 2 at 200 gives (200 + 400) / 6
            // = 100.
            lastSegment.mean = mean;
            lastSegment.frameCount = lastSegment.frameCount + segment.frameCount;
        }

        // process all frames in the segment
        for (int i = 0; i < segment.frameCount; ++i) {
            // handle the history frames
            PcmBuffer target = null;
            // Index 0 is the current frame and index i is history entry i - 1, so the loop covers
            // the same frames buildSegment averaged.
            if (0 == i) {
                target = frame;
            } else {
                target = history.get(i - 1);
            }

            if (null == target) {
                break;
            }

            // mark the frame as processed
            target.copyOffset = target.copyOffset | 0x01;

            // handle the samples
            for (int j = 0; j < target.length; ++j) {
                // Division truncates toward zero: -15 becomes -1 with divisor 10.
                target.samples[j] = (short)(target.samples[j] / divisor);
            }
        }

        return true;
    }

    /** try parse and build a segment from current frame moving forward into the history list */
    public Segment buildSegment(PcmBuffer frame, CircularDeque<PcmBuffer> history) {
        // build the segment by count frames first
        Segment segment = new Segment();
        segment.frameCount = countFrames(frame, history);

        // return null early if count = zero
        if (0 == segment.frameCount) {
            return null;
        }

        // or go further to calculate the mean
        segment.mean = averageMagnitude(frame);
        for (int i = 0; i < segment.frameCount - 1; ++i) {
            segment.mean += averageMagnitude(history.get(i));
        }
        // Integer mean over the run: magnitudes 50, 51 and 52 give 153 / 3 = 51.
        segment.mean = segment.mean / segment.frameCount;

        // now put the kind by classify this segment
        segment.kind = classify(segment);

        // and return the segment as result
        return segment;
    }

    /** count frames of the a segment, by moving forward into the history list */
    public int countFrames(PcmBuffer frame, CircularDeque<PcmBuffer> history) {
        // count the run of frames that stay on the same side of the quiet threshold as the current one
        int count = 1;
        // Inclusive threshold: a frame averaging exactly 100 counts as quiet. The count starts at
        // 1 for the current frame and only grows, so the result is at least 1.
        boolean isInQuietState = averageMagnitude(frame) <= 100;
        for (int i = 0; i < history.size(); ++i) {
            int amp = averageMagnitude(history.get(i));
            if (isInQuietState && amp <= 100) {
                // quiet run continues
                count += 1;
            } else if (!isInQuietState && amp <= 100) {
                // loud run ends at a quiet frame
                return count;
            } else if (isInQuietState && amp > 100) {
                // quiet run ends at a loud frame
                return count;
            } else {
                // loud run continues
                count += 1;
            }
        }

        return count;
    }

    /** classify the segment: 1 for quiet, 2 for loud, 3 for a short loud burst to attenuate */
    public int classify(Segment segment) {
        // quiet segment
        if (null == segment || segment.mean <= 100) {
            return 1;
        }

        // long loud segment
        if (segment.frameCount > 3) {
            return 2;
        }

        // short loud segment following a quiet one
        if (null != lastSegment) {
            // Runs before processFrame replaces lastSegment, so this is the previous run. A loud
            // run of at most 3 frames becomes a burst after 30 or more quiet frames, or, while
            // mode is 3, after a single quiet frame.
            if (lastSegment.kind == 1 && lastSegment.frameCount >= 30) {
                // the quiet segment before was long
                return 3;
            } else if (3 == mode && lastSegment.kind == 1 && lastSegment.frameCount < 2) {
                // still in mode 3, and the quiet segment before was very short
                return 3;
            }
        }

        // otherwise it is a normal loud segment
        return 2;
    }

    /** get the average magnitude of each sample of current frame */
    public int averageMagnitude(PcmBuffer pcmBuffer) {
        // An empty buffer counts as silence and avoids dividing by zero.
        if (pcmBuffer.length == 0) {
            return 0;
        }

        int totalAmplitude = 0;
        int totalCount = 0;
        short[] samples = pcmBuffer.samples;
        for (int i = 0; i < pcmBuffer.length; ++i) {
            short sample = samples[i];
            // The short is widened to int before negation, so -32768 adds 32768 rather than
            // wrapping.
            totalAmplitude += sample > 0? sample : -sample;
            ++totalCount;
        }
        return totalAmplitude / totalCount;
    }
}
