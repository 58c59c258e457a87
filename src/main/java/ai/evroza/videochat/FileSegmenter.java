package ai.evroza.videochat;

import java.io.File;
import java.util.List;

/**
 * Splits a file into upload segments and merges downloaded segments back into one file.
 */
interface FileSegmenter {
    /** The segments in order, or null on failure. */
    List<File> splitFile(File sourceFile);

    /** The merged file, or null on failure. */
    File mergeSegments(List<File> segmentFiles, String targetFileName);

    String getSegmentDir();
}
