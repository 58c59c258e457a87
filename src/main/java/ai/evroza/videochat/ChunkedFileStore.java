/*
 * Splits a file into numbered segment files of about 150 KiB in a directory made by
 * FileUtils.createUniqueDir under splitDir, and joins segment files back into one file in
 * mergeDir. Splitting reads the source through a 2 KiB buffer and moves on to a new segment when
 * the current one is full. Merging picks a free target name, copies each existing segment in list
 * order and deletes the result if copying did not succeed. Target names being merged are held in a
 * static set shared by all instances, so concurrent merges to one name get different files. Both
 * operations return null on failure.
 */
package ai.evroza.videochat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ChunkedFileStore implements FileSegmenter {
    /**
     * One byte under 150 KiB (153599). The limit is bumped before a segment's first write, so the
     * first segment holds 153600 bytes, the second 153601, and so on.
     */
    private static final int CHUNK_SIZE = 150 * 1024 - 1;
    /**
     * Names currently being merged, guarded by the class lock of reserveName and releaseName.
     */
    private static final Set<String> reservedNames = new HashSet<>();
    private final File splitDir;
    private final File mergeDir;

    ChunkedFileStore(File splitDir, File mergeDir) {
        this.splitDir = splitDir;
        this.mergeDir = mergeDir;
    }

    /**
     * Any failure, including a missing source file, is logged and yields null; the input stream is
     * closed in every case.
     */
    @Override
    public List<File> splitFile(File sourceFile) {
        BufferedInputStream bufferedInputStream = null;
        List<File> files = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
            files = splitFileImpl(sourceFile, bufferedInputStream);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("failed to read file", e);
        } finally {
            AppContext.closeQuietly(bufferedInputStream);
        }
        return files;
    }

    private List<File> splitFileImpl(File sourceFile, InputStream inputStream) {
        // When the split fails, the directory and any segments already written are passed to
        // FileUtils.deleteDir.
        File splitDir = FileUtils.createUniqueDir(this.splitDir);
        if (splitDir == null) {
            return null;
        }
        List<File> results = splitStream(sourceFile, inputStream, splitDir);
        if (results == null) {
            FileUtils.deleteDir(splitDir);
        }
        return results;
    }

    private List<File> splitStream(File sourceFile, InputStream inputStream, File targetDir) {
        String fileName = sourceFile.getName();
        OutputStream outputStream = null;
        try {
            byte[] buf = new byte[2048];
            List<File> files = new ArrayList<>();
            // the segment limit grows by one with every new segment file
            int segmentLimit = CHUNK_SIZE;
            // Counts bytes already written to the current segment. An empty source opens no
            // segment and returns an empty list.
            int roomForWriting = 0;
            int segmentIndex = 0;
            int readSize;
            while ((readSize = inputStream.read(buf)) > -1) {
                int remainedSegmentSize = segmentLimit - roomForWriting;
                // The first read has no open segment yet, and a full segment also starts a new
                // file here. Segments are named like "clip.mp4.0.ycfp", "clip.mp4.1.ycfp".
                if (remainedSegmentSize == 0 || outputStream == null) {
                    AppContext.closeQuietly(outputStream);
                    File nextSegmentFile = new File(targetDir, fileName + "." + segmentIndex + ".ycfp");
                    segmentIndex++;
                    files.add(nextSegmentFile);
                    outputStream = new BufferedOutputStream(new FileOutputStream(nextSegmentFile));
                    segmentLimit++;
                    outputStream.write(buf, 0, readSize);
                    roomForWriting = readSize;
                    continue;
                }
                int writeSize = Math.min(remainedSegmentSize, readSize);
                outputStream.write(buf, 0, writeSize);
                roomForWriting += writeSize;
                // Example: segment 0 holds 153000 bytes (limit 153600) and 2048 bytes are read.
                // Remaining is 600, so those 600 bytes finish segment 0 and the other 1448 start
                // segment 1, whose limit is 153601.
                int overflowSize = readSize - remainedSegmentSize;
                if (overflowSize > 0) {
                    AppContext.closeQuietly(outputStream);

                    File nextSegmentFile = new File(targetDir, fileName + "." + segmentIndex + ".ycfp");
                    segmentIndex++;
                    files.add(nextSegmentFile);
                    outputStream = new BufferedOutputStream(new FileOutputStream(nextSegmentFile));
                    segmentLimit++;

                    outputStream.write(buf, writeSize, readSize - writeSize);
                    roomForWriting = overflowSize;
                }
            }
            return files;
        } catch (IOException e) {
            // A read or write failure returns null, which makes splitFileImpl delete the
            // directory.
            FileLogger.errorWithThrowable("failed to copy file", e);
            return null;
        } finally {
            AppContext.closeQuietly(outputStream);
        }
    }

    @Override
    public File mergeSegments(List<File> segmentFiles, String targetFileName) {
        // Without a name nothing is created.
        if (targetFileName == null) {
            return null;
        }
        File targetFile = new File(mergeDir, targetFileName);
        String fileName = targetFileName;
        long fileNumber = 1;
        // Tries targetFileName, then names from FileUtils.addIndexSuffix with 1, 2, ... until one
        // neither exists on disk nor is reserved by another merge. A reservation is taken only for
        // a name that does not exist.
        while (targetFile.exists() || !reserveName(fileName)) {
            fileName = FileUtils.addIndexSuffix(targetFileName, fileNumber++);
            targetFile = new File(mergeDir, fileName);
        }

        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
        } catch (FileNotFoundException e) {
            FileLogger.errorWithThrowable("failed to open file", e);
        }
        // The reserved name is released on this early return as well as after copying.
        if (outputStream == null) {
            releaseName(fileName);
            return null;
        }
        boolean success = false;
        try {
            byte[] buf = new byte[2048];
            for (File segmentFile : segmentFiles) {
                // Null or missing segments are skipped without failing the merge.
                if (segmentFile == null || !segmentFile.exists()) {
                    continue;
                }
                BufferedInputStream bufferedInputStream = null;
                try {
                    bufferedInputStream = new BufferedInputStream(new FileInputStream(segmentFile));
                    int readSize;
                    while ((readSize = bufferedInputStream.read(buf)) > -1) {
                        outputStream.write(buf, 0, readSize);
                    }
                    // Set once any segment is copied to its end. A later failing segment resets
                    // it and ends the merge.
                    success = true;
                } catch (IOException e) {
                    FileLogger.errorWithThrowable("failed to copy file", e);
                    success = false;
                    break;
                } finally {
                    AppContext.closeQuietly(bufferedInputStream);
                }
            }
        } finally {
            AppContext.closeQuietly(outputStream);
        }
        // nothing could be copied or a segment failed, drop the target file
        if (!success) {
            targetFile.delete();
        }
        releaseName(fileName);
        return success ? targetFile : null;
    }

    /**
     * Synchronized on the class so two merges can't both claim one name; returns false when the
     * name is already held.
     */
    private static synchronized boolean reserveName(String name) {
        if (reservedNames.contains(name)) {
            return false;
        }
        reservedNames.add(name);
        return true;
    }

    private static synchronized void releaseName(String name) {
        reservedNames.remove(name);
    }

    /**
     * Returns the same fixed label for every instance.
     */
    @Override
    public String getSegmentDir() {
        return "normal";
    }
}
