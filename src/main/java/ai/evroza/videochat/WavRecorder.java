/*
 * Writes 16-bit mono PCM to a WAV file. The constructor opens a buffered stream and writes a
 * 44-byte header with zero sizes. writeSamples turns shorts into little-endian bytes and appends
 * them, counting samples. finishWriting closes the stream and patches the RIFF size at offset 4
 * and the data size at offset 40, so the file is only correct after it runs. If opening fails,
 * stream stays null and every later call does nothing.
 */
package ai.evroza.videochat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 创建一个wav格式的录制音频的工具类型
 */
public class WavRecorder {
    final File outputFile;
    final int sampleRate;
    OutputStream stream;
    /**
     * Scratch space for one call: 65536 bytes hold 32768 samples, the most one writeSamples call
     * can take.
     */
    byte[] pcmBuffer = new byte[65536];
    /**
     * Samples written so far; finishWriting turns this into the header sizes.
     */
    int sampleCount = 0;

    /**
     * @param file       录音的目标文件
     * @param sampleRate 录音的采样率
     */
    public WavRecorder(File file, int sampleRate) {
        outputFile = file;
        this.sampleRate = sampleRate;
        Logger.info("recording to file: " + outputFile);
        try {
            // Two bytes per sample and one channel, matching the shorts that writeSamples takes.
            stream = openStream(outputFile, sampleRate, 2, 1);
        } catch (IOException e) {
            e.printStackTrace();
            stream = null;
        }
        sampleCount = 0;
    }

    OutputStream openStream(File outputFile, int sampleRate, int bytesPerSample, int numChannels)
            throws IOException {
        // createNewFile leaves an existing file in place; FileOutputStream then truncates it.
        outputFile.createNewFile();
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(
                outputFile), 65536);
        int count = 0;
        byte[] byteCount = new byte[]{
                (byte) (count & 0xff),
                (byte) (count >>  8 & 0xff),
                (byte) (count >> 16 & 0xff),
                (byte) (count >> 24 & 0xff)
        };
        // The RIFF size covers everything after its own field: the 44-byte header minus 8, plus
        // the data.
        int riffCount = count + 36;
        byte[] riffSize = new byte[]{
                (byte) (riffCount & 0xff),
                (byte) (riffCount >>  8 & 0xff),
                (byte) (riffCount >> 16 & 0xff),
                (byte) (riffCount >> 24 & 0xff)
        };
        // Example: 16000 Hz × 2 bytes × 1 channel = 32000 bytes per second.
        long byteRate = sampleRate * bytesPerSample * numChannels;
        byte[] rate_format = new byte[]{
                (byte) ( byteRate        & 0xff),
                (byte) ((byteRate >>  8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24) & 0xff)
        };
        byte[] header = new byte[]{
                'R', 'I', 'F', 'F',
                /* RIFF chunk size, little endian */
                riffSize[0], riffSize[1], riffSize[2], riffSize[3],
                'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ',
                16, 0, 0, 0,
                /* fmt chunk size: PCM */
                1, 0,
                /* format: PCM(uncompressed) */
                (byte) numChannels, 0,
                (byte) ( sampleRate        & 0xff),
                (byte) ((sampleRate >>  8) & 0xff),
                (byte) ((sampleRate >> 16) & 0xff),
                (byte) ((sampleRate >> 24) & 0xff),
                /* sample rate, little endian */
                rate_format[0], rate_format[1], rate_format[2], rate_format[3],
                /* byte rate, little endian */
                (byte) (numChannels * 2), 0,
                /* block align */
                (byte) (bytesPerSample * 8), 0,
                /* bits per sample */
                'd', 'a', 't', 'a',
                /* data block */
                byteCount[0], byteCount[1], byteCount[2], byteCount[3]
                /* data size */
        };
        stream.write(header, 0, header.length);
        return stream;
    }

    /**
     * Low byte first: sample -2 (0xFFFE) becomes bytes 0xFE, 0xFF.
     */
    public void writeSamples(short[] buffer, int offset, int length) {
        if (stream == null) {
            return;
        }
        int to = offset + length;
        int pcmIndex = 0;
        int i;
        for (i = offset; i < to; i++) {
            pcmBuffer[pcmIndex++] = (byte) (buffer[i] & 0xff);
            pcmBuffer[pcmIndex++] = (byte) ((buffer[i] >> 8) & 0xff);
        }
        // A failed write closes the file through finishWriting, which nulls stream, so later calls
        // return early; the header reflects only the samples counted before the failure.
        try {
            stream.write(pcmBuffer, 0, pcmIndex);
            sampleCount += length;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                finishWriting();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * A second call returns early because the first one sets stream to null.
     */
    public void finishWriting() throws IOException {
        if (stream == null) {
            return;
        }
        try {
            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            stream = null;
        }
        // Example: 16000 samples give 32000 data bytes and a RIFF size of 32036.
        long byteCount = sampleCount * 2;
        long totalDataLen = byteCount + 36;
        RandomAccessFile waveHeader = null;
        try {
            // "rwd" opens the file for reading and writing, with content updates written
            // synchronously.
            waveHeader = new RandomAccessFile(outputFile, "rwd");
            waveHeader.seek(4);
            waveHeader.writeByte((byte) (totalDataLen & 0xff));
            waveHeader.writeByte((byte) (totalDataLen >> 8 & 0xff));
            waveHeader.writeByte((byte) (totalDataLen >> 16 & 0xff));
            waveHeader.writeByte((byte) (totalDataLen >> 24 & 0xff));
            // Offset 40 is the data size field, just after the "data" tag at 36.
            waveHeader.seek(40);
            waveHeader.writeByte((byte) (byteCount & 0xff));
            waveHeader.writeByte((byte) (byteCount >> 8 & 0xff));
            waveHeader.writeByte((byte) (byteCount >> 16 & 0xff));
            waveHeader.writeByte((byte) (byteCount >> 24 & 0xff));
            waveHeader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

}
