package ai.evroza.videochat;

/**
 * What a share carries: the texts, the link or the parts it is built from, and where the share
 * was started (see TbhShareHelper).
 */
public class ShareCallback {
    public int shareType;
    public int invitePosition;
    public String title;
    public String message;
    public String extraInfo;
    public String url;
    public String userId;
    public String resultId;
    // The same parts under the names the topic pages set them by.
    public int type;
    public int mode;
    public String content;
    public String hid;
    public String topicId;
}
