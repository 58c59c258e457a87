package ai.evroza.videochat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A local file prepared for upload by SegmentFileManager.checkFile: status 1 when it was split
 * into segments (else a FileProgress error), its name, size and md5, and the segment files in
 * order inside segmentDir.
 */
public class PatchRequest {
    public int status;
    public String fileName;
    public long fileSize;
    public String md5;
    public String segmentDir;
    public List<File> segments = new ArrayList<>();
}
