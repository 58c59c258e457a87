/*
 * Estimates echo delay from the spectra of recorded frames. processFrame scales each frame, runs a
 * 512-point real FFT and stores the 257 magnitudes with the frame's timestamp. The bins watched
 * are those nearest each value of JavaAudioVoiceSession.timeoutsMs, taken as a frequency.
 * estimateDelay then finds the stored frame where those bins peak together and returns its
 * timestamp minus a base the caller gives. Stored frames are never cleared, so each measurement
 * uses a new instance.
 */
package ai.evroza.videochat;

import android.media.AudioFormat;

import java.util.ArrayList;
import java.util.Arrays;

///////////////////////////////////////////////////////////////////////////////////////////////////
//class AecDelayEstimator
//
//estimate the aec delay
//
///////////////////////////////////////////////////////////////////////////////////////////////////
public class AecDelayEstimator {
    private int sampleRate = 0;
    private int sampleFormat = 0;
    private double[] fftInput = new double[512];
    private RealFft fft;
    /**
     * Frames in call order; the list indices are the frame numbers that estimateDelay compares.
     */
    private ArrayList<SpectrumFrame> frames;

    public AecDelayEstimator(int sampleRate, int sampleFormat) {
        super();
        this.sampleRate = sampleRate;
        this.sampleFormat = sampleFormat;
        this.fft = new RealFft(512);
        this.frames = new ArrayList<SpectrumFrame>(60);
    }

    /**
     * Returns true when any watched bin exceeds magnitude 0.1, and the caller then drops the
     * frame. Null input, or a scaled sample outside [-1, 1], returns false and stores nothing.
     * Buffers shorter than 512 samples are zero-padded and longer ones are cut to 512.
     */
    public boolean processFrame(PcmBuffer buffer) {
        if (buffer == null) return false;

        Arrays.fill(this.fftInput, 0);
        double max;
        // 16-bit samples are divided by 32768, so -32768 maps to exactly -1.0 and passes the range
        // check; any other format is divided by 128.
        if (this.sampleFormat == AudioFormat.ENCODING_PCM_16BIT) {
            max = Short.MAX_VALUE + 1;
        } else {
            max = 128;
        }
        for (int i = 0; i < buffer.length && i < 512; i++) {
            fftInput[i] = buffer.samples[i] / max;
            if (this.fftInput[i] > 1.0 || this.fftInput[i] < -1.0) {
                FileLogger.error("AEC_DELAY_DETECT: invalid fft input: " + fftInput[i]);
                return false;
            }
        }
        SpectrumData data = new SpectrumData();
        SpectrumFrame frame = new SpectrumFrame();
        this.fft.transformToSpectrum(fftInput, data);
        frame.timestamp = buffer.timestamp;
        for (int i = 0; i < data.real.length && i < frame.spectrum.length; i++) {
            frame.spectrum[i] = Math.sqrt(Math.pow(data.real[i],2) + Math.pow(data.imag[i],2));
        }
        // The frame is stored before the energy check, so quiet frames also take part in
        // estimateDelay.
        this.frames.add(frame);
        return hasEnergy(data, buffer, max);
    }

    private boolean hasEnergy(SpectrumData data, PcmBuffer buffer, double max) {
        int[] bins = new int[JavaAudioVoiceSession.timeoutsMs.length];
        for (int i = 0; i < bins.length; i++)
            bins[i] = toBin(JavaAudioVoiceSession.timeoutsMs[i]);
        for (int i = 0; i < bins.length; i++) {
            if (Math.sqrt(Math.pow(data.real[bins[i]],2) + Math.pow(data.imag[bins[i]],2)) > 0.1)
                return true;
        }
        return false;
    }

    /**
     * Returns 0 when there are no watched frequencies and also when a measurement is rejected, so
     * a 0 cannot be told apart from a true zero delay.
     */
    public long estimateDelay(long baseTimestamp) {
        int size = JavaAudioVoiceSession.timeoutsMs.length;
        if (size <= 0) return 0;

        // find maximum amplitude for each frequency
        BinPeak totalEnergy = new BinPeak();
        // For each watched bin, peaks keeps the frame with the highest magnitude; totalEnergy
        // keeps the frame whose sum over the watched bins is highest. Only a strictly greater
        // value replaces a stored one, so ties keep the earliest frame.
        totalEnergy.maxFrame = 0;
        totalEnergy.maxAmplitude = 0;
        BinPeak[] peaks = new BinPeak[size];
        for (int i = 0; i < peaks.length; i++) {
            BinPeak peak = new BinPeak();
            peak.frequency = JavaAudioVoiceSession.timeoutsMs[i];
            peak.bin = toBin(JavaAudioVoiceSession.timeoutsMs[i]);
            peaks[i] = peak;
        }
        for (int i = 0; i < this.frames.size(); i++) {
            SpectrumFrame frame = this.frames.get(i);
            double sum = 0;
            for (BinPeak peak : peaks) {
                double value = frame.spectrum[peak.bin];
                if (value > peak.maxAmplitude) {
                    peak.maxAmplitude = value;
                    peak.maxFrame = i;
                }
                sum += value;
            }
            if (sum > totalEnergy.maxAmplitude) {
                totalEnergy.maxAmplitude = sum;
                totalEnergy.maxFrame = i;
            }
        }
        totalEnergy.maxAmplitude = totalEnergy.maxAmplitude / size;

        // check if the peak frame has enough energy
        for (BinPeak peak : peaks) {
            // Each bin must reach magnitude 1.0 and must peak within one frame of the summed peak.
            // With the summed peak at frame 10, bin peaks at 9, 10 or 11 pass and a peak at 12
            // rejects. With no frames stored, every maximum stays 0 and this returns 0.
            if (peak.maxAmplitude < 1.0) {
                FileLogger.info("AEC_DELAY_DETECT: max amplitude is less than 1");
                return 0;
            }
            else if (Math.abs(peak.maxFrame - totalEnergy.maxFrame) > 1) {
                FileLogger.info("AEC_DELAY_DETECT: max amplitude is too variant.");
                return 0;
            }
        }

        // max amplitude frame found, find out the delay
        return this.frames.get(totalEnergy.maxFrame).timestamp - baseTimestamp;
    }

    /**
     * Computes round(freq * 512 / sampleRate); at 16000 Hz a frequency of 1000 gives bin 32. The
     * result indexes the 257-entry spectrum, so frequencies must stay at or below half the sample
     * rate.
     */
    private int toBin(int freq) {
        return (int)Math.round(freq * 1.0 * 512 / sampleRate);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < this.frames.size(); i++) {
            buffer.append(this.frames.get(i).toString());
            buffer.append("\n");
        }
        return buffer.toString();
    }

    public class BinPeak {
        public int bin = -1;
        public int frequency = 0;
        public double maxAmplitude = 0;
        public int maxFrame = -1;

        public BinPeak() {
            super();
        }
    }

    public class SpectrumFrame {
        public long timestamp = 0;
        public double[] spectrum = new double[257];

        public SpectrumFrame() {
            super();
        }

        /**
         * Writes the timestamp followed by the 257 magnitudes, separated by tabs, as written to
         * the spectrum dump.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.timestamp);
            for (int i = 0; i < this.spectrum.length; i++) {
                buffer.append("\t");
                buffer.append(this.spectrum[i]);
            }
            return buffer.toString();
        }
    }
}
