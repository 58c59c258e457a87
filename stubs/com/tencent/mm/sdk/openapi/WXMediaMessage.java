// Stand-in for the old WeChat SDK's WXMediaMessage (share service, not rebuilt): a message to share.
package com.tencent.mm.sdk.openapi;

public final class WXMediaMessage {

    /** The content of a message. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
